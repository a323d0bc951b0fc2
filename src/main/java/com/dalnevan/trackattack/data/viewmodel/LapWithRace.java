/*
 * Pairs one recorded lap with the race it belongs to, both held as final references set once at
 * construction.
 */
package com.dalnevan.trackattack.data.viewmodel;

import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceLap;

public class LapWithRace {
    public final RM_RaceLap lap;
    public final RM_Race race;

    public LapWithRace(RM_RaceLap lap, RM_Race race) {
        this.lap = lap;
        this.race = race;
    }
}
