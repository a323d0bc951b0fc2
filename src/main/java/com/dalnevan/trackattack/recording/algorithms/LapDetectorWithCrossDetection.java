/*
 * Turns position fixes, fed one per call to detectLap2, into START, NEWLAP and FINISH events. Each
 * fix is paired with a stored fix far enough back, and the segment between them is tested against
 * the start marker. Once a non-lap-based track has started, the segment is tested against the
 * finish marker instead. Only the first hit after a miss fires. Laps carry indices into the
 * detector's own store and go through fixLapIndexes before being used with another store.
 */
package com.dalnevan.trackattack.recording.algorithms;

import com.dalnevan.trackattack.data.datastore.AbstractLocationStore;
import com.dalnevan.trackattack.data.datastore.InMemoryLocationStore;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;
import com.dalnevan.trackattack.data.remote.RM_RaceTrack;
import com.dalnevan.trackattack.data.remote.RM_RaceTrackConfiguration;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class LapDetectorWithCrossDetection {

	private static final float SessionRecord_MaxDistThreshold = 80.f;
    public static final float SessionRecord_MinDistThreshold = 10.f;
    
    /**
     * Private history that detectLap2 appends fixes to; laps created here carry indices into it.
     */
    private final InMemoryLocationStore locationStore;
    private final RM_Race race;
    private final PointD trackStart;
	private final PointD trackFinish;
	private final RM_RaceTrack track;
	private final RM_RaceTrackConfiguration trackConfig;
    private final AbstractLocationStore sampleLocations;
    /**
     * Interpolated time of the last crossing, -1 before the first one; it becomes the next lap's
     * start time.
     */
    private long previosEventTime = -1;
    private GeoCoordinate previosEventCoord;

    /**
     * Never reset in this class; once it is set, non-lap-based tracks test the finish marker
     * instead of the start marker.
     */
    private boolean isStartDetected = false;
    /**
     * Hit flag from the previous call, so a run of consecutive hits yields only one event.
     */
    private boolean isInPolygonPrev = false;
	
	public LapDetectorWithCrossDetection(RM_RaceTrack track, RM_Race race, AbstractLocationStore sampleLocations) {
		this.race = race;
		this.track = track;
		this.sampleLocations = sampleLocations;
        trackStart = PointD.GetPoint(track.getStartLocation());
        if (track.getFinishLocation() != null ) {
		    trackFinish = PointD.GetPoint(track.getFinishLocation());
        } else {
            trackFinish = null;
        }
        // Finds the config whose ID matches the track's; if none matches, trackConfig stays null
        // and isLapBased falls back on the finish location.
        RM_RaceTrackConfiguration target = null;
        List<RM_RaceTrackConfiguration> configs = LocalDataAccess.getTrackConfigs();
        for(RM_RaceTrackConfiguration config: configs) {
            if (config.getConfigurationID() == track.getConfigurationID()) {
                target = config;
                break;
            }
        }

        trackConfig = target;
		locationStore = new InMemoryLocationStore(race);
	}
	
	/**
	 * Replaces each index with the position of the same GeoCoordinate in locStore; after this the
	 * lap's indices no longer refer to locationStore.
	 */
	public void fixLapIndexes(RM_RaceLap lap, LocationStore locStore) {
        lap.setStIndex(locStore.getIndex(locationStore.get(lap.getStIndex())));
        lap.setfIndex(locStore.getIndex(locationStore.get(lap.getfIndex())));
	}

    public boolean isLapBased() {
        //If we have not configuration to check against, base decision on existence of finish location
        if (trackConfig == null) {
            return  (track.getFinishLocation() == null);
        } else {
            return trackConfig.isLapBased();
        }
    }

    public LapDetectionResult detectLap2(GeoCoordinate next) {
        if (track != null && locationStore.totalPoints() != 0) {
            int pointsBack = 1;

            GeoCoordinate prev = locationStore.get(locationStore.totalPoints() - pointsBack);

            double LAP_DETECTION_DISTANCE = track.getFinishLocation() == null ? CrossPointDetector.LAP_DETECTION_DISTANCE_NORMAL : CrossPointDetector.LAP_DETECTION_DISTANCE_P2P;
            double ANGLE_WIDTH_TRACK = track.getFinishLocation() == null ? CrossPointDetector.ANGLE_WIDTH_TRACK_NORMAL : CrossPointDetector.ANGLE_WIDTH_TRACK_P2P;
            double cunulativeDistance = next.distanceTo(prev);

            // Walks back until the segment spans LAP_DETECTION_DISTANCE: with fixes 10 apart and a
            // threshold of 25, the sum goes 10, 20, 30, so prev ends three fixes back.
            while(cunulativeDistance < LAP_DETECTION_DISTANCE) {
                pointsBack += 1;
                if (locationStore.totalPoints() < pointsBack + 1) {
                    // Not enough data for player to complete lap.
                    return new LapDetectionResult(null, null, "");
                }

                GeoCoordinate oldPrev = prev;
                prev = locationStore.get(locationStore.totalPoints() - pointsBack);
                cunulativeDistance += prev.distanceTo(oldPrev);
            }

            PointD currentPoint = PointD.GetPoint(next);
            PointD prevPoint = PointD.GetPoint(prev);
            // dist and dist2 only feed the log line; dist2 is -1 when the track has no finish
            // location.
            double dist = prev.toLocation().distanceTo(track.getStartLocation());
            double dist2 = track.getFinishLocation() == null ? -1: prev.toLocation().distanceTo(track.getFinishLocation());

            // The strip runs from prev to the new fix; the marker is the finish once a
            // non-lap-based track has started, and the start otherwise.
            boolean isInPolygon = (isStartDetected && !isLapBased())
                    ? CrossPointDetector.checkCrossing(currentPoint, prevPoint, trackFinish, ANGLE_WIDTH_TRACK)
                    : CrossPointDetector.checkCrossing(currentPoint, prevPoint, trackStart, ANGLE_WIDTH_TRACK);

            String mes = (isInPolygon ? "HIT" : "") + "cnt:" + locationStore.totalPoints() + " S:" + dist;
            if (dist2 > 0) {
                mes += " F: " + dist2;
            }
            Timber.i("DET: " + mes);

            // The fix is appended before the event logic, so below this point totalPoints() − (i +
            // 1) for i = 1..pointsBack walks back from the fix before next to prev.
            locationStore.append(next);

            // Rising edge only: entering the strip fires an event, staying inside it does not.
            if (isInPolygon && (!isInPolygonPrev)) {
                isInPolygonPrev = true;

                PointD interpolatedCross =
                        CrossPointDetector.getInterpolatedCrossingPoint(currentPoint, prevPoint,
                                (isStartDetected && !isLapBased()) ? trackFinish : trackStart);

                double distCurr = DistanceHelper.CalculateDistanceMeters(currentPoint.X, currentPoint.Y, interpolatedCross.X, interpolatedCross.Y);
                double distPrev = DistanceHelper.CalculateDistanceMeters(prevPoint.X, prevPoint.Y, interpolatedCross.X, interpolatedCross.Y);

                long tickCurr = next.getTimestamp();
                long tickPrev = prev.getTimestamp();
                long delta = tickCurr - tickPrev;
                // The event time is interpolated along the segment: prev at 1000, next at 2000,
                // distPrev 30 and distCurr 10 give 1000 + 1000·30/40 = 1750.
                long ticksFinal = tickPrev + (long)(delta *  distPrev / (distPrev + distCurr));

                GeoCoordinate eventCoord = next;

                //Reset the event position to the stored point closest to the (start or finish) track marker


                GeoCoordinate testPoint = new GeoCoordinate(((isStartDetected && !isLapBased())
                        ? track.getFinishLocation()
                        : track.getStartLocation()));

                // Candidates are next and every fix back to prev; lap boundaries use the chosen
                // fix, while the times stay interpolated.
                double minDistance = eventCoord.distanceTo(testPoint);
                for(int i = 1; i <= pointsBack; i++) {
                    double distance = testPoint.distanceTo(locationStore.get(locationStore.totalPoints() - (i + 1)));
                    if (distance < minDistance) {
                        eventCoord = locationStore.get(locationStore.totalPoints() - (i + 1));
                        minDistance = distance;
                    }
                }

                // The first crossing only arms the detector: no lap is made, only the START time
                // and position are kept.
                if (!isStartDetected) {
                    isStartDetected = true;

                    previosEventTime = ticksFinal;
                    previosEventCoord = eventCoord;
                    return new LapDetectionResult(LapEventType.START, null, "");
                } else {
                    // The lap runs from the previous event to this one, and this event becomes the
                    // start of the next lap.
                    RM_RaceLap lap = RM_RaceLap.create(previosEventCoord, eventCoord, locationStore, race);

                    lap.setFinish(new Date(ticksFinal));
                    lap.setStart(new Date(previosEventTime));
                    previosEventTime = ticksFinal;
                    previosEventCoord = eventCoord;

                    return isLapBased()
                            ? new LapDetectionResult(LapEventType.NEWLAP, lap, "" )
                            : new LapDetectionResult(LapEventType.FINISH, lap, "");
                }
            } else {
                // No event: the flag follows this call's hit, so leaving the strip re-arms
                // detection.
                isInPolygonPrev = isInPolygon;
                return new LapDetectionResult(null, null, "");
            }
        } else {
            // With no track or an empty store, the fix is stored and nothing is reported.
            locationStore.append(next);
            return new LapDetectionResult(null, null, "");
        }
    }

    /**
     * Needs at least four laps. A first or last lap under 90% of its neighbour counts as an in or
     * out lap, and removal also requires the remaining laps to pass the check below. Example: 500,
     * 1000, 1000, 1000, 600 drops both ends, leaving three laps of 1000.
     */
    public static void removeInAndOutLaps(List<RM_RaceLap> laps) {

        if (laps.size() >= 4) {

            boolean removeFirst = false;
            boolean removeLast = false;

            if (laps.get(0).getCoveredDiatance() / laps.get(1).getCoveredDiatance() < 0.9) {
                removeFirst = true;
            }
            int totalLaps = laps.size();
            if (laps.get(totalLaps - 1).getCoveredDiatance() / laps.get(totalLaps - 2).getCoveredDiatance() < 0.9) {
                removeLast = true;
            }

            if (removeFirst || removeLast) {
                int startIterations = removeFirst ? 1 : 0;
                // This is an exclusive end bound, so a suspected last lap is left out of the
                // average.
                int endIterations = removeLast ? totalLaps - 1 : totalLaps;

                double avgDistance = 0;
                int ttlLaps = 0;
                for (int i = startIterations; i < endIterations; i++) {
                    avgDistance += laps.get(i).getCoveredDiatance();
                    ttlLaps += 1;
                }
                avgDistance /= ttlLaps;

                // No remaining lap may fall more than 5% below the average:
                for (int i = startIterations; i < endIterations; i++) {
                    if (laps.get(i).getCoveredDiatance() / avgDistance < 0.95) {
                        // Unsafe, abort
                        return;
                    }
                }

                // Do final in-lap-out-lap removal:
                if (removeLast) {
                    // The last lap is removed before the first so that index totalLaps − 1 still
                    // points at it; removing index 0 first would shift it.
                    laps.remove(totalLaps - 1);
                }
                if (removeFirst) {
                    laps.remove(0);
                }
            }
        }
    }

    /**
     * Position of the last event, or null before the first crossing.
     */
    public GeoCoordinate getCurrentLapStartPoint() {
        return previosEventCoord;
    }
}
