/*
 * Detects the start, the laps and a point-to-point finish of a recorded race from a stream of GPS
 * readings. Each reading is appended to an internal copy of the store through detectOrigin2 or
 * detectLap2. detectOrigin2 finds an origin where the path returns near an earlier point. Once an
 * origin exists, detectLap2 takes the closest approach to it as the start if none is set yet.
 * After that it records laps as crossings of the origin line, or a single finish near the finish
 * location on tracks that are not lap-based. getLatOrLongTrend stores the travel direction at the
 * start, and isSameDirectionAsLatLongTrendIdentified compares later readings against it; crossing
 * times are interpolated between the readings on either side of the line.
 */
package com.dalnevan.trackattack.recording.algorithms;

import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.InMemoryLocationStore;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;
import com.dalnevan.trackattack.recording.OriginCrossedEvaluationCriteria;
import com.dalnevan.trackattack.utils.NationalUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * One instance serves one recording: the two detection methods are synchronized on it, and the
 * state fields below carry over from one call to the next.
 */
public class LapDetector {

    /**
     * Radius around the delayed reading within which an earlier point becomes an origin candidate
     * in detectOrigin2. It also sets how far back the trend window reaches: 24 / average spacing +
     * 1 readings.
     */
    private static final float SessionRecord_DistThreshold = 24;
    /**
     * Candidates closer than this are accepted at once, without checking that the distance starts
     * growing again.
     */
    public static final float SessionRecord_MinDistThreshold = 10;

    /**
     * detectOrigin2 compares against the reading this many places before the newest (index
     * totalPoints - 8), which leaves seven newer readings to show whether the distance grows.
     */
    private static final int SessionRecord_ZipCount = 7;

    /**
     * In detectOrigin2, growth of the distance above this between consecutive readings rejects an
     * origin candidate.
     */
    private static final float SessionRecord_GrowthThreshold = 3;
    /**
     * Readings farther than this from the origin or the finish are ignored when tracking the
     * closest approach.
     */
    private static final float SessionRecord_MaxDistThreshold = 80;

    /**
     * Null when no stored configuration has the track's ID; isLapBased then falls back to the
     * finish location.
     */
    private final RM_RaceTrackConfiguration trackConfig; //Tracks may have a configuration that dictates the recording behavior.

    private final RM_Race race;
    private final RM_RaceTrack track;
    /**
     * Every index this class holds (lastLapIndex, marker and side indexes) refers to this copy;
     * fixLapIndexes maps them onto another store.
     */
    private final InMemoryLocationStore locationStore; //Internal copy of the GPS readings used by the lap detection
    private final AbstractLocationStore sampleLocations; //GPS readings the recorded laps are built from

    /**
     * Requires a non-null track, because its configuration ID is read before init runs. The
     * configuration list is scanned in order, and the first one with a matching ID wins.
     */
    public LapDetector(RM_RaceTrack track, RM_Race race, AbstractLocationStore sample) {
        // the lap detection algorithms rely on a separate copy of the locationStore.
        this.locationStore = new InMemoryLocationStore(race);
        this.race = race;
        this.track = track;
        this.sampleLocations = sample;

        //Find the configuration of this track.

        RM_RaceTrackConfiguration fetchedConfiguration = null;
        List<RM_RaceTrackConfiguration> allConfigurations = LocalDataAccess.getTrackConfigs();
        for(RM_RaceTrackConfiguration config : allConfigurations) {
            if(config.getConfigurationID() == track.getConfigurationID()) {
                fetchedConfiguration = config;
                break;
            }
        }

        this.trackConfig = fetchedConfiguration;

        // Runs after track is assigned above, since init reads it to take a stored start point as
        // the origin.
        init();
    }

    public boolean hasFirstLapStarted() {
        return hasFirstLapStarted;
    }

    /**
     * init sets lastLapIndex to 0, so this returns null until a marker at index 1 or later has
     * been recorded.
     */
    public GeoCoordinate getCurrentLapStartPoint() {
        if(lastLapIndex > 0) {
            return locationStore.get(lastLapIndex);
        } else {
            return null;
        }
    }

    public GeoCoordinate getLastKnownCoordinate() {
        return lastKnownCoordinate;
    }

    /**
     * Mean spacing between readings of the current lap. detectLap2 recomputes it, and every reset
     * puts it back to 15. It scales the trend window and the small-growth test for a start or
     * finish.
     */
    private double avgdistancebetweenreadings=15;

    private boolean hasFirstLapStarted=false;

    /**For Session Recording mode*/
    private int latitudeDirection_StartGPSPosition=0;
    /**For Session Recording mode*/
    private int longitudeDirection_StartGPSPosition=0;

    /**
     * Set once the point-to-point finish is recorded; after that, detectLap2 returns empty
     * results.
     */
    private boolean hasP2PRunCompleted=false;

    /**
     * Index of the closest approach so far to the origin or finish; -1 until a reading within 80
     * is seen.
     */
    private int prevMinimumDistanceGPSIndex=-1;

    /**
     * Index of the start marker. -1 means no start yet, and detectLap2 then searches for a start
     * instead of a lap.
     */
    private int courseSessionStartGPSIndex=-1;

    private String debugStatusMessage="";

    /**
     * Interpolated time of the last line crossing, in the milliseconds Date(long) takes; it
     * becomes the start time of the next lap.
     */
    private long dLastLapFinishTime=0;
    /**
     * Index in locationStore where the current lap's readings begin; init overwrites this initial
     * value with 0.
     */
    private int lastLapIndex = -1;

    /**
     * Distance covered since the last reset. It gates detection: 200 in detectOrigin2 and 100 in
     * detectLap2.
     */
    private double totalDistance=0;

    /**
     * Closest distance seen since the last reset. The value 100000 means none yet: it is above the
     * 80 limit, so the growth tests stay false.
     */
    private double prevMinimumDistance=100000;

    /**
     * Newest reading found on the approach side of the origin, and the first reading found past
     * it; -1 when unset. A lap is recorded once the after index is positive.
     */
    private int iGPSBeforeOrigin=-1,iGPSAfterOrigin=-1;

    private GeoCoordinate lastKnownCoordinate;

    private GeoCoordinate trackOrigin;
    private boolean isFinishCrossed = false;

    /**
     * Axis used to decide which side of the origin a reading is on. getLatOrLongTrend resets and
     * sets it, and isSameDirectionAsLatLongTrendIdentified may overwrite it. With BOTH, detectLap2
     * marks neither side; with NONE, it skips the crossover search.
     */
    private OriginCrossedEvaluationCriteria SD_OriginCrossedEvaluationCriteria = OriginCrossedEvaluationCriteria.BOTH;


    /**
     * Adds distance, speed, closest-approach and index figures to the status left by the latest
     * detection call, each with at most two decimals. Speed reads 0 before any reading arrives.
     */
    public String getDebugMessage() {
        StringBuilder debugInfo = new StringBuilder(debugStatusMessage);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        debugInfo.append("\n---\n");
        debugInfo.append("TOTAL DIST: ").append(df.format(totalDistance)).append("\n");
        GeoCoordinate lastKnown = getLastKnownCoordinate();
        debugInfo.append("SPEED: ").append(NationalUtils.toNationalSpeedStringFromMps(Double.valueOf(lastKnown == null ? 0.0 : lastKnown.getSpeed()), TrackAttackApp.getInstance(), false)).append("\n");
        debugInfo.append("prevMinimumDistance: ").append(df.format(prevMinimumDistance)).append("\n");
        debugInfo.append("TOTAL POINTS: ").append(locationStore.totalPoints()).append("\n");
        debugInfo.append("avgdistancebetweenreadings: ").append(df.format(avgdistancebetweenreadings)).append("\n");
        debugInfo.append("courseSessionStartGPSIndex: ").append(courseSessionStartGPSIndex).append("\n");
        debugInfo.append("Lap started: ").append(hasFirstLapStarted).append("\n");

        return debugInfo.toString();
    }

    /**
     * Takes as the track origin the place where the path closes on itself: an earlier reading near
     * the delayed reading, after at least 200 of travel. On success the result carries START and
     * the lap counters are reset; otherwise event and lap are both null. Each call appends its
     * reading, so a reading passed to both detection methods is stored twice.
     */
    public synchronized LapDetectionResult detectOrigin2(GeoCoordinate inLocation)
    {
        lastKnownCoordinate = inLocation;
        // append returns the distance from the previous reading, which accumulates into
        // totalDistance.
        double distFromLast = locationStore.append(inLocation);

        totalDistance+=distFromLast;

        debugStatusMessage = "status: OD";
        RM_RaceLap resultingLap = null;
        LapEventType resultingEventType = null;

        // No loop can have closed before 200 has been covered.
        if(totalDistance < 200) {
            return new LapDetectionResult(resultingEventType, resultingLap, debugStatusMessage);
        }

        int SD_ZipCount=-SessionRecord_ZipCount;
        // With fewer than 8 readings there is no reading at index totalPoints - 8.
        if(locationStore.totalPoints() + SD_ZipCount - 1 < 0) {
            return new LapDetectionResult(resultingEventType, resultingLap, debugStatusMessage);
        }
        GeoCoordinate lcCurrent = locationStore.get(locationStore.totalPoints() + SD_ZipCount - 1);

        int i;
        double prevDistance=0, currentDistTotal=0;
        int lastKnownThresholdCrossedPoint = -1;
        // Walks back from the newest segment, summing distances until the path exceeds 200. Only
        // readings older than that index may match, so the recent trail is never taken as a
        // return. Example: with segments of 15, the sum passes 200 after 14 segments, giving i =
        // totalPoints - 15.
        for( i = locationStore.totalPoints() - 2 ; i >= 0 ; i-- )
        {
            GeoCoordinate lc1 = locationStore.get(i+0);
            GeoCoordinate lc2 = locationStore.get(i+1);

            currentDistTotal += lc1.distanceTo(lc2);
            if(currentDistTotal > 200)  {
                lastKnownThresholdCrossedPoint = i;
                break;
            }
        }

        // The walk reached index 0 without passing 200, so no reading lies far enough back along
        // the path.
        if(lastKnownThresholdCrossedPoint < 0 ) {
            return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
        }
        debugStatusMessage="status: OD (mark 0)";
        // Scans from the oldest reading; the first candidate that is accepted ends the scan.
        for(i=0;i<lastKnownThresholdCrossedPoint;i++) {
            double dCurrentDistance = locationStore.get(i).distanceTo(lcCurrent);

            boolean isOriginMarked=false;
            int markIndex=-1;
            // Within 10 the candidate is accepted at once, but the marker becomes the threshold
            // index found above, not i.
            if( dCurrentDistance < SessionRecord_MinDistThreshold)
            {
                markIndex = lastKnownThresholdCrossedPoint;
                isOriginMarked=true;
            }
            else if ( dCurrentDistance < SessionRecord_DistThreshold  )
            {
                // For a candidate between 10 and 24, the loop follows the distance from reading i
                // across the delayed reading and the newer ones. The first step compares lcCurrent
                // with itself, so it always lands in the last branch.
                prevDistance = dCurrentDistance;
                int currentMarkIndex = locationStore.totalPoints() + SD_ZipCount - 1;
                double currentDistance=0;
                while(currentMarkIndex < locationStore.totalPoints()) {
                    double potentialNewDistance = locationStore.get(i).distanceTo(locationStore.get(currentMarkIndex));
                    // Growth above 3 in one step rejects the candidate; growth below 3 accepts it
                    // at that reading; no growth, or exactly 3, accepts it provisionally and moves
                    // on. Example: distances 20, 18, 19 accept at the reading giving 19, while 20,
                    // 18, 22 reject. If the distance never grows, the newest reading becomes the
                    // marker.
                    if (potentialNewDistance > prevDistance && (potentialNewDistance - prevDistance > SessionRecord_GrowthThreshold)) {
                        isOriginMarked = false;
                        markIndex = currentMarkIndex;
                        break;
                    } else if(potentialNewDistance > prevDistance && (potentialNewDistance - prevDistance <  SessionRecord_GrowthThreshold)) {
                        isOriginMarked = true;
                        markIndex = currentMarkIndex;
                        break;
                    } else {
                        currentDistance = potentialNewDistance;
                        isOriginMarked = true;
                        markIndex = currentMarkIndex;
                    }
                    // The accepting and rejecting branches break before this line, so prevDistance
                    // only follows readings whose distance did not grow.
                    prevDistance = currentDistance;
                    currentMarkIndex++;
                }

            }
            if(!isOriginMarked ) {
                /*********No - was a false positive / no origin/marker detected yet
                 * continue
                 *******/
                continue;
            }

            /*******Record track details - We have encountered a track origin location**********/

            hasFirstLapStarted=true;
            // The marker reading becomes the origin and is also pushed to the track as its start
            // point.
            trackOrigin = locationStore.get(markIndex);
            courseSessionStartGPSIndex=markIndex;

            track.setStartPoint(trackOrigin.toLocation());

            // Resets the counters so that detectLap2 measures the first lap from the marker.
            totalDistance=0;
            avgdistancebetweenreadings=15;
            lastLapIndex = markIndex;
            prevMinimumDistance=100000;
            // Stores the travel direction and axis at the marker; detectLap2 compares later
            // readings against them.
            getLatOrLongTrend(markIndex);

            resultingEventType = LapEventType.START;

            // find and record when we covered the line exactly.
            GeoCoordinate before = locationStore.get(markIndex);
            // trackOrigin is the marker reading itself, so beforedist is 0 and the interpolation
            // below yields the marker's own timestamp.
            double beforedist = (trackOrigin.distanceTo(locationStore.get(markIndex)));
            GeoCoordinate after;
            double afterdist;
            // The next reading is used only when it exists and is not the newest; otherwise the
            // marker is paired with itself.
            if (markIndex+1<locationStore.totalPoints()-1)
            {
                after = locationStore.get(markIndex+1);
                afterdist = (trackOrigin.distanceTo(locationStore.get(markIndex+1)));
            } else
            {
                after = locationStore.get(markIndex);
                afterdist = (trackOrigin.distanceTo(locationStore.get(markIndex)));
            }

            double timediffmillisec = after.getTimestamp() - before.getTimestamp();
            // Skipping the division when both distances are 0 avoids a division by zero.
            timediffmillisec = (beforedist+afterdist) > 0 ? timediffmillisec *(beforedist / (beforedist+afterdist)) : 0;

            dLastLapFinishTime = (long) (before.getTimestamp() + timediffmillisec);

            break;
        }

        return new LapDetectionResult(resultingEventType, resultingLap, debugStatusMessage);
    }

    /**
     * Requires a non-null trackOrigin, from the track's start point or from detectOrigin2. With no
     * start marker yet, it takes the closest approach to the origin as the start. With a marker,
     * lap-based tracks get a lap at each crossing of the origin line, and other tracks get one
     * finish at the closest approach to the finish location. The result carries START, NEWLAP or
     * FINISH, with a lap where one was built, and nulls otherwise.
     */
    public synchronized LapDetectionResult detectLap2(GeoCoordinate inLocation)
    {
        lastKnownCoordinate = inLocation;
        double distFromLast = locationStore.append(inLocation);
        totalDistance+=distFromLast;

        debugStatusMessage = "status: LD";
        RM_RaceLap resultingLap = null;
        LapEventType resultingEventType = null;

        if(isFinishCrossed) {
            return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
        }

        if (locationStore.totalPoints() < 9 ) {
            return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
        }

        // After a start or lap, the next 100 of travel are skipped, so readings still near the
        // origin are not taken as another crossing.
        if( hasFirstLapStarted && totalDistance < 100 ) {
            return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
        }

        debugStatusMessage="status: LD (mark 0)";

        // Mean spacing since the lap start: the store's cumulative distance divided by the
        // readings after lastLapIndex. Example: 600 over 40 readings gives 15.
        avgdistancebetweenreadings = ((locationStore.getCumulativeDistance()/(locationStore.totalPoints()-(lastLapIndex+1))));

        GeoCoordinate lcCurrent = locationStore.get(locationStore.totalPoints() - 1);
        double dCurrentDistance;
        dCurrentDistance = trackOrigin.distanceTo(lcCurrent);

        int lapMarkerIndex = 0;
            // No start yet: track the closest approach to the origin, and once the distance grows
            // again, take that closest reading as the start.
            if(courseSessionStartGPSIndex < 0) {
                debugStatusMessage = "status: LD (this.courseSessionStartGPSIndex < 0)";

                // In the test below, && binds tighter than ||. A start needs a closest approach
                // under 80, and either growth of 8 past it, or growth of 10% while still below the
                // mean spacing. Example: minimum 5 then 13 starts (13 >= 5 + 8). Minimum 5 then 6
                // with spacing 15 also starts (6 >= 5.5 and 6 < 15).
                boolean isPointAdded=false;

                //The start is taken once the distance to the origin grows again after its minimum.
                if(prevMinimumDistance<SessionRecord_MaxDistThreshold  &&   ( dCurrentDistance >= prevMinimumDistance + 8 ) ||
                                                (prevMinimumDistance<SessionRecord_MaxDistThreshold  &&   dCurrentDistance >= prevMinimumDistance + (0.1*prevMinimumDistance) &&  dCurrentDistance < avgdistancebetweenreadings))
                {
                    // A closest approach at index 2 or below never becomes the start; the minimum
                    // is kept and later readings are tested again.
                    if( prevMinimumDistanceGPSIndex > 2)
                    {
                        hasFirstLapStarted=true;
                        isPointAdded=true;
                        lapMarkerIndex = prevMinimumDistanceGPSIndex;

                        courseSessionStartGPSIndex=lapMarkerIndex;
                        getLatOrLongTrend(lapMarkerIndex);

                        resultingEventType = LapEventType.START;
                    }
                }
                else if (  dCurrentDistance < SessionRecord_MaxDistThreshold && prevMinimumDistance > dCurrentDistance  )
                {
                    // Only readings within 80 that beat the current minimum move it, and the
                    // growth test compares against it.
                    prevMinimumDistanceGPSIndex = locationStore.totalPoints()-1;
                    prevMinimumDistance = dCurrentDistance;

                }
                // Interpolates the crossing time between the closest reading and the next one:
                // t_before + (t_after - t_before) * beforedist / (beforedist + afterdist).
                // Example: timestamps 1000 and 2000 with distances 3 and 1 give 1750.
                if(isPointAdded) {
                    // find and record when we covered the line exactly.
                    GeoCoordinate before = locationStore.get(lapMarkerIndex);
                    if(race.getLaps().isEmpty()) {
                        this.courseSessionStartGPSIndex = lapMarkerIndex;
                    }
                    // The lap now being measured begins at the start marker.
                    this.lastLapIndex = lapMarkerIndex;
                    double beforedist = (trackOrigin.distanceTo(locationStore.get(lapMarkerIndex)));
                    GeoCoordinate after;
                    double afterdist;
                    if (lapMarkerIndex+1<locationStore.totalPoints()-1)
                    {
                        after = locationStore.get(lapMarkerIndex+1);
                        afterdist = (trackOrigin.distanceTo(locationStore.get(lapMarkerIndex+1)));
                    } else
                    {
                        after = locationStore.get(lapMarkerIndex);
                        afterdist = (trackOrigin.distanceTo(locationStore.get(lapMarkerIndex)));
                    }

                    double timediffmillisec = after.getTimestamp() - before.getTimestamp();
                    timediffmillisec = (beforedist+afterdist) > 0 ? timediffmillisec *(beforedist / (beforedist+afterdist)) : 0;

                    dLastLapFinishTime=(long)(before.getTimestamp()+timediffmillisec);

                    // Resets so that the 100 gate and the closest-approach search begin afresh for
                    // the first lap.
                    totalDistance=0;
                    prevMinimumDistance=100000;
                    avgdistancebetweenreadings=15;
                }

                return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);


            }
            else
            {

                debugStatusMessage = "status: LD (this.courseSessionStartGPSIndex > 0)";
                // Lap-based tracks record a lap at each origin crossing; otherwise this is a
                // point-to-point run with a single finish.
                if(isLapBased()) {

                    // Far from the origin nothing is tracked, and the side indexes are kept as
                    // they are.
                    if( dCurrentDistance > SessionRecord_MaxDistThreshold)
                    {
                        return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
                    }

                    // With no axis chosen at the start, the closest approach is tracked instead.
                    // Once the distance is more than 1 past it, the trend is recomputed there. If
                    // that picks an axis, the crossover search below runs on the same call, with
                    // the closest reading as the before index.
                    if(SD_OriginCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.NONE) {

                        if( prevMinimumDistance > dCurrentDistance )
                        {
                            prevMinimumDistanceGPSIndex = locationStore.totalPoints()-1;
                            prevMinimumDistance = dCurrentDistance;
                        }
                        else if(dCurrentDistance - prevMinimumDistance > 1)
                        {
                            getLatOrLongTrend(prevMinimumDistanceGPSIndex);
                            iGPSBeforeOrigin = prevMinimumDistanceGPSIndex;
                        }

                    }

                    // searching for CROSSOVER GPS POINT
                    if(  SD_OriginCrossedEvaluationCriteria != OriginCrossedEvaluationCriteria.NONE  && ( dCurrentDistance < SessionRecord_MaxDistThreshold || iGPSBeforeOrigin > 0 ))
                    {
                        // The direction check may itself switch the axis field, so the axis branch
                        // below uses the value it leaves. A reading moving against the start trend
                        // clears the before index only while none has been found; once one exists,
                        // every reading is classified by side.
                        if(!isSameDirectionAsLatLongTrendIdentified( locationStore.totalPoints()-1)
                                && iGPSBeforeOrigin <= 0 )
                        {
                            iGPSBeforeOrigin=-1;
                        } else
                        {
                            // With latitude rising at the start (1), a reading below the origin's
                            // latitude is before the line, and one at or above it is past it; -1
                            // mirrors this. With 0, only an exactly equal latitude sets both
                            // indexes, and with 9999 nothing is marked.
                            if( SD_OriginCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.LATITUDE_ONLY)
                            {
                                if(latitudeDirection_StartGPSPosition == 1)     //GPS location are going as lat increases
                                {
                                    if(trackOrigin.getLatitude() > lcCurrent.getLatitude())
                                    {
                                        iGPSBeforeOrigin= locationStore.totalPoints()-1;
                                    } else
                                    {
                                        iGPSAfterOrigin=locationStore.totalPoints()-1;
                                    }
                                }
                                else if( latitudeDirection_StartGPSPosition == -1)        //GPS location are going as lat decreases
                                {
                                    if(trackOrigin.getLatitude() < lcCurrent.getLatitude())
                                    {
                                        iGPSBeforeOrigin= locationStore.totalPoints()-1;
                                    } else
                                    {
                                        iGPSAfterOrigin=locationStore.totalPoints()-1;
                                    }
                                } else if( latitudeDirection_StartGPSPosition == 0)        //i.e. latitudeDirection_StartGPSPosition==0
                                {
                                    if(   lcCurrent.getLatitude() == trackOrigin.getLatitude())
                                    {
                                        iGPSBeforeOrigin=locationStore.totalPoints()-1;iGPSAfterOrigin=locationStore.totalPoints()-1;
                                    }
                                }

                            } else if(SD_OriginCrossedEvaluationCriteria == OriginCrossedEvaluationCriteria.LONGITUDE_ONLY)
                            {
                                // Same side rule as above, applied to longitude.
                                if(longitudeDirection_StartGPSPosition == 1)     //GPS location are going as lon increases
                                {
                                    if(trackOrigin.getLongitude() > lcCurrent.getLongitude())
                                    {
                                        iGPSBeforeOrigin=locationStore.totalPoints()-1;
                                    } else
                                    {
                                        iGPSAfterOrigin=locationStore.totalPoints()-1;
                                    }
                                }
                                else if( longitudeDirection_StartGPSPosition == -1)
                                {
                                    if(trackOrigin.getLongitude() < lcCurrent.getLongitude())
                                    {
                                        iGPSBeforeOrigin=locationStore.totalPoints()-1;
                                    } else
                                    {
                                        iGPSAfterOrigin=locationStore.totalPoints()-1;
                                    }
                                } else if( longitudeDirection_StartGPSPosition == 0)        //i.e. longitudeDirection_StartGPSPosition==0
                                {
                                    if(  trackOrigin.getLongitude() == lcCurrent.getLongitude() )
                                    {iGPSBeforeOrigin=locationStore.totalPoints()-1;iGPSAfterOrigin=locationStore.totalPoints()-1;}
                                }
                            }
                        }

                        if( prevMinimumDistance > dCurrentDistance )
                        {
                            prevMinimumDistanceGPSIndex = locationStore.totalPoints()-1;
                            prevMinimumDistance = dCurrentDistance;
                        }

                        //Record Lap
                        if(iGPSAfterOrigin > 0 )
                        {
                            // When only the after index is known, the reading just before it
                            // stands in as the before point.
                            if(iGPSBeforeOrigin<0)
                            {
                                iGPSBeforeOrigin=iGPSAfterOrigin-1;
                            }
                            // The crossing time is interpolated between the two side readings by
                            // their distances to the origin, as in the start case, with the time
                            // gap taken as absolute.
                            double beforedist = (trackOrigin.distanceTo(locationStore.get(iGPSBeforeOrigin)));
                            double afterdist = (trackOrigin.distanceTo(locationStore.get(iGPSAfterOrigin)));

                            GeoCoordinate before = locationStore.get(iGPSBeforeOrigin);
                            GeoCoordinate after = locationStore.get(iGPSAfterOrigin);
                            double timediffmillisec = Math.abs(after.getTimestamp() - before.getTimestamp());
                            timediffmillisec = (beforedist+afterdist) > 0 ? timediffmillisec *(beforedist / (beforedist+afterdist)) : 0;

                            long finishTime = (long) (before.getTimestamp() + timediffmillisec);
                            // The lap runs from the previous crossing time to this one. Its
                            // readings span lastLapIndex to the after index, passed to
                            // RM_RaceLap.create along with sampleLocations.
                            long startTime = dLastLapFinishTime;

                            resultingLap = RM_RaceLap.create(lastLapIndex, iGPSAfterOrigin,sampleLocations,race);
                            resultingLap.setStart(new Date(startTime));
                            resultingLap.setFinish(new Date(finishTime));
                            // The duration is the millisecond difference cast to int.
                            resultingLap.setDuration((int)(finishTime - startTime));
                            resultingEventType = LapEventType.NEWLAP;

                            dLastLapFinishTime = finishTime;

                            // The next lap's readings begin at the before reading, so the crossing
                            // segment belongs to both laps.
                            lastLapIndex = iGPSBeforeOrigin;

                            // Clears the side indexes and counters, so the next crossing is
                            // searched from scratch after another 100 of travel.
                            iGPSBeforeOrigin=-1;iGPSAfterOrigin=-1;
                            totalDistance=0;
                            prevMinimumDistance=100000;
                            avgdistancebetweenreadings=15;
                        }
                    }
                } //Session Recording Mode - P2P Run
                else
                {
                    // Point-to-point runs record only one finish; later calls return at once.
                    if(hasP2PRunCompleted) {
                        return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
                    }
                    // Here the distance is measured to the track's finish location, not the
                    // origin. The same minimum-then-growth rule as the start search applies,
                    // except that the 10% growth must be strict.
                    dCurrentDistance = track.getFinishLocation().distanceTo(lcCurrent.toLocation());
                    if(prevMinimumDistance<SessionRecord_MaxDistThreshold  &&   ( dCurrentDistance >= prevMinimumDistance + 8 ) ||
                                                    (prevMinimumDistance<SessionRecord_MaxDistThreshold  &&   dCurrentDistance > prevMinimumDistance + (0.1*prevMinimumDistance) &&  dCurrentDistance < avgdistancebetweenreadings))
                    {
                        // The finish is placed at the closest reading. Both arms below build the
                        // same lap from lastLapIndex to that reading and differ only in which
                        // reading is used for interpolation.
                        if( prevMinimumDistanceGPSIndex > 2) {
                            lapMarkerIndex = prevMinimumDistanceGPSIndex;

                            if(race.getLaps().isEmpty()) {
                                this.courseSessionStartGPSIndex = lapMarkerIndex;
                            }

                            GeoCoordinate before = locationStore.get(lapMarkerIndex);
                            double beforedist = (track.getFinishLocation().distanceTo(before.toLocation()));

                            long dStartTime = dLastLapFinishTime;
                            GeoCoordinate after;
                            double afterdist;
                            long dFinishTime;

                            if (lapMarkerIndex+1<locationStore.totalPoints()-1)
                            {
                                after = locationStore.get(lapMarkerIndex+1);
                                afterdist = (track.getFinishLocation().distanceTo(after.toLocation()));
                                resultingLap = RM_RaceLap.create(lastLapIndex, lapMarkerIndex,sampleLocations,race);
                            } else
                            {
                                after = locationStore.get(lapMarkerIndex);
                                afterdist = (track.getFinishLocation().distanceTo(after.toLocation()));
                                resultingLap = RM_RaceLap.create(lastLapIndex, lapMarkerIndex,sampleLocations,race);

                            }
                            double timediffmillisec = Math.abs(after.getTimestamp() - before.getTimestamp());
                            timediffmillisec = timediffmillisec *(beforedist / (beforedist+afterdist));
                            dFinishTime=before.getTimestamp()+(long)timediffmillisec;
                            resultingLap.setStart(new Date(dStartTime));
                            resultingLap.setFinish(new Date(dFinishTime));
                            resultingLap.setDuration((int)(dFinishTime - dStartTime));
                            resultingEventType = LapEventType.FINISH;

                            // The finish reading becomes the lap boundary, and the run is marked
                            // complete.
                            lastLapIndex = lapMarkerIndex;
                            totalDistance=0;
                            prevMinimumDistance=100000;
                            avgdistancebetweenreadings=15;
                            hasP2PRunCompleted=true;
                        }
                    }
                    else if(  dCurrentDistance < SessionRecord_MaxDistThreshold  && prevMinimumDistance > dCurrentDistance )
                    {
                        prevMinimumDistanceGPSIndex = locationStore.totalPoints()-1;
                        prevMinimumDistance = dCurrentDistance;
                    }
                }
        }
        return new LapDetectionResult(resultingEventType , resultingLap, debugStatusMessage);
    }

    /**For Session Recording - Origin crossing mode*/

    private boolean isSameDirectionAsLatLongTrendIdentified(int iGPSIndex)
    {
        // Decides whether the travel direction at a reading matches the direction stored at the
        // start. It reads the three readings ending at the index plus a look-back window, picks an
        // axis from how far latitude or longitude spread, and compares the latest direction signs
        // with the stored ones. As a side effect it may overwrite the shared axis field.
        boolean ret=false;
        OriginCrossedEvaluationCriteria SD_OriginCrossedEvaluationCriteria_Local=OriginCrossedEvaluationCriteria.NONE;

        if(locationStore.totalPoints()<2)
            return false;
        int iTempGpsIndex=iGPSIndex;

        // An index below 2 is raised to 2, so the three readings start no lower than index 0.
        if(iGPSIndex<2)             //For recording marker at last GPS position
        {
            iGPSIndex=2;
        }

        GeoCoordinate lc1= locationStore.get(iGPSIndex);
        GeoCoordinate lc2= locationStore.get(iGPSIndex-1);
        GeoCoordinate lc3= locationStore.get(iGPSIndex-2);

        double minLat=lc1.getLatitude(),maxLat=lc1.getLatitude();
        minLat=Math.min(minLat,Math.min(lc2.getLatitude(),lc3.getLatitude()));
        maxLat=Math.max(maxLat,Math.max(lc2.getLatitude(),lc3.getLatitude()));

        double minLon=lc1.getLongitude(),maxLon=lc1.getLongitude();
        minLon=Math.min(minLon,Math.min(lc2.getLongitude(),lc3.getLongitude()));
        maxLon=Math.max(maxLon,Math.max(lc2.getLongitude(),lc3.getLongitude()));

        // The window length follows the mean spacing. Example: 24 / 15 + 1 = 2.6, so for index 10
        // the start is (int) 7.4 = 7, giving readings 7 to 10. With spacing 4 it is 24 / 4 + 1 =
        // 7, giving 3 to 10. A negative start skips the window.
        int lowcount= (int)(iGPSIndex-((SessionRecord_DistThreshold/avgdistancebetweenreadings)+1));
        if(lowcount>=0)
            for(int i=lowcount;i<=iGPSIndex;i++)
            {
                GeoCoordinate coord= locationStore.get(i);
                minLat=Math.min(minLat,coord.getLatitude());
                maxLat=Math.max(maxLat,coord.getLatitude());

                minLon=Math.min(minLon,coord.getLongitude());
                maxLon=Math.max(maxLon,coord.getLongitude());
            }

        // The local axis uses looser thresholds (0.00014 latitude, 0.00035 longitude). Failing
        // both, and when the unclamped index is at least 3, it adds the reading three before that
        // index to the longitude span and retests with 0.00011 and 0.0003.
        if(Math.abs(maxLat-minLat)>.00014)
        {
            SD_OriginCrossedEvaluationCriteria_Local=OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
        } else if(Math.abs(maxLon-minLon)>.00035) {
            SD_OriginCrossedEvaluationCriteria_Local=OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
        } else if( iTempGpsIndex>=3)
        {
            GeoCoordinate lc4= locationStore.get(iTempGpsIndex-3);
            minLon=Math.min(minLon,lc4.getLongitude());
            maxLon=Math.max(maxLon,lc4.getLongitude());

            if(Math.abs(maxLat-minLat)>.00011)
                SD_OriginCrossedEvaluationCriteria_Local=OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
            else if(Math.abs(maxLon-minLon)>.0003)
                SD_OriginCrossedEvaluationCriteria_Local=OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
        }

        // The shared field uses tighter thresholds (0.00011, 0.00025) and is left as it is when
        // neither span exceeds them, so the shared and local axes can differ.
        if(Math.abs(maxLat-minLat)>.00011)
        {
            SD_OriginCrossedEvaluationCriteria=OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
        } else if(Math.abs(maxLon-minLon)>.00025) {
            SD_OriginCrossedEvaluationCriteria=OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;
        }

        // Direction signs, newest reading first: lc1 < lc2 < lc3 means the value falls over time
        // (-1), the reverse means it rises (1), and all equal gives 0. Otherwise the newest
        // reading above or below both older ones decides; a mixed pattern stays 9999. Example:
        // latitudes 3, 2, 2 for lc1, lc2, lc3 give 1.
        int latitudeDirection_Latest=9999;
        int longitudeDirection_Latest=9999;
        if(lc1.getLatitude()<lc2.getLatitude() && lc2.getLatitude()<lc3.getLatitude())
        {
            latitudeDirection_Latest=-1;
        } else if(lc1.getLatitude()>lc2.getLatitude() && lc2.getLatitude()>lc3.getLatitude())
        {
            latitudeDirection_Latest=1;
        } else if( lc1.getLatitude()==lc2.getLatitude() && lc2.getLatitude()==lc3.getLatitude())
        {
            latitudeDirection_Latest=0;
        }
        else if(lc1.getLatitude()>lc2.getLatitude() && lc1.getLatitude()>lc3.getLatitude())
        {
            latitudeDirection_Latest=1;
        } else if(lc1.getLatitude()<lc2.getLatitude() && lc1.getLatitude()<lc3.getLatitude())
        {
            latitudeDirection_Latest=-1;
        }

        if(lc1.getLongitude()<lc2.getLongitude() && lc2.getLongitude()<lc3.getLongitude())
        {
            longitudeDirection_Latest=-1;
        } else if(lc1.getLongitude()>lc2.getLongitude() && lc2.getLongitude()>lc3.getLongitude())
        {
            longitudeDirection_Latest=1;
        } else if( lc1.getLongitude()==lc2.getLongitude() && lc2.getLongitude()==lc3.getLongitude())
        {
            longitudeDirection_Latest=0;
        } else if(lc1.getLongitude()>lc2.getLongitude() && lc1.getLongitude()>lc3.getLongitude())
        {
            longitudeDirection_Latest=1;
        } else if(lc1.getLongitude()<lc2.getLongitude() && lc1.getLongitude()<lc3.getLongitude())
        {
            longitudeDirection_Latest=-1;
        }

        // When the shared and local axes differ, the result is true only if the local axis is NONE
        // and both signs match the start.
        if(SD_OriginCrossedEvaluationCriteria!=SD_OriginCrossedEvaluationCriteria_Local)
        {
            if(SD_OriginCrossedEvaluationCriteria_Local==OriginCrossedEvaluationCriteria.NONE)
            {
                if(latitudeDirection_StartGPSPosition==latitudeDirection_Latest  && longitudeDirection_StartGPSPosition==longitudeDirection_Latest)
                {
                    ret=true;
                }
            }
        } else
        {
            // When the axes agree, only the signs on that axis must match; BOTH and NONE need both
            // signs to match.
            switch(SD_OriginCrossedEvaluationCriteria)
            {
                case LATITUDE_ONLY:
                    if(latitudeDirection_StartGPSPosition!=latitudeDirection_Latest  )
                    {
                        return ret;
                    }
                    break;
                case LONGITUDE_ONLY:
                    if(longitudeDirection_StartGPSPosition!=longitudeDirection_Latest)
                    {
                        return ret;
                    }
                    break;
                case BOTH:
                    if(!(latitudeDirection_StartGPSPosition==latitudeDirection_Latest  && longitudeDirection_StartGPSPosition==longitudeDirection_Latest))
                    {
                        return ret;
                    }
                    break;
                case NONE:
                    if(latitudeDirection_StartGPSPosition!=latitudeDirection_Latest  || longitudeDirection_StartGPSPosition!=longitudeDirection_Latest)
                    {
                        return ret;
                    }
                    break;
            }

            ret=true;
        }
        return  ret;
    }

    /**
     * Stores the travel direction at a reading as the start reference. It clears the axis to NONE,
     * then sets latitude or longitude if the spread over the three readings and the look-back
     * window exceeds 0.00011 or 0.00025. It records the direction signs by the same rules as the
     * comparison method. With fewer than 4 readings it leaves all of this unchanged.
     */
    private void getLatOrLongTrend(int iGPSIndex)
    {
        if(locationStore.totalPoints()<4)
            return;

        if(iGPSIndex<3)
            iGPSIndex=3;

        SD_OriginCrossedEvaluationCriteria=OriginCrossedEvaluationCriteria.NONE;

        GeoCoordinate lc1= locationStore.get(iGPSIndex);
        GeoCoordinate lc2= locationStore.get(iGPSIndex-1);
        GeoCoordinate lc3= locationStore.get(iGPSIndex-2);

        double minLat=lc1.getLatitude(),maxLat=lc1.getLatitude();
        minLat=Math.min(minLat,Math.min(lc2.getLatitude(),lc3.getLatitude()));
        maxLat=Math.max(maxLat,Math.max(lc2.getLatitude(),lc3.getLatitude()));

        double minLon=lc1.getLongitude(),maxLon=lc1.getLongitude();
        minLon=Math.min(minLon,Math.min(lc2.getLongitude(),lc3.getLongitude()));
        maxLon=Math.max(maxLon,Math.max(lc2.getLongitude(),lc3.getLongitude()));

        int lowcount=(int)(iGPSIndex-((SessionRecord_DistThreshold/avgdistancebetweenreadings)+1));
        if(lowcount>=0)
            for(int i=lowcount;i<=iGPSIndex;i++)
            {
                GeoCoordinate coord= locationStore.get(i);
                minLat=Math.min(minLat,coord.getLatitude());
                maxLat=Math.max(maxLat,coord.getLatitude());

                minLon=Math.min(minLon,coord.getLongitude());
                maxLon=Math.max(maxLon,coord.getLongitude());
            }

        if(Math.abs(maxLat-minLat)>.00011)
            SD_OriginCrossedEvaluationCriteria=OriginCrossedEvaluationCriteria.LATITUDE_ONLY;
        else if(Math.abs(maxLon-minLon)>.00025)
            SD_OriginCrossedEvaluationCriteria=OriginCrossedEvaluationCriteria.LONGITUDE_ONLY;

        // 9999 marks a mixed pattern; in later comparisons it matches only another 9999.
        latitudeDirection_StartGPSPosition=9999;
        longitudeDirection_StartGPSPosition=9999;
        if(lc1.getLatitude()<lc2.getLatitude() && lc2.getLatitude()<lc3.getLatitude())
        {
            latitudeDirection_StartGPSPosition=-1;
        } else if(lc1.getLatitude()>lc2.getLatitude() && lc2.getLatitude()>lc3.getLatitude())
        {
            latitudeDirection_StartGPSPosition=1;
        } else if( lc1.getLatitude()==lc2.getLatitude() && lc2.getLatitude()==lc3.getLatitude())
        {
            latitudeDirection_StartGPSPosition=0;
        }
        else if(lc1.getLatitude()>lc2.getLatitude() && lc1.getLatitude()>lc3.getLatitude())
        {
            latitudeDirection_StartGPSPosition=1;
        } else if(lc1.getLatitude()<lc2.getLatitude() && lc1.getLatitude()<lc3.getLatitude())
        {
            latitudeDirection_StartGPSPosition=-1;
        }

        if(lc1.getLongitude()<lc2.getLongitude() && lc2.getLongitude()<lc3.getLongitude())
        {
            longitudeDirection_StartGPSPosition=-1;
        } else if(lc1.getLongitude()>lc2.getLongitude() && lc2.getLongitude()>lc3.getLongitude())
        {
            longitudeDirection_StartGPSPosition=1;
        } else if( lc1.getLongitude()==lc2.getLongitude() && lc2.getLongitude()==lc3.getLongitude())
        {
            longitudeDirection_StartGPSPosition=0;
        } else if(lc1.getLongitude()>lc2.getLongitude() && lc1.getLongitude()>lc3.getLongitude())
        {
            longitudeDirection_StartGPSPosition=1;
        } else if(lc1.getLongitude()<lc2.getLongitude() && lc1.getLongitude()<lc3.getLongitude())
        {
            longitudeDirection_StartGPSPosition=-1;
        }
    }

    /**
     * A stored configuration decides; without one, a track with no finish location counts as
     * lap-based.
     */
    public boolean isLapBased() {
        return trackConfig == null ? track.getFinishLocation() == null : trackConfig.isLapBased();
    }

    /**
     * Called only from the constructor, so detection state is set up once per instance.
     */
    private void init() {
        hasP2PRunCompleted=false;

        hasFirstLapStarted = false;
        trackOrigin=null;
        courseSessionStartGPSIndex=-1;
        totalDistance=0;
        avgdistancebetweenreadings=15;
        lastLapIndex=0;
        prevMinimumDistance=100000;
        prevMinimumDistanceGPSIndex=-1;

        // A stored start point becomes the origin, so detectLap2 can work without a prior
        // detectOrigin2 call.
        if(this.track != null && this.track.isStartPointSet())
            this.trackOrigin = new GeoCoordinate(track.getStartLocation());
    }

    /**
     * Lap indexes produced here point into the internal copy. Each one is turned into its reading
     * and then looked up in the given store, so the lap ends up with that store's indexes.
     */
    public void fixLapIndexes(RM_RaceLap lap, LocationStore locationStore) {
        lap.setStIndex(locationStore.getIndex(this.locationStore.get(lap.getStIndex())));
        lap.setfIndex(locationStore.getIndex(this.locationStore.get(lap.getfIndex())));
    }
}
