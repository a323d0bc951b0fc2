/*
 * Kinds of watcher, as returned by RaceRecordingWatcher.getRaceRecordingWatcherType.
 */
package com.dalnevan.trackattack.recording;

public enum RaceRecordingWatcherType
{
    NONE,
    NO_VIDEO,
    FULL
}
