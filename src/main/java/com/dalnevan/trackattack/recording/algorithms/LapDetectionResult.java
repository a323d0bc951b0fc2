/*
 * Result of one detectLap2 call: a null event means nothing happened, and lap is set only for
 * NEWLAP and FINISH.
 */
package com.dalnevan.trackattack.recording.algorithms;

import com.dalnevan.trackattack.data.remote.RM_RaceLap;

public class LapDetectionResult {
    public final RM_RaceLap lap;
    public final LapEventType event;
    public final String debugMessage;

    public LapDetectionResult(LapEventType event, RM_RaceLap lap, String debugMessage) {
        this.event = event;
        this.lap = lap;
        this.debugMessage = debugMessage;
    }
}
