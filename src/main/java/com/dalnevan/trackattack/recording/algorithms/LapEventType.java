/*
 * START marks the first crossing; later crossings give NEWLAP on lap-based tracks and FINISH
 * otherwise.
 */
package com.dalnevan.trackattack.recording.algorithms;

public enum LapEventType {
    NEWLAP,
    START,
    FINISH
}
