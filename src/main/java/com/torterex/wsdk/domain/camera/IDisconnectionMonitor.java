package com.torterex.wsdk.domain.camera;

import android.content.IntentFilter;

/**
 * Listens for disconnects from the Camera Wifi, and potentially notifies clients later
 * We aren't sure if we can reconnect to the camera Wifi at the moment of disconnect, so we don't want to give up
 * yet. Clients will be notified when the listener totally gives up return to Wifi.
 */
public interface IDisconnectionMonitor
{
    /**
     * A do-nothing monitor. Its createIntentFilterForResult returns null, so callers must handle a
     * null filter.
     */
    IDisconnectionMonitor EMPTY = new IDisconnectionMonitor()
    {
        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }

        @Override
        public IntentFilter createIntentFilterForResult()
        {
            return null;
        }
    };

    void start();
    void stop();
    /**
     * Returns the filter for the broadcast sent when the monitor stops trying to reconnect.
     */
    IntentFilter createIntentFilterForResult();
}
