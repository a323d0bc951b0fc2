/*
 * Declares four race display modes, from normal listing to fastest laps grouped by track.
 */
package com.dalnevan.trackattack.data.viewmodel;

public enum RaceDisplayMode {
    NORMAL,
    FAVORITE_RACES,
    FAVORITE_LAPS,
    FASTEST_LAPS_BY_TRACKS
}
