/*
 * Observer that receives each new GPS location with its frequency and reports its own watcher
 * type.
 */
package com.dalnevan.trackattack.recording;

import android.location.Location;

public interface RaceRecordingWatcher
{
    public RaceRecordingWatcherType getRaceRecordingWatcherType();
    void gpsChanged(Location newLocation, double gpsFreq);
}
