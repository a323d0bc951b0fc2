/*
 * Represents one camera access point and drives a full connection to it: joining its Wi-Fi
 * network, identifying the camera over HTTP, and handling Wi-Fi PIN pairing. connect registers a
 * ConnectionStateReceiver on a private handler thread, asks the system to join the SSID and blocks
 * on a latch. When the supplicant reports COMPLETED on that SSID, the receiver runs
 * performConnection on the handler thread and hands the result back through LatchedResultListener.
 * performConnection uses ConnectionAttempt to wake the camera and choose a GpControl or legacy
 * command sender, and for GpControl cameras it then checks pairing mode and may wait for the app
 * to answer through a PairingHelper. The stateReceiver field and the handshakeStarted flag are
 * read and written under the instance lock, so a timed-out attempt and a late broadcast cannot
 * both go ahead.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.HttpResponse;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.SingleConnectionHttpClient;
import com.torterex.wsdk.domain.camera.WifiDisconnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.wifipair.WifiPairingHelper;
import com.torterex.wsdk.domain.camera.operation.control.GpControlGateway;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * A camera access point found by a Wi-Fi scan that can be connected to
 */
public class ApScanResult implements IConnectable
{
    public static final String TAG = ApScanResult.class.getSimpleName();

    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours. It is computed in int and then
     * widened, and it fits in int. This is how long checkPairingMode waits for the app to answer a
     * pairing prompt.
     */
    private static final long PAIRING_TIMEOUT_MS = 3 * 60 * 60 * 1000;

    private final String ssid;
    private final String macAddress;
    private final boolean connectOnCurrentNetwork;
    private final String ipAddress;
    private final Context context;
    private final CameraWifiManager wifiManager;
    /**
     * Holds no state of its own, so one instance serves every connect call on this access point.
     */
    private final ConnectionAttempt connector;
    private final WifiPairingHelper pairingHelper;
    private final IDisconnectionMonitor disconnectionMonitor;
    private final ICameraNetworkMonitor cameraNetworkMonitor;

    /**
     * The receiver of the current attempt, or null when none is running. A receiver compares
     * itself to this field under the instance lock, so a receiver left over from a cancelled or
     * replaced attempt does nothing.
     */
    private ConnectionStateReceiver stateReceiver;
    /**
     * Set under the instance lock when the receiver starts the camera handshake.
     */
    private boolean handshakeStarted;
    /**
     * Numbers the pairing prompts passed to onWifiPairingNeeded through getAndIncrement: 1 for the
     * first prompt, then 2 and 3 for each further prompt. It is reset to 1 after a successful
     * pairing check. It belongs to the instance, so it keeps counting across connect calls.
     */
    private AtomicInteger pairingCounter = new AtomicInteger(1);

    /**
     * The last supplicant state seen in a SUPPLICANT_STATE_CHANGED broadcast. An authentication
     * error is reported only when the new state differs from this one.
     */
    private SupplicantState supplicantState = SupplicantState.UNINITIALIZED;

    @Override
    public GpNetworkType getNetworkType()
    {
        return GpNetworkType.WIFI;
    }

    /**
     * Builds its own CameraWifiManager, ConnectionAttempt and WifiPairingHelper for each access
     * point, and takes the remaining settings from the builder.
     */
    private ApScanResult(Builder builder)
    {
        context = builder.context;
        ssid = builder.ssid;
        ipAddress = builder.ipAddress;
        connectOnCurrentNetwork = builder.connectOnCurrentNetwork;
        wifiManager = new CameraWifiManager(context);
        connector = new ConnectionAttempt();
        pairingHelper = new WifiPairingHelper(context);
        macAddress = builder.macAddress;

        // Without a custom monitor, disconnection is watched by a WifiDisconnectionListener bound
        // to this SSID.
        disconnectionMonitor = (builder.disconnectionMonitor != null ? builder.disconnectionMonitor : new WifiDisconnectionListener(builder.context, builder.ssid));
        // The default network monitor asks its own CameraWifiManager whether the current network
        // is a camera, and it always asks for Wi-Fi strength to be monitored.
        cameraNetworkMonitor = (builder.cameraNetworkMonitor != null ? builder.cameraNetworkMonitor : new ICameraNetworkMonitor()
        {
            private CameraWifiManager wifiManager = new CameraWifiManager(context);

            @Override
            public boolean isCurrentNetworkACamera()
            {
                return wifiManager.isConnectedToCamera();
            }

            @Override
            public boolean shouldMonitorWifiStrength()
            {
                return true;
            }
        });
    }

    /**
     * Blocks the caller for up to 45 seconds while Wi-Fi joins, then until a started camera handshake ends. The
     * listener gets status 1 while connecting, 4 for a missing password, and 3 or 5 on other
     * failures.
     */
    @Override
    public ConnectionResult connect(IConnectionListener listener) throws InterruptedException
    {
        // Here the Wi-Fi join is skipped and the camera handshake runs directly on the caller's
        // thread. No receiver is registered, so performConnection gets null. TextUtils.equals
        // treats two nulls as equal.
        if (connectOnCurrentNetwork || TextUtils.equals(ssid, wifiManager.getCurrentSsid()))
        {
            Log.d(TAG, "already connected from scan receiver, skipping to on connect");
            listener.onConnectionStatusChanged(IConnectionListener.CONNECTING);
            return performConnection(listener, null);
        }

        wifiManager.setWifiEnabled(true);

        // Broadcasts are delivered on this thread, so performConnection's blocking HTTP and
        // pairing calls run there and not on the main thread or on the caller, which is blocked on
        // the latch.
        final HandlerThread handlerThread = new HandlerThread("gp_connector");
        handlerThread.start();

        try
        {
            // Drops any receiver from an earlier attempt before the field is replaced.
            // handshakeStarted is cleared under the lock so that a flag left from that attempt
            // does not keep this one waiting.
            unregisterReceiver(stateReceiver);
            synchronized (this)
            {
                handshakeStarted = false;
            }
            // Released once, through LatchedResultListener: either when the receiver finishes the
            // handshake or when it sees an authentication error.
            CountDownLatch latch = new CountDownLatch(1);
            LatchedResultListener resultListener = new LatchedResultListener(latch);
            stateReceiver = new ConnectionStateReceiver(listener, resultListener);

            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            // Registered before connectToNetwork is called, so the COMPLETED broadcast that the
            // join request triggers reaches the receiver.
            context.registerReceiver(stateReceiver, intentFilter, null, new Handler(handlerThread.getLooper()));

            // Status 3 means the join request itself was refused. It becomes 5 when the request
            // went through but no handshake started within 45 seconds.
            int failureStatus = IConnectionListener.DISCONNECTED;
            if (wifiManager.connectToNetwork(ssid))
            {
                listener.onConnectionStatusChanged(IConnectionListener.CONNECTING);
                // A true result means the receiver has already stored a result: a finished
                // handshake or an authentication error.
                boolean wentThrough = latch.await(45, TimeUnit.SECONDS);
                if (!wentThrough)
                {
                    boolean started;
                    // Under the same lock the receiver uses to set handshakeStarted. If no
                    // handshake has started, cancelConnection nulls stateReceiver here, so a
                    // COMPLETED broadcast that arrives later finds stateReceiver != this and
                    // returns. Each attempt therefore either has a running handshake or will never
                    // start one.
                    synchronized (this)
                    {
                        started = handshakeStarted;
                        if (!started)
                        {
                            cancelConnection();
                        }
                    }
                    if (started)
                    {
                        // No timeout here, because once the handshake has begun the wait lasts as
                        // long as performConnection, which can include up to three hours of
                        // waiting for a pairing answer.
                        latch.await();
                        wentThrough = true;
                    }
                }
                if (wentThrough)
                {
                    return resultListener.getResult();
                }
                // Reached only when the join request was accepted but no handshake started within
                // 45 seconds.
                failureStatus = IConnectionListener.TIMEOUT;
            }
            else
            {
                // The join was refused. If no saved network exists for this SSID, the cause is
                // reported as a missing password. Otherwise the status stays DISCONNECTED.
                if (!wifiManager.doesNetworkExist(ssid))
                {
                    listener.onConnectionStatusChanged(IConnectionListener.AUTH_ERROR);
                    return new ConnectionResult(false, IConnectionListener.AUTH_ERROR, "Missing password for WiFi network: " + ssid + ", set with GpConnector#setWifiPassword");
                }
            }

            Log.d(TAG, "failed to request connection to: " + ssid);
            listener.onConnectionStatusChanged(failureStatus);
            return ConnectionResult.EMPTY;

        }
        finally
        {
            // Runs on every exit path. It unregisters the receiver and clears the field, and it
            // stops the handler thread's looper.
            cancelConnection();
            handlerThread.quit();
        }
    }

    @Override
    public void cancelConnection()
    {
        // Clears the field as well as unregistering, which is what makes a receiver still running
        // see itself as stale.
        unregisterReceiver(stateReceiver);
        this.stateReceiver = null;
    }

    @Override
    public String toString()
    {
        // For example, "cam1 - aa:bb:cc:dd:ee:ff", using the empty-string builder defaults when a
        // value was never set.
        return ssid + " - " + macAddress;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    private class ConnectionStateReceiver extends BroadcastReceiver
    {

        final ConnectionCallback callback;
        final IConnectionListener listener;

        public ConnectionStateReceiver(IConnectionListener listener, ConnectionCallback callback)
        {
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a COMPLETED state starts the handshake, and only when CameraWifiManager's
            // current SSID equals the target. A completed join to some other network is ignored.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {
                WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if (info == null)
                {
                    return;
                }

                Log.v(TAG, "supplicate state: " + info.getSupplicantState() + ", ssid: " + info.getSSID());

                if (info.getSupplicantState() == SupplicantState.COMPLETED)
                {
                    Log.d(TAG, "connected to: " + wifiManager.getCurrentSsid() + ", " + info.getSSID());
                    String currentSSID = wifiManager.getCurrentSsid();
                    if (TextUtils.equals(ssid, currentSSID))
                    {
                        synchronized (ApScanResult.this)
                        {
                            // Only the current attempt's receiver may start the handshake. Setting
                            // handshakeStarted tells connect not to cancel on its 45-second
                            // timeout.
                            if (stateReceiver != this)
                            {
                                return;
                            }
                            handshakeStarted = true;
                        }
                        // performConnection unregisters this receiver first, so later COMPLETED
                        // broadcasts cannot start a second handshake. The result then releases
                        // connect's latch.
                        ConnectionResult connectionResult = performConnection(listener, this);
                        callback.onResult(connectionResult);
                    }
                }
            }
            else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction()))
            {  // handle error state...
                // The error code is -1 when the broadcast carries no error extra, so only an
                // explicit authentication error matches below.
                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                final SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                Log.v(TAG, "new supplicate state: " + newState);

                // A repeated broadcast with an unchanged state is ignored, so one bad password
                // produces a single AUTH_ERROR report and latch release.
                if (supplicantState != newState && errorCode == WifiManager.ERROR_AUTHENTICATING)
                {
                    Log.d(TAG, "new supplicate state: received auth error broadcast");
                    listener.onConnectionStatusChanged(IConnectionListener.AUTH_ERROR);
                    callback.onResult(new ConnectionResult(false, IConnectionListener.AUTH_ERROR, "Received an Auth error trying to connect with the saved password for " + ssid + ", provide the correct password with GpCameraConnector#setWifiPassword"));
                }
                else if (supplicantState == newState)
                {
                    Log.v(TAG, "don't check error, state hasn't really changed");
                }

                // Updated on every supplicant broadcast, whether or not an error was reported.
                supplicantState = newState;
            }
        }

    }

    /**
     * A builder instance for the wrapper class to the android ScanResult
     */
    public static class Builder
    {
        private IDisconnectionMonitor disconnectionMonitor;
        private ICameraNetworkMonitor cameraNetworkMonitor;
        /**
         * Defaults to the camera address from the shared configuration. setIpAddress replaces it
         * only with a non-null value.
         */
        private String ipAddress = com.torterex.wsdk.internal.GpConfiguration.getInstance().getCameraIpAddress();
        private String ssid = "";
        private String macAddress = "";
        private final Context context;
        /**
         * When true, connect skips the Wi-Fi join and talks to the camera over whatever network is
         * current.
         */
        private boolean connectOnCurrentNetwork = false;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Provide the ip address to the camera if it differs from the default.
         */
        public Builder setIpAddress(String ipAddress)
        {
            // A null value keeps the configured default address instead of clearing it.
            if (ipAddress != null)
            {
                this.ipAddress = ipAddress;
            }
            return this;
        }

        /**
         * Provide the ssid of the camera network
         *
         * @param ssid the network ssid
         * @return the builder
         */
        public Builder setSsid(String ssid)
        {
            this.ssid = ssid;
            return this;
        }

        /**
         * Provide a custom monitor if the camera disconnection process is different on Wifi
         *
         * @param disconnectionMonitor the monitor instance
         * @return the builder
         */
        public Builder setDisconnectionMonitor(IDisconnectionMonitor disconnectionMonitor)
        {
            this.disconnectionMonitor = disconnectionMonitor;
            return this;
        }

        /**
         * Provide a custom mechanism to determine Wifi strength and if the current network is a camera network
         *
         * @param cameraNetworkDetector the detector for the current network
         * @return the builder
         */
        public Builder setCameraNetworkDetector(ICameraNetworkMonitor cameraNetworkDetector)
        {
            this.cameraNetworkMonitor = cameraNetworkDetector;
            return this;
        }

        /**
         * Provide the Mac address of the camera network
         *
         * @return the builder
         */
        public Builder setMacAddress(String macAddress)
        {
            this.macAddress = macAddress;
            return this;
        }

        /**
         * Will not attempt to connect to the {@link #ssid} supplied but will just work on the connectivity on the wifi network.
         */
        public Builder setConnectOnCurrentNetwork(boolean connectOnCurrentNetwork)
        {
            this.connectOnCurrentNetwork = connectOnCurrentNetwork;
            return this;
        }

        /**
         * Create the instance.
         *
         * @return An ApScanResult to pass along to GpConnector
         */
        public ApScanResult build()
        {
            return new ApScanResult(this);
        }
    }

    /**
     * Thrown when the camera gives no bacpac/cv info after every retry. performConnection turns it
     * into a failed result with status UNKNOWN.
     */
    public static class CameraUnresponsiveException extends Exception
    {
        public CameraUnresponsiveException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Identifies which protocol the camera speaks and builds the matching command sender and
     * status updater.
     */
    static class ConnectionAttempt
    {
        /**
         * With four attempts and a one-second pause after each empty reply, a camera that keeps
         * answering with null fails after about four seconds of sleeping plus the request times.
         */
        private static final int MAX_RETRIES = 4;
        private static final int RETRY_DELAY_MS = 1000;

        public ConnectionResult connectToCamera(Context context, IDisconnectionMonitor disconnectionMonitor, ICameraNetworkMonitor cameraNetworkMonitor, String ip, String macAddress) throws CameraUnresponsiveException
        {
            // Built first because it sends the wake-up power command and becomes the result's
            // sender if the camera proves to be GpControl.
            GpControlHttpCommandSender gpControlHttpCommandSender = new GpControlHttpCommandSender(context, ip, macAddress, SingleConnectionHttpClient.Instance);

            Log.d(TAG, "sending power on WOL");
            final GpControlGateway gpControl = new GpControlGateway(gpControlHttpCommandSender);
            gpControl.sendPower(true);

            // Legacy requests go to port 80 at the same IP. They are used both to read bacpac/cv
            // and as the sender for legacy cameras.
            LegacyCameraCommandSender backPackRequest = new LegacyCameraCommandSender(context, ip, 80, SingleConnectionHttpClient.Instance);
            boolean hasBackpack = false;
            CameraStatus backPackDeviceInfo = null;
            try
            {
                // A timeout resends the power command before the next attempt. On the fourth
                // attempt (i = 3, i + 1 = 4) the timeout is rethrown to the outer catch, which
                // returns an empty result instead of an exception.
                for (int i = 0; i < MAX_RETRIES; i++)
                {
                    try
                    {
                        backPackDeviceInfo = backPackRequest.getBackPackInfo();
                        if (backPackDeviceInfo == null)
                        {
                            Log.d(TAG, "bacpac/cv null");
                            Thread.sleep(RETRY_DELAY_MS);
                            continue;
                        }

                        Log.d(TAG, "model number bacpac/cv: " + backPackDeviceInfo.getIndex());
                        hasBackpack = true;
                        break;
                    }
                    catch (SocketTimeoutException | ConnectTimeoutException e)
                    {
                        Log.d(TAG, "bacpac/cv timeout, retry power wol");
                        gpControl.sendPower(true);

                        if (i + 1 >= MAX_RETRIES)
                        {
                            throw e;
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag. Breaking out leaves hasBackpack false, so
                        // an interrupted probe ends in CameraUnresponsiveException.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            catch (SocketTimeoutException | ConnectTimeoutException e)
            {
                Log.d(TAG, "connected to Unknown: bacpac cv response: " + e.toString());
                return ConnectionResult.EMPTY;
            }

            if (!hasBackpack)
            {
                Log.d(TAG, "connected to Unknown: bacpac cv was null");
                throw new CameraUnresponsiveException("Camera unresponsive, couldn\u00a1't determine camera model: bacpac/cv was null");
            }
            else if (backPackDeviceInfo.getIndex() >= 10)
            {
                Log.d(TAG, "connected to GpControl");
                return connectToGpControl(context, disconnectionMonitor, cameraNetworkMonitor, gpControlHttpCommandSender, ip);
            }
            else if ((backPackDeviceInfo.getIndex() == 0))
            {
                try
                {
                    final HttpResponse httpResponse = gpControlHttpCommandSender.fetchSettings();
                    Log.d(TAG, "gpControl response: " + httpResponse.getResponseCode());
                    if (httpResponse.getResponseCode() == 200)
                    {
                        return connectToGpControl(context, disconnectionMonitor, cameraNetworkMonitor, gpControlHttpCommandSender, ip);
                    }
                }
                catch (IOException ignored)
                {

                }
            }

            Log.d(TAG, "connected to Legacy, model: " + backPackDeviceInfo.getIndex());
            // A legacy result pairs the legacy sender with a status updater that polls through
            // that same sender.
            return new ConnectionResult(backPackRequest, new LegacyHttpStatusUpdater(context, disconnectionMonitor, backPackRequest));
        }

        private ConnectionResult connectToGpControl(Context context, IDisconnectionMonitor disconnectionMonitor, ICameraNetworkMonitor cameraNetworkMonitor, GpControlHttpCommandSender commandSender, String ip)
        {
            // A GpControl result polls status over HTTP at the camera IP and uses the network
            // monitor, unlike the legacy updater.
            return new ConnectionResult(commandSender, new GpControlHttpStatusUpdater(context, disconnectionMonitor, cameraNetworkMonitor, ip, SingleConnectionHttpClient.Instance));

        }
    }

    /**
     * Handed to the app through onWifiPairingNeeded. The app answers on the main thread with
     * either enterPairingCode or cancelPair, and both release the latch that checkPairingMode
     * waits on.
     */
    static class PairingHelper implements IWifiPairingHelper
    {
        public static final int REASON_NONE = 0;
        public static final int REASON_PIN_INCORRECT = 1;
        public static final int REASON_SECURE_FAILED = 2;
        public static final int REASON_TIMEOUT = 3;

        /**
         * Marker for the REASON_ constants. With source retention it is not kept in class files.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface PairingError
        {}

        private final WifiPairingHelper wifiPairingHelper;
        private final String ipAddress;
        private final String macAddress;
        /**
         * Volatile because these fields are written on the main thread and read by the handler
         * thread waiting in checkPairingMode.
         */
        private volatile boolean cancelled;
        private volatile boolean pairSuccess;
        private final CountDownLatch latch;
        /**
         * Stays REASON_NONE (0) after a cancel or after a failure code not mapped below, which
         * performConnection reports as UNKNOWN.
         */
        private volatile @PairingError int failureReason;

        public PairingHelper(WifiPairingHelper wifiPairingHelper, String ipAddress, String macAddress, CountDownLatch latch)
        {
            this.wifiPairingHelper = wifiPairingHelper;
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
            this.latch = latch;
        }

        @MainThread
        @Override
        public void enterPairingCode(final String pairingCode)
        {
            Log.d(TAG, "start pairing with code: " + pairingCode);
            new AsyncTask<Void, Void, WifiPairingHelper.WifiPairingResult>()
            {
                protected WifiPairingHelper.WifiPairingResult doInBackground(Void... params)
                {
                    Log.d(TAG, "send pairing code: " + pairingCode + ", thread: " + Thread.currentThread().getName());
                    // Runs on the thread pool because pairing is a network call and this method is
                    // entered on the main thread.
                    return wifiPairingHelper.pair(String.valueOf(pairingCode), macAddress, ipAddress);
                }

                @Override
                protected void onPostExecute(WifiPairingHelper.WifiPairingResult wifiPairingResult)
                {
                    Log.d(TAG, "post execute: " + Thread.currentThread().getName());
                    // Fields are set before countDown, so the waiting thread reads the final
                    // values once await returns.
                    pairSuccess = wifiPairingResult.success;
                    // Failure codes not listed leave failureReason unchanged.
                    switch (wifiPairingResult.failureCode)
                    {
                        case WifiPairingHelper.COULD_NOT_ESTABLISH_SECURE_CONNECTION:
                            failureReason = REASON_SECURE_FAILED;
                            break;
                        case WifiPairingHelper.SOCKET_TIMEOUT:
                            failureReason = REASON_TIMEOUT;
                            break;
                    }

                    // Checked after the switch, so an invalid PIN takes priority over any mapped
                    // failure code.
                    if (wifiPairingResult.isPinInvalid())
                    {
                        failureReason = REASON_PIN_INCORRECT;
                    }

                    Log.i(TAG, "pairing result success: " + pairSuccess + ", reason: " + failureReason);
                    latch.countDown();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @MainThread
        @Override
        public void cancelPair()
        {
            // pairSuccess stays false and the reason stays REASON_NONE, so a cancel ends as a
            // failed result with status UNKNOWN.
            cancelled = true;
            latch.countDown();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPairSuccessful()
        {
            return pairSuccess;
        }

        public int getFailureReason()
        {
            return failureReason;
        }
    }

    /**
     * A callback that receives the outcome of a Wi-Fi connection attempt
     */
    interface ConnectionCallback
    {
        /**
         * The connection attempt produced a result
         */
        void onResult(ConnectionResult result);

        /**
         * The connection attempt has been cancelled
         */
        void onCancel();
    }

    /**
     * Stores the connection result and releases a latch so a waiting thread can read it.
     */
    static class LatchedResultListener implements ConnectionCallback
    {
        /**
         * Starts as EMPTY. The receiver thread writes it before countDown, and CountDownLatch
         * makes that write visible to the thread returning from await.
         */
        private ConnectionResult result = ConnectionResult.EMPTY;
        private final CountDownLatch latch;

        public LatchedResultListener(CountDownLatch latch)
        {
            this.latch = latch;
        }

        @Override
        public void onResult(ConnectionResult newResult)
        {
            this.result = newResult;
            latch.countDown();
        }

        @Override
        public void onCancel()
        {
            this.result = ConnectionResult.EMPTY;
            latch.countDown();
        }

        public ConnectionResult getResult()
        {
            return result;
        }
    }

    private void unregisterReceiver(BroadcastReceiver receiver)
    {
        // Tolerates null, so it can be called before any attempt has registered a receiver.
        if (receiver != null)
        {
            Log.d(TAG, "APScanResult#onCancel - unregister receiver");
            GPCommon.safeUnregisterReceiver(context, receiver);
        }
    }

    /****************** connect to the camera once wifi is established  *******************/

    private ConnectionResult performConnection(IConnectionListener connectionListener, BroadcastReceiver receiver)
    {
        // Unregisters the broadcast receiver before the long-running handshake, when called from
        // one. From the direct path in connect it gets null.
        if (receiver != null)
        {
            GPCommon.safeUnregisterReceiver(context, receiver);
        }

        ConnectionResult result;

        try
        {
            result = connector.connectToCamera(context, disconnectionMonitor, cameraNetworkMonitor, ipAddress, macAddress);
        }
        catch (CameraUnresponsiveException e)
        {
            // Status UNKNOWN, with the exception message carried in the result.
            return new ConnectionResult(false, IConnectionListener.UNKNOWN, e.getMessage());
        }

        // Legacy cameras get one more power-on command through the legacy sender and skip pairing.
        // No CONNECTED status is sent on this path.
        if (result.getCommandSender() instanceof LegacyCameraCommandSender)
        {
            new GpControlGateway(result.getCommandSender()).sendPower(true);
        }
        else
        {
            try
            {
                Log.d(TAG, "connected to gpControl camera, checking for pairing mode...");
                PairingOutcome pairingOutcome = checkPairingMode(connectionListener);

                // Success keeps the GpControl result. Failures replace it: 7 for a wrong PIN, 6
                // for a failed secure connection or a timeout, 0 otherwise.
                if (!pairingOutcome.success)
                {
                    switch (pairingOutcome.reason)
                    {
                        case PairingHelper.REASON_PIN_INCORRECT:
                            result = new ConnectionResult(false, IConnectionListener.WIFI_PAIRING_WRONG_PIN, "The PIN entered was incorrect");
                            break;
                        case PairingHelper.REASON_SECURE_FAILED:
                            result = new ConnectionResult(false, IConnectionListener.WIFI_PAIRING_ERROR, "Unable to establish a secure connection to camera");
                            break;
                        case PairingHelper.REASON_TIMEOUT:
                            result = new ConnectionResult(false, IConnectionListener.WIFI_PAIRING_ERROR, "Timeout while trying to establish secure connection");
                            break;
                        default:
                            result = new ConnectionResult(false, IConnectionListener.UNKNOWN, "");
                            break;
                    }
                }
                else
                {
                    // The success path covers both a camera not in pairing mode and a completed
                    // PIN pairing.
                    pairingCounter.set(1);
                    connectionListener.onConnectionStatusChanged(IConnectionListener.CONNECTED);
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and reports the interrupted wait as TIMEOUT.
                Thread.currentThread().interrupt();
                result = new ConnectionResult(false, IConnectionListener.TIMEOUT,
                        "Timeout while checking if camera is in pairing mode: " + e.getMessage());
            }
            catch (NoResponseFromClientException e)
            {
                // The app left the pairing prompt unanswered for the full three hours.
                result = new ConnectionResult(false, IConnectionListener.TIMEOUT,
                        e.getMessage());
            }
        }

        return result;
    }

    /**
     * @throws InterruptedException thread interruption while waiting for pairing response
     * @throws NoResponseFromClientException   the client did not respond to the pairing procedure
     */
    private PairingOutcome checkPairingMode(IConnectionListener listener) throws InterruptedException, NoResponseFromClientException
    {
        PairingOutcome pairingOutcome;
        // Sends the code "0" as a probe, and the reply tells whether the camera is waiting for
        // pairing.
        WifiPairingHelper.WifiPairingResult wifiPairingResult = pairingHelper.pair("0", macAddress, ipAddress);

        Log.d(TAG, "got pair result: " + wifiPairingResult.message + ", http status code: " + wifiPairingResult.httpStatus);
        if (wifiPairingResult.isInPairingMode())
        {
            Log.d(TAG, "camera in pairing mode, wait for pair");
            CountDownLatch pairingLatch = new CountDownLatch(1);
            PairingHelper wifiPairingHelper = new PairingHelper(pairingHelper, ipAddress, macAddress, pairingLatch);

            // The listener gets the attempt number, 1 on the first prompt and higher after failed
            // ones, together with the helper it must answer through.
            listener.onWifiPairingNeeded(wifiPairingHelper, pairingCounter.getAndIncrement());
            // Waits for enterPairingCode's result or for cancelPair. Either one releases the
            // latch, so a true return can mean success, failure or cancellation.
            boolean responded = pairingLatch.await(PAIRING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!responded)
            {
                Log.d(TAG, "pairing: no response from client");
                throw new NoResponseFromClientException();
            }

            pairingOutcome = new PairingOutcome(wifiPairingHelper.isPairSuccessful(), wifiPairingHelper.getFailureReason());
        }
        else
        {
            Log.d(TAG, "not in pairing mode");
            // A camera not in pairing mode counts as success, so the caller keeps the GpControl
            // result.
            pairingOutcome = new PairingOutcome(true, PairingHelper.REASON_NONE);
        }
        return pairingOutcome;
    }

    static class NoResponseFromClientException extends Exception
    {
        public NoResponseFromClientException()
        {
            // The message shows the timeout in milliseconds, for example "within 10800000 millis".
            super("Client must provide response within " + PAIRING_TIMEOUT_MS + " millis. Check IConnectionListener#onWifiPairingNeeded");
        }
    }

    static class PairingOutcome
    {
        final boolean success;
        /**
         * A reason that means something only when success is false. It is REASON_NONE when the
         * camera was not in pairing mode.
         */
        final @PairingHelper.PairingError int reason;

        public PairingOutcome(boolean success, int reason)
        {
            this.success = success;
            this.reason = reason;
        }
    }
}
