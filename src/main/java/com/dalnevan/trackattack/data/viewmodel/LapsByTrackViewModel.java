/*
 * Builds per-track buckets of laps and keeps only the fastest few in each. The static construct
 * method matches each lap's race to a track by ID and appends the lap to that track's bucket
 * without trimming. It then sorts and trims all buckets in one pass. Buckets appear in the order
 * their first lap was seen, and laps whose race matches no given track are dropped.
 */
package com.dalnevan.trackattack.data.viewmodel;

import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LapsByTrackViewModel {
    public static final int FAV_LAPS_PER_TRACK = 5;
    private final List<LapsByTrack> lapsByTrackList = new ArrayList<LapsByTrack>();
    /**
     * Orders by ascending duration with missing durations last; for durations 40, null and 35 the
     * sorted order is 35, 40, null.
     */
    private final Comparator<LapWithRace> lapWithRaceComparator = new Comparator<LapWithRace>() {
        @Override
        public int compare(LapWithRace lhs, LapWithRace rhs) {
            int result = 0;
            if ((lhs.lap.getDuration() == null) && (rhs.lap.getDuration() == null))
                result = 0;
            else if (lhs.lap.getDuration() == null)
                result = 1;
            else if (rhs.lap.getDuration() == null)
                result = -1;
            else if (lhs.lap.getDuration() < rhs.lap.getDuration())
                result = -1;
            else if (lhs.lap.getDuration() > rhs.lap.getDuration())
                result = 1;
            return result;
        }
    };

    /**
     * Maximum laps kept per bucket; zero or less disables trimming.
     */
    private final int lapsPerTrackLimit;

    private LapsByTrackViewModel(int lapsPerTrackLimint) {
        this.lapsPerTrackLimit = lapsPerTrackLimint;
    }

    public List<LapsByTrack> getLapsByTrackList() {
        return this.lapsByTrackList;
    }

    /**
     * Adds the lap to its track's bucket; with processNow set it cuts the list back to the limit
     * from the end without sorting first, so the fastest laps survive only if the list is already
     * ordered.
     */
    private void appendInternal(LapWithRace lapWithRace, RM_RaceTrack track, boolean processNow) {
        LapsByTrack bucket = this.getOrCreateBucket(track);

        bucket.getLaps().add(lapWithRace);

        if (processNow) {
            if (lapsPerTrackLimit > 0) {
                if (bucket.getLaps().size() > lapsPerTrackLimit) {
                    do {
                        bucket.getLaps().remove(bucket.getLaps().size() - 1);
                    } while (bucket.getLaps().size() > lapsPerTrackLimit);
                }
            }
        }
    }

    /**
     * Sorts each bucket fastest first, then removes from the tail, so with the limit of 5 a bucket
     * of 7 laps keeps its 5 shortest durations.
     */
    private void processAll() {
        for (LapsByTrack lapsByTrack : lapsByTrackList) {
            Collections.sort(lapsByTrack.getLaps(), lapWithRaceComparator);
            if (lapsPerTrackLimit > 0) {
                if (lapsByTrack.getLaps().size() > lapsPerTrackLimit) {
                    do {
                        lapsByTrack.getLaps().remove(lapsByTrack.getLaps().size() - 1);
                    } while (lapsByTrack.getLaps().size() > lapsPerTrackLimit);
                }
            }
        }
    }


    /**
     * Scans the buckets linearly, comparing track IDs with equals, and creates and registers a new
     * bucket when none matches.
     */
    private LapsByTrack getOrCreateBucket(RM_RaceTrack track) {
        LapsByTrack result;

        for (LapsByTrack lbt : lapsByTrackList) {
            if (track.getRaceTrackID().equals(lbt.getTrack().getRaceTrackID())) {
                return lbt;
            }
        }

        result =  new LapsByTrack(track);
        lapsByTrackList.add(result);
        return result;
    }

    public static LapsByTrackViewModel construct(List<LapWithRace> lapWithRaces, List<RM_RaceTrack> tracks) {
        LapsByTrackViewModel result = new LapsByTrackViewModel(FAV_LAPS_PER_TRACK);

        for (LapWithRace lwr: lapWithRaces) {
            for (RM_RaceTrack rm_RaceTrack : tracks) {
                // A lap is appended once for every track entry whose ID matches its race's track
                // ID.
                if (rm_RaceTrack.getRaceTrackID().equals(lwr.race.getRaceTrackID())) {
                    result.appendInternal(lwr, rm_RaceTrack, false);
                }
            }
        }

        //process all at once
        result.processAll();

        return result;
    }

    /**
     * Gives a model with no buckets, using the same limit as construct.
     */
    public static LapsByTrackViewModel empty() {
        return new LapsByTrackViewModel(FAV_LAPS_PER_TRACK);
    }
}
