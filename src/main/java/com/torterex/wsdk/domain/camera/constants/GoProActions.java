/*
 * Collects action name strings for disconnect, battery and Wi-Fi state events, mostly in okay and
 * low pairs. It also holds one plain key name, network_type, for extra data.
 */
package com.torterex.wsdk.domain.camera.constants;

public class GoProActions
{

    /**
     * The two disconnect actions are distinct strings, so matching on one never matches the other.
     */
    public static final String ACTION_DISCONNECTED = "gopro.intent.action.DISCONNECTED_ALL";

    public static final String ACTION_DISCONNECTED_SINGLE_NETWORK = "gopro.intent.action.DISCONNECTED_SINGLE";

    public static final String ACTION_BATTERY_OKAY = "gopro.intent.action.BATTERY_OKAY";

    public static final String ACTION_BATTERY_LOW = "gopro.intent.action.BATTERY_LOW";

    public static final String ACTION_SECONDARY_BATTERY_OKAY = "gopro.intent.action.SECONDARY_BATTERY_OKAY";

    public static final String ACTION_SECONDARY_BATTERY_LOW = "gopro.intent.action.SECONDARY_BATTERY_LOW";

    public static final String ACTION_WIFI_OKAY = "gopro.intent.action.WIFI_OKAY";

    public static final String ACTION_WIFI_LOW = "gopro.intent.action.WIFI_LOW";

    public static final String EXTRA_NETWORK_TYPE = "network_type";
}
