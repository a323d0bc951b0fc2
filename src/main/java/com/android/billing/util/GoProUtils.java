package com.android.billing.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * This class provides utility methods to interact with the GoPro device
 */
public class GoProUtils {

    /**
     * Common IP Mask to GoPro WiFi Network
     */
    private static final String GOPRO_IP_MASK = "10.5.5";

    /**
     * Returns true if device is connected to a GoPro WiFi Network
     *
     * @param ctx Application Context
     * @return true or false
     */
    public static boolean isConnectedToGoProWiFiNetwork(Context ctx) {
        // The address is read from the current WiFi connection, and a matching prefix is taken as
        // being on the GoPro network.
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        String ipString = Formatter.formatIpAddress(ip);
        return (ipString.startsWith(GOPRO_IP_MASK));
    }
}
