/*
 * Sends status registration out to one updater per network type and uses local broadcasts to track
 * which networks are still connected. Registration, unregistration and support queries go to every
 * updater in the fixed map. A receiver registered in the constructor removes a network type from
 * the active set on each single-network disconnect broadcast, and sends an all-disconnected
 * broadcast when the set becomes empty. finish unregisters that receiver.
 */
package com.torterex.wsdk.domain.camera.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusUpdaterManager implements IStatusUpdater {
	public static final int STANDARD = 1;
	public static final int SENSOR_PAIR_STATE = 2;

	@Retention(RetentionPolicy.SOURCE)
	public @interface CameraStatusIds {
	}

	private final Map<GpNetworkType, IStatusUpdater> updaters;
	private final ConcurrentHashMap<GpNetworkType, IStatusUpdater> activeUpdaters;
	private final LocalBroadcastManager broadcastManager;

	public StatusUpdaterManager(Context context, Map<GpNetworkType, IStatusUpdater> updaters) {
		// The wrapper makes the map read-only through this field, and the concurrent copy starts
		// with every entry, so each network counts as connected at construction.
		this.updaters = Collections.unmodifiableMap(updaters);
		this.activeUpdaters = new ConcurrentHashMap<GpNetworkType, IStatusUpdater>(this.updaters);
		broadcastManager = LocalBroadcastManager.getInstance(context);
		// Field initializers run before the constructor body, so disconnectReceiver is already
		// assigned when it is registered here.
		broadcastManager.registerReceiver(disconnectReceiver,
				new IntentFilter("gopro.intent.action.DISCONNECTED_SINGLE"));
	}

	// Drops the disconnected network's updater and announces when none are left
	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			GpNetworkType networkType = (GpNetworkType) intent
					.getSerializableExtra("network_type");
			synchronized (activeUpdaters) {
				activeUpdaters.remove(networkType);
				// The emptiness check follows every removal, so each disconnect that leaves the
				// set empty sends the all-disconnected broadcast again, including a repeat
				// disconnect of a network already removed.
				if (activeUpdaters.isEmpty()) {
					broadcastManager.sendBroadcast(new Intent("gopro.intent.action.DISCONNECTED_ALL"));
				}
			}
		}
	};

	@Override
	public void registerStatus(int statusId, GoProCamera camera) {
		// Iterates the full map, not the active set, and only updaters that report support for the
		// id receive the registration.
		for (IStatusUpdater updater : updaters.values()) {
			if (updater.supportsStatus(statusId)) {
				updater.registerStatus(statusId, camera);
			}
		}
	}

	@Override
	public void unregisterStatus(int statusId) {
		for (IStatusUpdater updater : updaters.values()) {
			// Every updater gets the unregistration, whether or not it supports the id.
			updater.unregisterStatus(statusId);
		}
	}

	@Override
	public boolean supportsStatus(int statusId) {
		for (IStatusUpdater updater : updaters.values()) {
			// Returns true as soon as any one updater supports the id.
			if (updater.supportsStatus(statusId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void finish() {
		// Only the receiver is released; finish is not called on the per-network updaters here.
		broadcastManager.unregisterReceiver(disconnectReceiver);
	}

}
