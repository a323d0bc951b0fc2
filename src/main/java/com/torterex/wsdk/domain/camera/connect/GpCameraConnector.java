/*
 * Connects to a camera through each connectable in a request, in order, stopping at the first
 * failure. Listener callbacks are reposted to the main thread. The camera definition is fetched
 * once, through the first successful connection that yields one. The per-network command senders
 * and status updaters are then combined into a GoProCamera, which is registered in
 * CameraCollection and returned inside the response.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;
import com.torterex.wsdk.domain.camera.network.wifi.ApScanResult;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.sender.CommandSenderManager;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.status.IStatusUpdater;
import com.torterex.wsdk.domain.camera.status.StatusUpdaterManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

public class GpCameraConnector
{
    public static final String TAG = GpCameraConnector.class.getSimpleName();
    private final Context context;
    private final ILabelLookup labelLookup;
    private final CameraWifiManager wifiManager;

    /**
     * Uses the empty label lookup when the caller supplies none.
     */
    public GpCameraConnector(final Context context)
    {
        this(context, ILabelLookup.EMPTY);
    }

    public GpCameraConnector(final Context context, @Nullable final ILabelLookup labelLookup)
    {
        // Keeps the application context, so the connector and its WiFi manager do not hold on to
        // the caller's own context.
        this.context = context.getApplicationContext();
        this.wifiManager = new CameraWifiManager(this.context);
        // A null lookup is replaced with EMPTY, so the label lookup passed on from connect is
        // never null.
        this.labelLookup = labelLookup != null ? labelLookup : ILabelLookup.EMPTY;
    }

    @NonNull
    @WorkerThread
    public GpConnectionResponse connectOnCurrentWiFiNetwork(@NonNull IConnectionListener listener)
        throws InterruptedException
    {
        // The current MAC address and SSID are read at call time from a fresh manager, not from
        // the field.
        final CameraWifiManager wifiManager = new CameraWifiManager(context);
        return connectOnCurrentWifiNetwork(new GpWifiNetworkConfiguration.Builder()
                                               .setMacAddress(wifiManager.getCurrentMacAddress())
                                               .setSsid(wifiManager.getCurrentSsid())
                                               .build(),
                                           listener);
    }

    @NonNull
    @WorkerThread
    public GpConnectionResponse connectOnCurrentWifiNetwork(@NonNull GpWifiNetworkConfiguration networkConfiguration,
                                                            @NonNull IConnectionListener listener)
        throws InterruptedException
    {
        // Builds a single scan result, flagged to connect on the current network, from the
        // configuration's address, SSID and monitors.
        final ApScanResult result = new ApScanResult.Builder(context)
            .setIpAddress(networkConfiguration.getIpAddress())
            .setMacAddress(networkConfiguration.getMacAddress())
            .setSsid(networkConfiguration.getSsid())
            .setDisconnectionMonitor(networkConfiguration.getDisconnectionMonitor())
            .setCameraNetworkDetector(networkConfiguration.getCameraNetworkDetector())
            .setConnectOnCurrentNetwork(true)
            .build();

        // The request covers exactly one network type and one connectable.
        final GpConnectionRequest connectionRequest = new GpConnectionRequest(
            EnumSet.of(result.getNetworkType()),
            Arrays.asList((IConnectable) result)
        );
        return connect(connectionRequest, listener);
    }

    @WorkerThread
    @NonNull
    public GpConnectionResponse connect(GpConnectionRequest request, @NonNull final IConnectionListener listener)
        throws InterruptedException
    {
        // Wraps the caller's listener so progress and pairing callbacks are posted to the main
        // looper. They may therefore arrive after this method has already returned.
        IConnectionListener mainThreadListener = new MainThreadConnectionListener(new Handler(Looper.getMainLooper()),
                                                                                  listener);

        GoProCamera camera = null;
        CameraDefinition cameraDef = null;
        ICameraCommandSender sender;

        Map<GpNetworkType, ICameraCommandSender> commandSenders = new ArrayMap<>();
        Map<GpNetworkType, IStatusUpdater> statusUpdaters = new ArrayMap<>();

        // attempt to connect to BLE, WiFi, and all protocols of WiFi
        for (IConnectable connectable : request.getConnectables())
        {
            Log.d(TAG, "connecting to: " + connectable.toString());
            GpNetworkType networkType = connectable.getNetworkType();
            ConnectionResult connectionResult = connectable.connect(mainThreadListener);

            if (!connectionResult.isSuccess())
            {
                // The first failing connectable ends the whole request. Senders from earlier
                // successes are dropped without building a camera.
                return createFailedResponse(connectionResult, request);

            }
            else
            {
                // if this protocol from the camera was supported, then an
                // ICameraCommandSender was created. Store the sender, and use
                // this command sender for all future requests
                sender = connectionResult.getCommandSender();
                Log.d(TAG, "connected, we've figured out camera protocol and handled pairing - " +
                    (sender != ICameraCommandSender.EMPTY)
                    + ", on thread: " + Thread.currentThread().getName());
                // The definition is fetched only through the first sender that yields one. If
                // initCamera returns null, the next successful connectable tries again, because
                // cameraDef is still null.
                if (cameraDef == null)
                {
                    cameraDef = initCamera(sender, labelLookup);
                    // Legacy senders also need the model number, which is only known once the
                    // definition has been read.
                    if (cameraDef != null && sender instanceof LegacyCameraCommandSender)
                    {
                        // camera is of legacy protocol type
                        ((LegacyCameraCommandSender) sender).setModelNumber(cameraDef.getCameraInfo()
                                                                                .getModelNumber());
                    }
                }

                // There is one sender and one updater per network type. A later connectable of the
                // same type replaces the earlier entries.
                commandSenders.put(networkType, sender);
                statusUpdaters.put(networkType, connectionResult.getStatusUpdater());
            }
        }

        GpConnectionResponse response;
        Log.d(TAG, "creating camera");

        // Without a definition the result is an UNKNOWN failure, even if every connection
        // succeeded. This also covers a request with no connectables.
        if (cameraDef != null)
        {
            CommandSenderManager manager = new CommandSenderManager(commandSenders);

            // Supported commands are set up from the definition before the camera is built around
            // the manager.
            manager.initializeSupportedCommands(cameraDef);

            camera = new GoProCamera(context,
                                     manager,
                                     new StatusUpdaterManager(context, statusUpdaters),
                                     cameraDef);
            // The camera is registered in the shared collection before the response is created.
            CameraCollection.getInstance().add(camera);
            Log.d(TAG, "camera added, returning");
            response = new GpConnectionResponse(camera, request);
        }
        else
        {
            Log.w(TAG, "camera not added...error");
            response = new GpConnectionResponse(false,
                                                IConnectionListener.UNKNOWN,
                                                "Unknown error",
                                                request);
        }
        return response;
    }

    /**
     * Calls cancelConnection on every connectable and always reports success with UNKNOWN status
     * and no message.
     */
    public GpConnectionResponse cancelConnect(GpConnectionRequest request, @NonNull final IConnectionListener listener)
    {
        for (IConnectable connectable : request.getConnectables())
        {
            connectable.cancelConnection();
        }
        return new GpConnectionResponse(true, IConnectionListener.UNKNOWN, null, request);
    }

    /**
     * addNetworkConfig takes the password first and the SSID second, which is the reverse of this
     * method's parameters.
     */
    public void setWifIPassword(String ssid, String password)
    {
        wifiManager.addNetworkConfig(password, ssid);
    }

    /**
     * Each callback is posted as a Runnable to the handler, so it runs on that handler's thread in
     * posting order. The arguments are captured as finals.
     */
    static class MainThreadConnectionListener implements IConnectionListener
    {
        final Handler handler;
        final IConnectionListener listener;

        public MainThreadConnectionListener(Handler handler, IConnectionListener listener)
        {
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void onConnectionStatusChanged(final int progress)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onConnectionStatusChanged(progress);
                }
            });
        }

        @Override
        public void onWifiPairingNeeded(final IWifiPairingHelper wifiPairingHelper, final int pairingTimeoutSecond)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onWifiPairingNeeded(wifiPairingHelper, pairingTimeoutSecond);
                }
            });
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MainThreadConnectionListener that = (MainThreadConnectionListener) o;

            // Two wrappers are equal when both the handler and the wrapped listener are equal.
            // Nulls are compared as equal only to null.
            if (handler != null ? !handler.equals(that.handler) : that.handler != null) return false;
            return !(listener != null ? !listener.equals(that.listener) : that.listener != null);
        }

        @Override
        public int hashCode()
        {
            int result = handler != null ? handler.hashCode() : 0;
            // Combines the two field hashes with the usual multiplier of 31, using the same fields
            // as equals.
            result = 31 * result + (listener != null ? listener.hashCode() : 0);
            return result;
        }
    }

    private GpConnectionResponse createFailedResponse(ConnectionResult connectionResult,
                                                      GpConnectionRequest request)
    {
        // The failure status and message are copied from the connection result, so the caller sees
        // why that connectable failed.
        return new GpConnectionResponse(false, connectionResult.getStatus(), connectionResult.getMessage(),
                                        request);
    }

    /**
     * Runs InitCameraCommand through the given sender. It returns null when the command result is
     * not successful, and also when a successful result carries null data.
     */
    private CameraDefinition initCamera(ICameraCommandSender commandSender, ILabelLookup labelLookup)
    {
        Log.d(TAG, "initing camera...");
        CameraDefinition definition = null;
        CameraCommandResult<CameraDefinition> result =
            commandSender.process(new InitCameraCommand(context, labelLookup));
        if (result.isSuccess())
        {
            definition = result.getData();
        }
        Log.d(TAG, "success - " + (definition != null));
        return definition;
    }
}
