/*
 * Holds one race track with a growable list of lap-and-race pairs; getLaps hands out the list
 * itself, so callers add, sort and trim it in place.
 */
package com.dalnevan.trackattack.data.viewmodel;

import com.dalnevan.trackattack.data.remote.RM_RaceTrack;

import java.util.ArrayList;
import java.util.List;

//Groups laps by track
public class LapsByTrack {
    private final RM_RaceTrack track;
    private final List<LapWithRace> laps = new ArrayList<>();

    public LapsByTrack(RM_RaceTrack track) {
        this.track = track;
    }

    public RM_RaceTrack getTrack() {
        return track;
    }

    public List<LapWithRace>  getLaps() {
        return laps;
    }
}
