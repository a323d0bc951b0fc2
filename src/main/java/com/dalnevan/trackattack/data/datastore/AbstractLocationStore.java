/*
 * Keeps one race's GPS fixes in append order and derives lap-filtered views, speed and bounding
 * statistics, and track length and altitude figures from them. append normalises the fix's speed,
 * adds the distance from the previous fix to a running total, stores the fix under dataLocker, and
 * then passes it to the subclass through appendInternal. Lap and race queries shift lap or race
 * times by getGpsTimeDelta, a whole-hour offset between GPS time and race time, before comparing
 * them with fix timestamps. The longer scans of the list hold dataLocker.
 */
package com.dalnevan.trackattack.data.datastore;

import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractLocationStore {

    /**
     * getClosest, getIndex and fillTrackStats stop at the first later timestamp, so they rely on
     * this list being in time order.
     */
    private final List<GeoCoordinate> coordinates = new ArrayList<>();
    /**
     * Guards additions to coordinates and the filtering and statistics scans over it; it is
     * protected so subclasses can share it.
     */
    protected final Object dataLocker = new Object();
    /**
     * Sum of the distances between successive appended fixes; nothing in this class resets it.
     */
    private double cumulativeDistance = 0.0f;
    private final RM_Race race;

    public AbstractLocationStore(RM_Race race){
        this.race = race;
    }

    public RM_Race getRace() {
        return race;
    }

    public List<GeoCoordinate> getCoordinates() {
        // Returns the live list itself, so callers see later appends.
        return coordinates;
    }

    /**
     * Keeps the fixes whose timestamps fall in [start + delta, finish + delta], both ends
     * inclusive; a null lap yields the whole live list. Example: a lap from 10:00 to 10:05 with a
     * one-hour delta selects fixes stamped 11:00 through 11:05.
     */
    public List<GeoCoordinate> getCoordinates(RM_RaceLap lap){
        List<GeoCoordinate> coords;
        if (lap == null)
            coords = getCoordinates();
        else {
            long delta = getGpsTimeDelta(lap);
            coords = new ArrayList<GeoCoordinate>();
            synchronized (dataLocker) {
                for (GeoCoordinate geoCoordinate : coordinates) {
                    if (geoCoordinate.getTimestamp() >= lap.getStart().getTime() + delta
                            && geoCoordinate.getTimestamp() <= lap.getFinish().getTime() + delta) {
                        coords.add(geoCoordinate);
                    }
                }
            }
        }
        return coords;
    }

    /**
     * Keeps the fixes at or before the shifted lap start, so the fix exactly at the start also
     * appears in getCoordinates(lap).
     */
    public List<GeoCoordinate> getCoordinatesBefore(RM_RaceLap lap){
        List<GeoCoordinate> coords;
        if (lap == null)
            coords = getCoordinates();
        else {
            long delta = getGpsTimeDelta(lap);
            coords = new ArrayList<GeoCoordinate>();
            synchronized (dataLocker) {
                for (GeoCoordinate geoCoordinate : coordinates) {
                    if (geoCoordinate.getTimestamp() <= lap.getStart().getTime() + delta) {
                        coords.add(geoCoordinate);
                    }
                }
            }
        }
        return coords;
    }

    /**
     * Keeps the fixes at or after the shifted lap finish; a fix exactly at the finish is also in
     * getCoordinates(lap).
     */
    public List<GeoCoordinate> getCoordinatesAfter(RM_RaceLap lap){
        List<GeoCoordinate> coords;
        if (lap == null)
            coords = getCoordinates();
        else {
            long delta = getGpsTimeDelta(lap);
            coords = new ArrayList<GeoCoordinate>();
            synchronized (dataLocker) {
                for (GeoCoordinate geoCoordinate : coordinates) {
                    if (geoCoordinate.getTimestamp() >= lap.getFinish().getTime() + delta) {
                        coords.add(geoCoordinate);
                    }
                }
            }
        }
        return coords;
    }


    public double getCumulativeDistance() {
        return cumulativeDistance;
    }

    public int totalPoints(){
        return getCoordinates() == null ? 0 : getCoordinates().size();
    }

    public GeoCoordinate last(){
        // Returns null when there are no fixes yet.
        return coordinates.isEmpty() ? null : coordinates.get(coordinates.size()-1);
    }

    public GeoCoordinate get(int index){
        // An index outside the list throws from List.get rather than returning null.
        return coordinates == null ? null : coordinates.get(index);
    }

    /**
     * Returns the distance from the previous fix, or 0.0 for the first. clear runs first, so a
     * negative or infinite speed is stored as NaN before anything reads it.
     */
    public double append(GeoCoordinate coordinate){
        clear(coordinate);
        double dist = 0.0;
        if (!coordinates.isEmpty()){
            dist = coordinates.get(coordinates.size()-1).distanceTo(coordinate);
            cumulativeDistance += dist;
        }
        synchronized (dataLocker) {
            coordinates.add(coordinate);
        }

        // The subclass hook runs only after the fix is already in the list.
        appendInternal(coordinate);

        return dist;
    }

    protected abstract void appendInternal(GeoCoordinate coordinate);

    /**
     * Returns the first fix stamped strictly after the given time; if the first fix is already
     * later it is returned, and if none is later the last fix is returned. Example: with stamps
     * 100, 200, 300, a query of 200 gives 300, 50 gives 100, and 400 gives 300.
     */
    public GeoCoordinate getClosest(long timestamp){
        if (coordinates == null || coordinates.isEmpty()) return null;
        if (coordinates.get(0).getTimestamp() > timestamp) return coordinates.get(0);

        for (int i=1;i<coordinates.size();i++){
            if (coordinates.get(i).getTimestamp() > timestamp)
                return coordinates.get(i);
        }
        return coordinates.get(coordinates.size()-1);
    }

    public LocationStats getStats(){
        // Covers the full span from the first to the last fix; with no fixes it returns all-zero
        // stats.
        return coordinates.isEmpty() ? new LocationStats() : getStats(coordinates.get(0).getTimestamp(), coordinates.get(coordinates.size()-1).getTimestamp());
    }

    public LocationStats getStats(RM_RaceLap lap){
        if (lap == null)
            return getStats();
        else {
            // Returns empty stats when there are no fixes or the lap lacks a start or finish,
            // since the window cannot be formed.
            if (coordinates.isEmpty() || lap.getStart() == null || lap.getFinish() == null) return new LocationStats();

            long delta = getGpsTimeDelta(lap);
            return getStats(lap.getStart().getTime() + delta, lap.getFinish().getTime() + delta);
        }
    }

    /**
     * With no laps, uses the race's started-to-completed window shifted by the race delta.
     * Otherwise it merges the stats of each lap that has a nonzero duration, a start and a finish,
     * and yields valid, non-empty stats. When no lap qualifies, it falls back to the race window.
     */
    public LocationStats getStats(RM_Race rmRace){
        if (coordinates.isEmpty()) return new LocationStats();
        long delta = getGpsTimeDelta(rmRace);
        if (rmRace.getLaps().isEmpty()) {
            return getStats(rmRace.getStartedOn().getTime() + delta, rmRace.getCompletedOn().getTime() + delta);
        } else {
            List<LocationStats> statsList = new ArrayList<LocationStats>();
            for (RM_RaceLap lap : rmRace.getLaps()) {
                if (lap.getDuration() == null || lap.getDuration() == 0 || lap.getStart() == null || lap.getFinish() == null)
                    continue;
                LocationStats locStats = getStats(lap);
                if (locStats.isValid() && !locStats.isEmpty())
                    statsList.add(getStats(lap));
            }
            if (statsList.isEmpty()) {
                return getStats(rmRace.getStartedOn().getTime() + delta, rmRace.getCompletedOn().getTime() + delta);
            } else {
                LocationStats resulting = new LocationStats();
                // setAll does not copy coveredDistance, so the loop's sum starts from zero; the
                // bounds and speeds start from the first lap and are then widened across every
                // lap, including the first again.
                resulting.setAll(statsList.get(0)); // copy first;
                resulting.avgSpeed = 0.0;
                resulting.locationsCount = 0;
                for (LocationStats locationStats : statsList) {
                    // Builds a count-weighted mean. Example: lap A with 10 fixes averaging 20 and
                    // lap B with 30 fixes averaging 40 give (200 + 1200) / 40 = 35.
                    resulting.avgSpeed += locationStats.avgSpeed * locationStats.locationsCount;
                    resulting.locationsCount += locationStats.locationsCount;
                    resulting.coveredDistance += locationStats.coveredDistance;

                    // Keeps the lowest low speed and highest top speed across the laps, and below,
                    // the outermost longitude and latitude.
                    if (resulting.lowSpeed > locationStats.lowSpeed) resulting.lowSpeed = locationStats.lowSpeed;
                    if (resulting.topSpeed < locationStats.topSpeed) resulting.topSpeed = locationStats.topSpeed;

                    if (resulting.westernPoint > locationStats.westernPoint) resulting.westernPoint = locationStats.westernPoint;
                    if (resulting.easternPoint < locationStats.easternPoint) resulting.easternPoint = locationStats.easternPoint;

                    if (resulting.southernPoint > locationStats.southernPoint) resulting.southernPoint = locationStats.southernPoint;
                    if (resulting.nothernPoint < locationStats.nothernPoint) resulting.nothernPoint = locationStats.nothernPoint;
                }
                resulting.avgSpeed = resulting.avgSpeed / resulting.locationsCount;
                return resulting;
            }
        }
    }

    public LocationStats getStats(Date start, Date stop){
        return getStats(start.getTime(), stop.getTime());
    }

    /**
     * Scans the fixes stamped within [start, stop] inclusive. coveredDistance sums the gaps
     * between consecutive included fixes. avgSpeed averages only the fixes whose speed is not NaN.
     * For lowSpeed and the four bounds, 0.0 means "not set yet", so a recorded 0.0 is replaced by
     * the next value that qualifies.
     */
    public LocationStats getStats(long start, long stop){
        LocationStats stats = new LocationStats();

        if (!coordinates.isEmpty()) {
            int speedCount = 0;
            synchronized (dataLocker){
                GeoCoordinate prevCoordinate = null;
                for (GeoCoordinate coordinate : coordinates) {
                    if (coordinate.getTimestamp() < start || coordinate.getTimestamp() > stop)
                        continue;

                    stats.locationsCount++;
                    if (prevCoordinate != null)
                        stats.coveredDistance += prevCoordinate.distanceTo(coordinate);
                    prevCoordinate = coordinate;

                    if (!Double.isNaN(coordinate.getSpeed())) {
                        stats.avgSpeed += coordinate.getSpeed();
                        speedCount++;
                    }
                    // A NaN speed fails the comparison, so it never becomes the top speed.
                    if (coordinate.getSpeed() > stats.topSpeed) stats.topSpeed = coordinate.getSpeed();
                    if (!Double.isNaN(coordinate.getSpeed()) && (stats.lowSpeed == 0.0 || coordinate.getSpeed() < stats.lowSpeed)) stats.lowSpeed = coordinate.getSpeed();

                    // The smallest longitude becomes the western bound and the largest the
                    // eastern; below, latitude gives the southern and northern bounds.
                    if (stats.westernPoint == 0.0 || stats.westernPoint > coordinate.getLongitude()) stats.westernPoint = coordinate.getLongitude();
                    if (stats.easternPoint == 0.0 || stats.easternPoint < coordinate.getLongitude()) stats.easternPoint = coordinate.getLongitude();

                    if (stats.southernPoint == 0.0 || stats.southernPoint > coordinate.getLatitude()) stats.southernPoint = coordinate.getLatitude();
                    if (stats.nothernPoint == 0.0 || stats.nothernPoint < coordinate.getLatitude()) stats.nothernPoint = coordinate.getLatitude();
                }
            }

            // When no fix had a usable speed, the average stays 0.0 instead of dividing by zero.
            stats.avgSpeed = speedCount == 0 ? 0.0 : stats.avgSpeed / speedCount;
        }

        return stats;
    }



    /**
     * Inner (non-static) class, so instances are made through a store; all fields start at 0,
     * which both isValid and isEmpty test against.
     */
    public class LocationStats{
        private double topSpeed = 0f;
        private double lowSpeed = 0f;
        private double avgSpeed = 0f;
        private double coveredDistance = 0f;
        private int locationsCount = 0;
        private double westernPoint = 0.0f;
        private double nothernPoint = 0.0f;
        private double southernPoint = 0.0f;
        private double easternPoint = 0.0f;

        public LocationStats() {}

        /**
         * A bound of exactly 0.0 counts as unset, so stats whose bounds were never filled are
         * invalid.
         */
        public boolean isValid() {
            return westernPoint != 0.0f
                    && nothernPoint != 0.0f
                    && southernPoint != 0.0f
                    && easternPoint != 0.0f;
        }

        public double getTopSpeed() {
            return topSpeed;
        }

        public double getLowSpeed() {
            return lowSpeed;
        }

        public double getAvgSpeed() {
            return avgSpeed;
        }

        public int getLocationsCount() {
            return locationsCount;
        }

        public double getWesternPoint() {
            return westernPoint;
        }

        public void setWesternPoint(double westernPoint) {
            this.westernPoint = westernPoint;
        }

        public double getNothernPoint() {
            return nothernPoint;
        }

        public void setNothernPoint(double nothernPoint) {
            this.nothernPoint = nothernPoint;
        }

        public double getSouthernPoint() {
            return southernPoint;
        }

        public void setSouthernPoint(double southernPoint) {
            this.southernPoint = southernPoint;
        }

        public double getEasternPoint() {
            return easternPoint;
        }

        public void setEasternPoint(double easternPoint) {
            this.easternPoint = easternPoint;
        }

        /**
         * Copies every field except coveredDistance.
         */
        private void setAll(LocationStats other){
            this.avgSpeed = other.avgSpeed;
            this.southernPoint = other.southernPoint;
            this.westernPoint = other.westernPoint;
            this.locationsCount = other.locationsCount;
            this.lowSpeed = other.lowSpeed;
            this.easternPoint = other.easternPoint;
            this.nothernPoint = other.nothernPoint;
            this.topSpeed = other.topSpeed;
        }

        public double getCoveredDistance() {
            return coveredDistance;
        }

        /**
         * Looks only at the speeds, distance and count, not at the bounds.
         */
        public boolean isEmpty() {
            return topSpeed == 0.0f
                    && lowSpeed == 0.0f
                    && avgSpeed == 0.0f
                    && coveredDistance == 0.0f
                    && locationsCount == 0;
        }
    }

    /**
     * For each race lap with a start and a finish, sums the gaps between consecutive fixes inside
     * the unshifted lap window, stopping at the first fix past the finish. Across all those fixes
     * it widens the track's min and max altitude. It then sets the track distance to the mean lap
     * length; laps of 400 and 600 give 500.
     */
    public void fillTrackStats(RM_RaceTrack track){
        synchronized (dataLocker) {
            double len;
            GeoCoordinate prev;
            List<Double> lens = new ArrayList<Double>();
            for (RM_RaceLap lap : race.getLaps()) {
                if (lap.getStart() == null || lap.getFinish() == null)
                    continue;
                prev = null;
                len = 0.0;
                for (GeoCoordinate coord : coordinates) {
                    if (coord.getTimestamp() < lap.getStart().getTime())
                        continue;
                    if (coord.getTimestamp() > lap.getFinish().getTime())
                        break;
                    if (prev != null)
                        len += prev.distanceTo(coord);
                    prev = coord;

                    if (track.getMaxAltitude() == null || track.getMaxAltitude() < coord.getAltitude())
                        track.setMaxAltitude(coord.getAltitude());

                    if (track.getMinAltitude() == null || track.getMinAltitude() > coord.getAltitude())
                        track.setMinAltitude(coord.getAltitude());
                }

                lens.add(len);
            }

            // The distance is reset to zero only when at least one lap was measured; otherwise the
            // track keeps its existing distance.
            if (!lens.isEmpty())
                track.setDistance(0.0);
            for (Double length : lens) {
                track.setDistance(track.getDistance() + length);
            }
            if (track.getDistance() != null && !lens.isEmpty())
                track.setDistance(track.getDistance() / lens.size());
        }
    }

    /**
     * Returns the index of the fix with the same timestamp, or else the index just before the
     * first later fix. It returns 0 if the first fix is already later, the last index if none is
     * later, and -1 when empty. Example: with stamps 100, 200, 300, a query of 250 gives 1, 50
     * gives 0, and 400 gives 2.
     */
    public int getIndex(GeoCoordinate start) {
        if (!coordinates.isEmpty()){
            for (int i=0;i<coordinates.size();i++){
                if (coordinates.get(i).getTimestamp() == start.getTimestamp()){
                    return i;
                }
                if (coordinates.get(i).getTimestamp() > start.getTimestamp()){
                    return i == 0 ? 0 : i-1;
                }
            }
            return coordinates.size()-1;
        }
        return -1;
    }

    // offset between GPS time and race time, rounded to whole hours
    public long getGpsTimeDelta(RM_Race rmRace){
        long delta = 0L;
        // The offset applies only when the race has a start GPS index that lies inside the list;
        // otherwise it is 0.
        if (rmRace.getStartGPSIndex() != null && rmRace.getStartGPSIndex() >= 0 && totalPoints() != 0 && totalPoints() > rmRace.getStartGPSIndex()){
            double gpsTime = get(rmRace.getStartGPSIndex()).getTimestamp();
            // gpsTime is a double, so the division is fractional and Math.round picks the nearest
            // hour. A fix 2 h 10 min after the race start gives 2.17, then 2, then 7,200,000 ms; a
            // 40-minute gap rounds up to one hour.
            long gpsFileDeltaHours = Math.round((gpsTime - rmRace.getStartedOn().getTime()) / 3600000);
            delta = (3600L * gpsFileDeltaHours) * 1000L;
        }
        return delta;
    }

    public long getGpsTimeDelta(RM_RaceLap lap){
        long delta = 0L;
        // Same calculation as the race version, but using the lap's start index and start time;
        // the lap start must be non-null whenever the index is valid.
        if (lap.getStIndex() != null && lap.getStIndex() >= 0 && totalPoints() != 0 && totalPoints() > lap.getStIndex()){
            double gpsTime = get(lap.getStIndex()).getTimestamp();
            long gpsFileDeltaHours = Math.round((gpsTime - lap.getStart().getTime()) / 3600000);
            delta = (3600L * gpsFileDeltaHours) * 1000L;
        }
        return delta;
    }

    public double getGpsAccuracy(){
        return getGpsAccuracy(coordinates);
    }

    /**
     * Averages the horizontal accuracy of the newest fixes, at most five of them. The loop breaks
     * once every fix has been used. With 3 fixes, cnt reaches 3, 3 < 4 holds, and the mean is over
     * those 3.
     */
    public static double getGpsAccuracy(List<GeoCoordinate> coordinates){
        if (coordinates == null || coordinates.isEmpty())
            return 0.0;

        // Works on a snapshot so the indexing below reads a fixed-size list.
        List<GeoCoordinate> copy = new ArrayList<GeoCoordinate>();
        for (int i=0;i<coordinates.size();i++)
            copy.add(coordinates.get(i));

        double cumulativeAccuracy = 0.0;
        int cnt = 0;
        for(int i=0;i<5;i++) {
            cumulativeAccuracy += copy.get(copy.size()-1-i).getHorizontalAccuracy();
            cnt++;
            if (copy.size() < cnt+1) break;
        }
        return cumulativeAccuracy / cnt;
    }

    public double getGpsFrequency(){
        return getGpsFrequency(coordinates);
    }

    /**
     * Returns fixes per second: the number of intervals times 1000, divided by the summed
     * millisecond gaps between successive fixes. Four fixes 500 ms apart give 3000 / 1500 = 2.0.
     * When all the timestamps are equal, the zero total makes the double division return infinity.
     */
    public static double getGpsFrequency(List<GeoCoordinate> coordinates){
        double frequency = 0.0;
        if (coordinates == null || coordinates.size() < 2)
            return frequency;

        List<GeoCoordinate> copy = new ArrayList<GeoCoordinate>();
        // If the list shrinks while being copied, the exception ends the copy and the fixes copied
        // so far are kept.
        try {
            for (int i = 0; i < coordinates.size(); i++)
                copy.add(coordinates.get(i));
        }catch (IndexOutOfBoundsException iox){
            //ignore it;
        }

        // Any null fix in the snapshot makes the result 0.0.
        for (GeoCoordinate geoCoordinate : copy) {
            if (geoCoordinate == null)
                return frequency;
        }

        double cumulativeDeltaMs = 0.0;
        int cnt = 0;
        for (int i = 0; i < copy.size() - 1; i++) {
            cumulativeDeltaMs += (copy.get(copy.size() - 1 - i).getTimestamp() - copy.get(copy.size() - 2 - i).getTimestamp());
            cnt++;
        }
        return (cnt * 1000) / cumulativeDeltaMs;
    }


    /**
     * Replaces an infinite or negative speed with NaN, which the statistics treat as "no speed"; a
     * speed that is already NaN is left as is.
     */
    private void clear(GeoCoordinate coordinate){
        if (Double.isInfinite(coordinate.getSpeed()) || coordinate.getSpeed() < 0.0 )
            coordinate.setSpeed(Double.NaN);
    }
}
