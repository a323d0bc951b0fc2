/*
 * Replays a LocationStore's coordinates to a LocationListener as if they arrived live. activate
 * re-sends the first point every second. After start, each tick replaces the timer with a one-shot
 * task delayed by the recorded gap to the next point, and the last point then repeats every
 * second. stop cancels the timer and rewinds the index, so activate must be called again before
 * another replay.
 */
package com.dalnevan.trackattack;

import android.location.LocationListener;

import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.domain.GeoCoordinate;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * This class emulates race, emitting location change events for set last loaded location set
 */
public class RaceEmulator {
    private LocationListener locationListener;
    private final LocationStore store;
    /**
     * Written by callers and read on the timer thread, hence volatile.
     */
    private volatile boolean isRunning = false;
    private Timer timer;
    /**
     * Index of the point the next task run sends; stop resets it to 0.
     */
    private int locationPointer = 0;

    public RaceEmulator(LocationStore locationStore) {
        this.store = locationStore;
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public LocationListener getLocationListener() {
        return locationListener;
    }

    public void activate() {
        timer = new Timer("location emulator");
        timer.schedule(new NewLocationTask(), 1000, 1000);
        Timber.i("ACTIVATED");
    }

    public void start() {
        isRunning = true;
        Timber.i("STARTED");
    }

    public synchronized void stop() {
        isRunning = false;
        timer.cancel();
        timer = null;
        locationPointer = 0;
        Timber.i("STOPPED");
    }

    private class NewLocationTask extends TimerTask {
        @Override
        public void run() {
            // The store is loaded lazily on the timer thread the first time it has no coordinates.
            if (store.getCoordinates().isEmpty()){
                store.load();
                Timber.i("LOADED: " + store.getCoordinates().size());
            }

            // An index past the end, for example an empty store even after loading, sends nothing
            // and schedules nothing.
            if (store.getCoordinates().size() - 1 < locationPointer){
                return;
            }

            GeoCoordinate gc = store.getCoordinates().get(locationPointer);
            if (locationListener != null) {
                locationListener.onLocationChanged(gc.toLocation());
            }

            // Shares the instance lock with stop, so a timer that stop has cancelled and nulled is
            // never replaced.
            synchronized (RaceEmulator.this) {
                if (!isRunning) {
                    return;
                }
                if (timer == null) {
                    return;
                }
                // Cancelling also ends activate's repeating one-second schedule; a cancelled Timer
                // accepts no tasks, so a new one is built.
                timer.cancel();
                timer = new Timer("location emulator");

                if (store.getCoordinates().size() - 1 > locationPointer){
                    locationPointer++;
                    GeoCoordinate nextGC = store.getCoordinates().get(locationPointer);
                    // The delay is the timestamp difference floored at 10 ms: points at 5000 and
                    // 5400 give 400 ms, while equal or decreasing times give 10.
                    timer.schedule(new NewLocationTask(), Math.max(nextGC.getTimestamp() - gc.getTimestamp(), 10));
                } else {
                    // At the last point the index stays put, so that point is re-sent each second.
                    timer.schedule(new NewLocationTask(), 1000);
                }
            }
        }
    }
}
