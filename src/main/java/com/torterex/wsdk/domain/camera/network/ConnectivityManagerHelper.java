package com.torterex.wsdk.domain.camera.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.torterex.common.Log;
import com.torterex.common.VersionUtil;

/**
 * This class is intended to be a wrapper around ConnectivityManager and perform any API 21+
 * operations that are useful to our library. This includes things like binding a process (us) to
 * a given network when connecting to a GoPro camera and requesting the WiFi interface. This class
 * should also perform version checks to ensure it does not affect devices below API 21.
 */
public class ConnectivityManagerHelper {

    private static final String LOG_TAG = ConnectivityManagerHelper.class.getSimpleName();

    private final ConnectivityManager connectivityManager;
    private boolean wifiRequested = false;

    private static volatile ConnectivityManagerHelper instance;

    /**
     * Creates a CMH object. This constructor is private as part of the singleton approach.
     */
    private ConnectivityManagerHelper(Context context) {
        this.connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns an instance of this class. If it has not been previously instantiated, it will do so.
     *
     * @param context A non-null Application Context is recommended.
     * @return Singleton instance.
     */
    public static ConnectivityManagerHelper getInstance(Context context) {
        // Double check synchronized singleton
        ConnectivityManagerHelper result = instance;
        // Double-checked locking; instance is volatile so other threads see a fully built object.
        // Only the first caller's context is used; later contexts are ignored.
        if (result == null) {
            synchronized (ConnectivityManagerHelper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ConnectivityManagerHelper(context);
                }
            }
        }
        return result;
    }

    /**
     * Null below Lollipop. It is only used inside the Lollipop checks. The callback reads
     * connectivityManager when invoked, not at creation.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = createNetworkCallback();

    /**
     * Requests a Wi-Fi interface. Use {@link #releaseWifiNetwork()} to remove the request.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            Log.d(LOG_TAG, "requestWifiNetwork()");

            // Dropping the INTERNET capability lets a camera access point without internet satisfy
            // the request.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            // Any earlier request on this same callback is unregistered first, so only one request
            // is live at a time.
            if (wifiRequested) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            // Set before requestNetwork so releaseWifiNetwork will unregister this request.
            wifiRequested = true;

            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * Clears a request of Wi-Fi interface, if any.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void releaseWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            Log.d(LOG_TAG, "releaseWifiNetwork()");
            if (wifiRequested) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                wifiRequested = false;
            }
            // The process binding is always cleared, even if no request was outstanding. Passing
            // null restores default routing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return VersionUtil.hasLollipop() ?
                new ConnectivityManager.NetworkCallback() {
                    /**
                     * Binds our client to the chosen network once it has been discovered.
                     *
                     * @param network the Network that is now available for outgoing traffic.
                     */
                    public void onAvailable(Network network) {
                        Log.d(LOG_TAG, "onAvailable() cmh");
                        // Once bound, all of this process's sockets go over this Wi-Fi network.
                        // bindProcessToNetwork is used on M and later, setProcessDefaultNetwork
                        // before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }

                    /**
                     * Invoked when the Network no longer provides connectivity.
                     *
                     * @param network the Network that went down.
                     */
                    public void onLost(Network network) {
                        Log.d(LOG_TAG, "onLost()");
                        // Clears the process default so traffic returns to default routing.
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                }
                : null;
    }

}
