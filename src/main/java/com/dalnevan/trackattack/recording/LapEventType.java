/*
 * Fixed set of three event kinds a lap recording distinguishes.
 */
package com.dalnevan.trackattack.recording;

public enum LapEventType {
    NEWLAP, START, FINISH
}
