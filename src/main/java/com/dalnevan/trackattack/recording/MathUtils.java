/*
 * Estimates the recent direction of travel at one index of a recorded GPS track. It chooses
 * whether latitude or longitude moved enough to be used for origin-crossing checks, and records
 * the sign of movement on each axis. Both methods take the three readings ending at iGPSIndex,
 * build a bounding box of their coordinates, compare its spans with fixed degree thresholds, and
 * set each axis direction from how the three values are ordered. GetLatOrLongTrend2 also clamps
 * the index and widens the box with earlier readings, choosing how far back to look from the
 * average spacing. GetLatOrLongTrend instead falls back to a fourth reading, and returns the
 * defaults if any step throws.
 */
package com.dalnevan.trackattack.recording;

import com.dalnevan.trackattack.data.domain.GeoCoordinate;

import java.util.List;

public final class MathUtils
{
    private MathUtils()
    {
    }

    /**
     * Immutable result of a trend check. A direction of 9999 means it could not be decided, and
     * the constructor takes longitude before latitude.
     */
    public static class CurrentGpsTrend
    {
        public CurrentGpsTrend(OriginCrossedEvaluationCriteria originCrossedEvaluationCriteria, int longitudeDirection_StartGPSPosition, int latitudeDirection_StartGPSPosition)
        {
            LatitudeDirection_StartGPSPosition = latitudeDirection_StartGPSPosition;
            LongitudeDirection_StartGPSPosition = longitudeDirection_StartGPSPosition;
            this.originCrossedEvaluationCriteria = originCrossedEvaluationCriteria;
        }

        public final int LatitudeDirection_StartGPSPosition;
        public final int LongitudeDirection_StartGPSPosition;
        public final OriginCrossedEvaluationCriteria originCrossedEvaluationCriteria;
    }

    /**
     * Needs at least four coordinates and an index within the list; List.get throws for an index
     * past the end.
     */
    public static CurrentGpsTrend GetLatOrLongTrend2(int iGPSIndex, final List<GeoCoordinate> coordinates)
    {
        OriginCrossedEvaluationCriteria _originCrossedEvaluationCriter=OriginCrossedEvaluationCriteria.NONE;
        int _LatitudeDirection_StartGPSPosition = 9999;
        int _LongitudeDirection_StartGPSPosition = 9999;

        // Short tracks return NONE with both directions left at 9999.
        if (coordinates.size() < 4)
        {
            return new CurrentGpsTrend(_originCrossedEvaluationCriter, _LongitudeDirection_StartGPSPosition, _LatitudeDirection_StartGPSPosition);
        }

        if (iGPSIndex < 3)
            iGPSIndex = 3; // always look at a position with readings behind it

        // lc1 is the newest of the three readings and lc3 the oldest.
        GeoCoordinate lc1, lc2, lc3;
        lc1 = coordinates.get(iGPSIndex);
        lc2 = coordinates.get(iGPSIndex - 1);
        lc3 = coordinates.get(iGPSIndex - 2);

        double minLat, minLon, maxLat, maxLon;

        minLat = lc1.getLatitude();
        maxLat = lc1.getLatitude();

        minLat=Math.min(minLat,Math.min(lc2.getLatitude(),lc3.getLatitude()));
        maxLat=Math.max(maxLat,Math.max(lc2.getLatitude(),lc3.getLatitude()));

        minLon = lc1.getLongitude();
        maxLon = lc1.getLongitude();

        minLon=Math.min(minLon,Math.min(lc2.getLongitude(),lc3.getLongitude()));
        maxLon=Math.max(maxLon,Math.max(lc2.getLongitude(),lc3.getLongitude()));

        // average distance per reading decides how many readings to look back

        double avgdistancebetweenreadings = ((lc1.distanceTo(lc2) + lc2.distanceTo(lc3)) / 2);

        // Look-back count from the average spacing. With an index of 10 and a spacing of 6, 24/6 +
        // 1 = 5, so lowcount is 5 and readings 5 to 10 join the box. A spacing of 24 gives
        // lowcount = index - 2, which adds nothing new. A spacing of 0 makes the division
        // infinite, so the cast gives Integer.MIN_VALUE and the loop is skipped.
        int lowcount = (int)(iGPSIndex - ((24.0 / avgdistancebetweenreadings) + 1));

        // A negative start, meaning not enough history, skips the widening instead of reading
        // before index 0.
        if (lowcount >= 0)
        {
            // widen the bounding box with the earlier readings

            for (int i = lowcount; i <= iGPSIndex; i++)
            {
                GeoCoordinate coord = coordinates.get(i);
                minLat = Math.min(minLat, coord.getLatitude());
                maxLat = Math.max(maxLat, coord.getLatitude());
                minLon = Math.min(minLon, coord.getLongitude());
                maxLon = Math.max(maxLon, coord.getLongitude());
            }

        }

        //(1 degree of Latitude   = 364,000 feet
        //(1 degree of Longitude= 288,200 feet
        if (Math.abs(maxLat - minLat) > .00011) // 40 feet (out of 364,000)
        {
            _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
        }
        else if (Math.abs(maxLon - minLon) > .00025) // 72 feet (out of 288,200)
        {
            _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
        }

        // The value is -1 when the values fall from oldest to newest, 1 when they rise and 0 when
        // all are equal. Otherwise it is 1 or -1 when the newest is above or below both others.
        // Any remaining order is left at 9999: for example, oldest 5, middle 7 and newest 6.
        if (lc1.getLatitude() < lc2.getLatitude() && lc2.getLatitude() < lc3.getLatitude())
            _LatitudeDirection_StartGPSPosition = -1;
        else if (lc1.getLatitude() > lc2.getLatitude() && lc2.getLatitude() > lc3.getLatitude())
            _LatitudeDirection_StartGPSPosition = 1;
        else if (lc1.getLatitude() == lc2.getLatitude() && lc2.getLatitude() == lc3.getLatitude())
            _LatitudeDirection_StartGPSPosition = 0;
        else if (lc1.getLatitude() > lc2.getLatitude() && lc1.getLatitude() > lc3.getLatitude())
            _LatitudeDirection_StartGPSPosition = 1;
        else if (lc1.getLatitude() < lc2.getLatitude() && lc1.getLatitude() < lc3.getLatitude())
            _LatitudeDirection_StartGPSPosition = -1;

        // Same classification applied to longitude.
        if (lc1.getLongitude() < lc2.getLongitude() && lc2.getLongitude() < lc3.getLongitude())
            _LongitudeDirection_StartGPSPosition = -1;
        else if (lc1.getLongitude() > lc2.getLongitude() && lc2.getLongitude() > lc3.getLongitude())
            _LongitudeDirection_StartGPSPosition = 1;
        else if (lc1.getLongitude() == lc2.getLongitude() && lc2.getLongitude() == lc3.getLongitude())
            _LongitudeDirection_StartGPSPosition = 0;
        else if (lc1.getLongitude() > lc2.getLongitude() && lc1.getLongitude() > lc3.getLongitude())
            _LongitudeDirection_StartGPSPosition = 1;
        else if (lc1.getLongitude() < lc2.getLongitude() && lc1.getLongitude() < lc3.getLongitude())
            _LongitudeDirection_StartGPSPosition = -1;

        // Arguments are passed in the constructor's order, longitude direction before latitude
        // direction.
        return new CurrentGpsTrend(_originCrossedEvaluationCriter, _LongitudeDirection_StartGPSPosition, _LatitudeDirection_StartGPSPosition);
    }



    /**
     * There is no size check here. An index below 2, or below 3 when the fourth reading is needed,
     * throws inside the try, and the method then returns NONE with both directions at 9999.
     */
    public static CurrentGpsTrend GetLatOrLongTrend(int iGPSIndex, final List<GeoCoordinate> coordinates)
    {
        OriginCrossedEvaluationCriteria _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.NONE;
        int _LatitudeDirection_StartGPSPosition = 9999;
        int _LongitudeDirection_StartGPSPosition = 9999;

        try
        {
            GeoCoordinate c1=null, c2=null, c3=null, c4=null;

            c1 = coordinates.get(iGPSIndex);
            c2 = coordinates.get(iGPSIndex - 1);
            c3 = coordinates.get(iGPSIndex - 2);

            double minLat = c1.getLatitude();
            double maxLat = c1.getLatitude();

            minLat = Math.min(minLat,Math.min(c2.getLatitude(),c3.getLatitude()));
            maxLat = Math.max(maxLat,Math.max(c2.getLatitude(),c3.getLatitude()));

            double minLon = c1.getLongitude();
            double maxLon = c1.getLongitude();

            minLon = Math.min(minLon,Math.min(c2.getLongitude(),c3.getLongitude()));
            maxLon = Math.max(maxLon,Math.max(c2.getLongitude(),c3.getLongitude()));

            //(1 degree of Latitude   = 364,000 feet
            //(1 degree of Longitude= 288,200 feet
            if (Math.abs(maxLat - minLat) > .00014) // 51 feet (out of 364,000)
            {
                _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
            }
            else if (Math.abs(maxLon - minLon) > .00035) // 100.87 feet (out of 288,200)
            {
                _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
            }
            else
            {
                // The fourth, older reading only widens the longitude range, so the looser
                // latitude test below re-checks the same three-reading span. For example, a span
                // of .00012 fails the .00014 test but passes .00011 and gives LATITUDE_ONLY.
                c4 = coordinates.get(iGPSIndex - 3);
                minLon = Math.min(minLon,c4.getLongitude());
                maxLon = Math.max(maxLon,c4.getLongitude());

                if (Math.abs(maxLat - minLat) > .00011) // 40 feet (out of 364,000)
                    _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
                else if (Math.abs(maxLon - minLon) > .0003) // 86.46 feet (out of 288,200)
                    _originCrossedEvaluationCriter = OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
            }

            // Same ordering rules as GetLatOrLongTrend2, applied to the three newest readings
            // only.
            if (c1.getLatitude() < c2.getLatitude() && c2.getLatitude() < c3.getLatitude())
                _LatitudeDirection_StartGPSPosition = -1;
            else if (c1.getLatitude() > c2.getLatitude() && c2.getLatitude() > c3.getLatitude())
                _LatitudeDirection_StartGPSPosition = 1;
            else if (c1.getLatitude() == c2.getLatitude() && c2.getLatitude() == c3.getLatitude())
                _LatitudeDirection_StartGPSPosition = 0;
            else if (c1.getLatitude() > c2.getLatitude() && c1.getLatitude() > c3.getLatitude())
                _LatitudeDirection_StartGPSPosition = 1;
            else if (c1.getLatitude() < c2.getLatitude() && c1.getLatitude() < c3.getLatitude())
                _LatitudeDirection_StartGPSPosition = -1;

            if (c1.getLongitude() < c2.getLongitude() && c2.getLongitude() < c3.getLongitude())
                _LongitudeDirection_StartGPSPosition = -1;
            else if (c1.getLongitude() > c2.getLongitude() && c2.getLongitude() > c3.getLongitude())
                _LongitudeDirection_StartGPSPosition = 1;
            else if (c1.getLongitude() == c2.getLongitude() && c2.getLongitude() == c3.getLongitude())
                _LongitudeDirection_StartGPSPosition = 0;
            else if (c1.getLongitude() > c2.getLongitude() && c1.getLongitude() > c3.getLongitude())
                _LongitudeDirection_StartGPSPosition = 1;
            else if (c1.getLongitude() < c2.getLongitude() && c1.getLongitude() < c3.getLongitude())
                _LongitudeDirection_StartGPSPosition = -1;
        }

        catch (Exception ex)
        {}
        return new CurrentGpsTrend(_originCrossedEvaluationCriter, _LongitudeDirection_StartGPSPosition, _LatitudeDirection_StartGPSPosition);
    }
}
