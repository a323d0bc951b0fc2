package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.common.SafeStateObservable;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;

/**
 * A class to centralize common functionality for status updaters
 */
public abstract class StatusUpdaterBase implements IStatusUpdater {

    public static final String TAG = StatusUpdaterBase.class.getSimpleName();

    protected final SafeStateObservable<Integer> observable = new SafeStateObservable<>();

    private final Context context;

    private final IDisconnectionMonitor disconnectionMonitor;

    private final GpNetworkType networkType;

    /**
     * Re-broadcasts each disconnect seen by the monitor as a single-network disconnect that
     * carries this updater's network type.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "received disconnect, echoing out single network disconnect event");
            LocalBroadcastManager.getInstance(context).sendBroadcast(createDisconnectIntent());
        }
    };


    public StatusUpdaterBase(Context context, IDisconnectionMonitor disconnectionMonitor, GpNetworkType networkType) {
        this.context = context;
        this.disconnectionMonitor = disconnectionMonitor;
        this.networkType = networkType;
    }

    /**
     * Bind the status updater with the observer.
     * Start monitoring the status when the first client bound.
     *
     * @param statusId the id of the status to observe
     * @param camera    connected admin camera
     */
    @Override
    public void registerStatus(int statusId, GoProCamera camera) {
        // Checking the observer count and registering under one lock keeps two first-time callers
        // from both starting monitoring.
        synchronized (observable) {
            // Counted before registering, so only the call that finds no observers starts
            // monitoring.
            final boolean onlyClient = (observable.getObservers().size() == 0);

            observable.registerObserver(statusId);

            if (onlyClient) {
                startMonitoring(camera);
            }
        }
    }

    /**
     * Unbind the status updater with the observer.
     * Stop monitoring the status when the last client unbound.
     *
     * @param statusId the id of the observed status
     */
    @Override
    public void unregisterStatus(int statusId) {
        synchronized (observable) {
            observable.unregisterObserver(statusId);

            // Monitoring stops when the last observer is removed, and a later register starts it
            // again.
            if (observable.getObservers().size() == 0) {
                stopMonitoring();
            }
        }
    }

    /**
     * A call back when the monitoring starts.
     * @param camera connected admin camera.
     */
    protected abstract void onStartStatus(GoProCamera camera);

    /**
     * A callback when the monitoring stops.
     */
    protected abstract void onStopStatus();

    protected Context getContext() {
        return context;
    }

    private void startMonitoring(GoProCamera camera) {
        // Without an intent filter, neither the receiver nor the monitor is started, but
        // subclasses still get onStartStatus.
        if (disconnectionMonitor.createIntentFilterForResult() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(disconnectReceiver, disconnectionMonitor.createIntentFilterForResult());
            disconnectionMonitor.start();
        }
        onStartStatus(camera);
    }

    private void stopMonitoring() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(disconnectReceiver);
        disconnectionMonitor.stop();
        onStopStatus();
    }

    private Intent createDisconnectIntent() {
        // The extra lets receivers tell which network type dropped.
        Intent intent = new Intent("gopro.intent.action.DISCONNECTED_SINGLE");
        intent.putExtra("network_type", networkType);
        return intent;
    }
}
