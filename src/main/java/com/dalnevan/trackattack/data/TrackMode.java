/*
 * Lists the tracking modes, each with two fixed flags: whether laps are created automatically and
 * whether the run is emulated. Only AUTOCREATE_LAP and EMULATE_AUTOCREATE_LAP auto-create, while
 * EMULATE and EMULATE_AUTOCREATE_LAP emulate.
 */
package com.dalnevan.trackattack.data;

public enum TrackMode {
    FUN_RUN(false, false), AUTOCREATE_LAP(true, false), EMULATE_AUTOCREATE_LAP(true, true), EMULATE(false, true), RUN_LAP(false, false), RUN_POINT_TO_POINT(false, false);

    private final boolean isAutoCreate;
    private final boolean isEmulate;

    private TrackMode(boolean autocreate, boolean emulate){
        isAutoCreate = autocreate;
        isEmulate = emulate;
    }

    public boolean isAutoCreate() {
        return isAutoCreate;
    }

    public boolean isEmulate() {
        return isEmulate;
    }
}
