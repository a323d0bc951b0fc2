/*
 * Callback for connection progress, whose status codes are limited to the constants below, plus a
 * hook for when Wi-Fi pairing needs a helper from the caller.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

import android.support.annotation.IntDef;
import android.support.annotation.UiThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface definition for a standard network connection listener.
 */
public interface IConnectionListener {

    /**
     * Source-retained IntDef, so lint checks that only these constants are passed as a status;
     * nothing is enforced at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            UNKNOWN,
            CONNECTING,
            CONNECTED,
            DISCONNECTED,
            AUTH_ERROR,
            TIMEOUT,
            WIFI_PAIRING_ERROR,
            WIFI_PAIRING_WRONG_PIN
    })
    @interface Status {}

    int UNKNOWN = 0;
    int CONNECTING = 1;
    int CONNECTED = 2;
    int DISCONNECTED = 3;
    int AUTH_ERROR = 4;
    int TIMEOUT = 5;

    int WIFI_PAIRING_ERROR = 6;
    int WIFI_PAIRING_WRONG_PIN = 7;

    /**
     * The annotation is a lint hint for implementers and does not move the call to the UI thread.
     */
    @UiThread
    void onConnectionStatusChanged(@Status int status);

    void onWifiPairingNeeded(IWifiPairingHelper pairingHelper, int status);
}
