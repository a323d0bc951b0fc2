package com.torterex.wsdk.domain.contract;

/**
 * Methods for monitoring the network to figure out if the device is
 * connected to a GoPro camera or not.
 */
public interface ICameraNetworkMonitor {
	/**
	 * Return {@code true} if the currently connected network is a GoPro camera.
	 */
	boolean isCurrentNetworkACamera();

	/**
	 * Return {@code true} if the app should monitor the WiFi strength.
	 */
    boolean shouldMonitorWifiStrength();
}
