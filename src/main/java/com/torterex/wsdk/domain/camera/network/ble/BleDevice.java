package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class BleDevice
{
    private final static String TAG = "BleDevice";

    /**
     * connectInternal gives up after this many attempts. Each failed attempt can block for
     * CONNECT_TIMEOUT_MS plus DISCONNECT_TIMEOUT_MS of teardown, so eight attempts can hold the
     * caller for roughly 80 seconds.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 8;
    private static final int DEFAULT_FLAG = 1;
    /**
     * bondIfNeeded2 stops waiting after BOND_WAIT_MS regardless of this timer.
     */
    private static final int BOND_TIMEOUT_MS = 60000;   // timeout while waiting for bonding
    private static final int CONNECT_TIMEOUT_MS = 5000; // timeout while waiting for connection or disconnection
   	private static final int BOND_WAIT_MS = 30000;      // timeout while waiting for bonding
    private static final int DISCONNECT_TIMEOUT_MS = 5000; // timeout for disconnecting gatt
    private static final int MIN_COMMAND_INTERVAL_MS = 1000; // minimum time between issuing consecutive bluetooth commands
    private static final int ENABLE_BLUETOOTH_TIMEOUT_MS = 10000; // timeout for enabling bluetooth

    // gatt = Bluetooth stack LE GATT client
    // handler = thread dispatcher
    BluetoothGatt gatt;
    Handler handler;
    
    // Our BluetoothDevice that BleDevice wraps
    private BluetoothDevice device;
    
    
    // Application context
    private Context context;
    
    // Set of bluetooth service uuids that the camera is required to have at minimum
    private UUID[] serviceUuids = {BleServices.GoProCP.getUuid()};
    
    // Auto-connect flag
    private boolean autoConnect;
    
    /**
     * Synchronized lists. Compound operations such as contains-then-add or size-then-toArray still
     * lock the list explicitly.
     */
    private List<BleDeviceStateListener> connectionListeners = Collections.synchronizedList(new ArrayList<BleDeviceStateListener>());
    private List<BleCharacteristicListener> characteristicListeners = Collections.synchronizedList(new ArrayList<BleCharacteristicListener>());
    
    // last connect error, reported to listeners via onDeviceStateChanged()
    private int lastConnectError = BluetoothGatt.GATT_SUCCESS;
    
    // Set if bluetooth device is connected and ready
    private boolean connectedAndReady;

    /**
     * True only while connectInternal runs. It suppresses auto-reconnect in onConnectionLost and
     * makes a GATT disconnect wake the connect loop with an error.
     */
    private boolean connectPending;
    private boolean autoReconnectDisabled;
    private boolean disconnectPending;

    /**
     * Starts at 0, so the first throttled command is never delayed.
     */
    private long lastCommandTime;
    
	// This object is used to hold the current request that is being executed
    // and to store all the requests that have been posted by the application
    // until they can be processed.
    BleRequestQueue requestQueue;

    // Receiver for listening for intent broadcasts from Android BT stack
    private BroadcastReceiver btEventReceiver;
    
    // Connect error codes
    public static final int ERROR_SERVICES = -200;
    public static final int ERROR_TIMEOUT = -1000;
    
    private Runnable bondTimeoutTask;
    private Runnable connectTimeoutTask;
	private Object bondLock = new Object();
    /**
     * A fair permit, so connect2 and disconnect calls run one at a time in arrival order. The
     * reconnect path also takes it through connect2.
     */
    private Semaphore connectionLock = new Semaphore(1, true);
    
    // Handler thread for dispatching gatt operations
    private HandlerThread handlerThread;
	private LocalBroadcastManager broadcastManager;

	private IDeviceDiscoverer<BleDevice2>  discoverer;
    
    private int reconnectAttempts;
    /**
     * Default 10000 ms. When the device is not seen in a scan within this time, a disconnect is
     * reported.
     */
    private int reconnectTimeoutMs = 10000;
    private Runnable discoveryTimeoutTask;
    
    
	/**
	 * Starts a HandlerThread and registers a broadcast receiver, so close() must be called to
	 * release both. Throws if the context or device is null.
	 */
	public BleDevice(Context ctx, BluetoothDevice device, boolean autoConnect) throws IllegalArgumentException
	{
		if(ctx == null || device == null)
        {
            throw new IllegalArgumentException("BleDevice: null context or device");
        }
		
		this.context = ctx;
		this.device = device;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);

        setAutoConnect(autoConnect);
		initialize();
	}
    
    public BluetoothDevice getDevice()
    {
        return device;
    }

	/**
	 * null is stored as an empty array. Service discovery then only requires that at least one
	 * service exists.
	 */
	public void setServiceUuids(UUID[] uuids)
    {
        if(uuids == null)
        {
            serviceUuids = new UUID[0];
        }
        else
        {
            serviceUuids = uuids;
        }
    }

    public void setAutoConnect(boolean connect)
    {
        this.autoConnect = connect;
    }

    public boolean isAutoConnect()
    {
        return this.autoConnect;
    }

    // max time to wait while trying to reconnect after losing connection
    void setReconnectTimeout(int timeoutMs)
    {
        reconnectTimeoutMs = timeoutMs;
    }

	// Initialize local variables and objects. Called inside constructor
	private void initialize()
	{
        if(handler == null)
        {
            // Start thread to dispatch all bluetooth operations
            handlerThread = new HandlerThread("BleDevice Execution Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // Create queue to execute one-at-a-time
		requestQueue = new BleRequestQueue(this);
		
        // Create the receiver for handling bluetooth related events broadcasts
        btEventReceiver = new BtEventReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Passing handler makes onReceive run on the HandlerThread, the same thread that issues
        // GATT commands and runs the timers.
        context.registerReceiver(btEventReceiver, filter, null, handler);
	}
	
	
    /**
     * disconnect runs before the thread quits because disconnectInternal posts gatt.disconnect()
     * to the handler. After quit() that task would not run, and the disconnect wait would only end
     * by its timeout.
     */
    public void close()
    {
        Log.d(TAG, "finish()");
        if(connectPending || connectedAndReady)
        {
            Log.d(TAG, "calling disconnect...");
            disconnect();
        }
        // Unregistering a receiver twice throws IllegalArgumentException. The null reset makes a
        // second close() skip it.
        if(btEventReceiver != null)
        {
            context.unregisterReceiver(btEventReceiver);
            btEventReceiver = null;
        }
        connectionListeners.clear();
        if(discoverer != null)
        {
            discoverer.stopDiscovery();
            discoverer = null;
        }
        if(handlerThread != null)
        {
            handlerThread.quit();
            handlerThread = null;
        }
    }
    
    

    // Broadcast a disconnected message. An application may listen for this intent and do appropriate handling
    private void sendDisconnectedBroadcast(boolean clientInitiated)
    {
        if(broadcastManager != null)
        {
            // Only a disconnect not started by the client is broadcast. With true, nothing is
            // sent.
            if(!clientInitiated)
            {
                Intent intent = new Intent("gopro.intent.action.DISCONNECTED_SINGLE");
                intent.putExtra("network_type", GpNetworkType.BLE);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                broadcastManager.sendBroadcast(intent);
            }
        }
	}

    // Adds a device listener if it is not already registered
    public void addConnectionListener(BleDeviceStateListener listener)
    {
    	synchronized (connectionListeners) 
    	{
            // contains and add run under the list lock so two threads cannot both add the same
            // listener.
            if(connectionListeners.contains(listener))
            {
                Log.w(TAG, "addListener: listener already exists : " + listener);
            }
            else
            {
                connectionListeners.add(listener);
            }
        }
    }

    public void removeConnectionListener(BleDeviceStateListener listener)
    {
        connectionListeners.remove(listener);
    }

    // This is useful for quick snapshots of listeners for dispatching events
    private synchronized BleDeviceStateListener[] snapshotConnectionListeners()
    {
        // The copy is taken under the list lock and dispatch uses the copy. Listeners may then add
        // or remove themselves during a callback without a ConcurrentModificationException, and
        // the lock is not held while calling out.
        BleDeviceStateListener[] listenerArray;
    	synchronized (connectionListeners)
        {
            listenerArray = new BleDeviceStateListener[connectionListeners.size()];
            connectionListeners.toArray(listenerArray);
        }
        return listenerArray;
    }

    public void addCharacteristicListener(BleCharacteristicListener listener)
    {
        synchronized (characteristicListeners)
        {
            if(characteristicListeners.contains(listener))
            {
                Log.d(TAG, "addListener(): characteristic listener already exists: " + listener);
            }
            else
            {
                characteristicListeners.add(listener);
            }
        }
    }

    public void removeCharacteristicListener(BleCharacteristicListener listener)
    {
        characteristicListeners.remove(listener);
    }

    private BleCharacteristicListener[] snapshotCharacteristicListeners()
    {
        BleCharacteristicListener[] listenerArray;
        synchronized (characteristicListeners)
        {
            listenerArray = new BleCharacteristicListener[characteristicListeners.size()];
            characteristicListeners.toArray(listenerArray);
        }
        return listenerArray;
    }

    // close() and set GATT to null
    private synchronized void closeGatt()
    {
        // Queued requests are dropped as well, since they target the closed gatt. The queue's
        // currentRequest is left as it is.
        if(gatt != null)
        {
            gatt.close();
            gatt = null;
        }
        
        if(requestQueue != null)
        {
        	requestQueue.clearQueue();
        }
    }

    // Returns the delay needed so that commands are not issued more often than MIN_COMMAND_INTERVAL_MS
    private long computeThrottleDelay()
    {
        // Example: lastCommandTime 10000 and now 10300 gives delta 300 and a delay of 700. At now
        // 11500 the delay is 0. The stored time is the time of this call, not the time the delayed
        // command actually runs.
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastCommandTime;
        lastCommandTime = currentTime;
        long sleepTime = MIN_COMMAND_INTERVAL_MS - delta;
        return sleepTime >= 0 ? sleepTime : 0;
    }

    // acquire the connection mutex; returns false if interrupted
    private boolean acquireConnectionLock2()
    {
        boolean success = true;
        try
        {
            Log.d(TAG, "acquireConnectionLock(): thread=" + Thread.currentThread().getName());
            // Blocks with no timeout. On an interrupt the permit is not held, and callers must not
            // release it.
            connectionLock.acquire();
            Log.d(TAG, "acquireConnectionLock(): resuming execution on thread=" + Thread.currentThread().getName());
        }
        catch (InterruptedException e)
        {
            Log.e(TAG, "acquireConnectionLock(): interrupted", e);
            success = false;
        }
        return success;
    }

    private void releaseConnectionLock2()
    {
        Log.d(TAG, "releaseConnectionLock(): thread=" + Thread.currentThread().getName());
        connectionLock.release();
    }

    private void startConnectTimer()
    {
    	// The task reports ERROR_TIMEOUT through onConnectError, which also wakes connectInternal
    	// if it is still waiting.
    	connectTimeoutTask = new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "****WARNING: connect timed out....*****");
                onConnectError(ERROR_TIMEOUT);
            }
        };

        Log.d(TAG, "startConnectTimer: creating timeout event...");
        handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
    }

    private void stopConnectTimer()
    {
        Log.d(TAG, "stopConnectTimer: removing timeout event...");
        handler.removeCallbacks(connectTimeoutTask);
        connectTimeoutTask = null;
    }

    public boolean isConnected()
    {
        return connectedAndReady;
    }

    public boolean disconnect()
    {
        boolean success;

        // Interrupted while waiting for the permit: nothing is touched and false is returned.
        if (!acquireConnectionLock2())
        {
            success = false;
        }
        else
        {
            disconnectPending = true;
            success = disconnectInternal();
            releaseConnectionLock2();
        }

        return success;
    }


    private synchronized boolean disconnectInternal()
    {
        boolean success = true;

        // With no gatt there is nothing to disconnect, and success is returned at once.
        if(gatt != null)
        {
            // Runs on the handler thread. gatt is checked again because a disconnect callback may
            // already have cleared it through closeGatt.
            Runnable disconnectTask = new Runnable()
            {
                @Override
                public void run()
                {
                    if(gatt != null)
                    {
                        gatt.disconnect();
                    }
                }
            };

            // make sure command isn't being issued too quickly
            long delay = computeThrottleDelay();
            if(delay >= 0)
            {
                handler.postDelayed(disconnectTask, delay);
            }
            else
            {
                handler.post(disconnectTask);
            }

            try
            {
                Log.d(TAG, "disconnect: waiting for disconnect...");
                // wait() releases this monitor so the disconnect callbacks can run. Any notifyAll
                // on this object or DISCONNECT_TIMEOUT_MS ends the wait, and the gatt is closed
                // either way.
                this.wait(DISCONNECT_TIMEOUT_MS); // wait for disconnect or timeout
                Log.d(TAG, "disconnect: returned from disconnect wait");
                closeGatt();
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "disconnect: interrupted");
                success = false;
            }
        }

        return success;
    }

    public void setAutoReconnectDisabled(boolean disabled)
    {
        autoReconnectDisabled = disabled;
    }

    public boolean isPoweredOn()
    {
        return isConnected();
    }

    public boolean powerOn()
    {
        return connect2();
    }

    /**
     * A camera put to sleep drops its connection; that disconnect is not to be reconnected.
     */
    public void setPoweringOff(boolean poweringOff)
    {
        setAutoReconnectDisabled(poweringOff);
    }

    /**
     * The order matters: Bluetooth must be on before bonding, and bonding must finish before
     * connecting. Every path releases the permit. An already connected device returns true without
     * doing anything.
     */
    public boolean connect2()
    {
        boolean success = false;
        if (acquireConnectionLock2())
        {
            if(isConnected())
            {
                Log.w(TAG, "connect(): device is already connected");
                releaseConnectionLock2();
                success = true;
            }
            else
            {
                if (!enableBluetooth())
                {
                    releaseConnectionLock2();
                }
                else if (!bondIfNeeded2())
                {
                    releaseConnectionLock2();
                }
                else
                {
                    success = connectInternal();
                    releaseConnectionLock2();
                }
            }
        }

        return success;
    }

    // synchronized this blocks until process of connecting is completed.
    private synchronized boolean connectInternal()
    {
        // The caller holds connectionLock, and this method also holds the object monitor. Each
        // wait() below gives that monitor up so the synchronized GATT callbacks (onConnected,
        // onConnectError, closeGatt) can record the outcome and wake this loop.
        Log.w(TAG, "_connect(): thread=" + Thread.currentThread().getName() + ", mIsConnectedAndReady=" + connectedAndReady);

        // Set before the first attempt so a GATT disconnect during the attempts wakes this loop
        // through onConnectError instead of starting auto-reconnect.
        connectPending = true;
        disconnectPending = false;

        // retry a few times
        int attemptCount = 0;
        while (!connectedAndReady && attemptCount < MAX_CONNECT_ATTEMPTS)
        {
            attemptCount++;
            Log.d(TAG, "Connecting to camera...: attempt#" + attemptCount);

            // create runnable to issue this to gatt on the HandlerThread instead of the caller
            // thread so that it can return synchronously
            Runnable connectTask = new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the handler thread. The timer is started before connectGatt so a
                    // connect that never reports back still ends with ERROR_TIMEOUT. A null gatt
                    // is reported at once as error 5000.
                    Log.d(TAG, "connecting to gatt on thread " + Thread.currentThread().getName());
                    GattCallback gattCallback = new GattCallback(BleDevice.this);
                    startConnectTimer();
                    gatt = device.connectGatt(context, false, gattCallback);
                    if (gatt == null)
                    {
                        Log.e(TAG, "connect: unable to connect GATT");
                        stopConnectTimer();
                        onConnectError(5000);
                    }
                }
            };

            // make sure command isn't being issued too quickly
            long delay = computeThrottleDelay();
            if(delay >= 0)
            {
                handler.postDelayed(connectTask, delay);
            }
            else
            {
                handler.post(connectTask);
            }

            // block until connected, failed or timed out
            try
            {
                Log.d(TAG, "connect: waiting for connection pending...");
                // Ends early on onConnected or onConnectError, otherwise after CONNECT_TIMEOUT_MS.
                // An interrupt is only logged; the attempt then counts as failed if the device is
                // not ready.
                this.wait(CONNECT_TIMEOUT_MS); // wait for error or connect
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "Interrupted while waiting for connecction");
            }

            stopConnectTimer();

            if(!connectedAndReady)
            { // unable to connect - try again
                Log.d(TAG, "Connection not ready...Disconnecting Gatt..");
                // Tears down the half-open gatt before the next attempt. This can block for up to
                // another DISCONNECT_TIMEOUT_MS.
                disconnectInternal(); // need to fully disconnect before connecting again
            }
        }

        // Cleared before listeners are notified, so a link loss from here on goes to the
        // auto-reconnect path.
        connectPending = false;

        if (connectedAndReady)
        {
            // clear any pending requests
            requestQueue.clearQueue();
            // Notifications are set up only after connectedAndReady is true, because
            // executeRequestAndWait drops requests otherwise. They are also set up before
            // listeners hear of the connection. The queue is cleared first so requests left from
            // an earlier connection do not run.
            enableNotifications();

            // notify application listeners
            BleDeviceStateListener[] listenerArray = snapshotConnectionListeners();

            for (BleDeviceStateListener listener : listenerArray)
            {
                try
                {
                    listener.onDeviceConnectedAndReady(this);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "connect: error calling application listener", t);
                }
            }
            sendDisconnectedBroadcast(true);
        }
        else
        {
            BleDeviceStateListener[] listenerArray = snapshotConnectionListeners();

            for (BleDeviceStateListener listener : listenerArray)
            {
                try
                {
                    // Only the error of the last attempt is reported, e.g. ERROR_TIMEOUT (-1000)
                    // or ERROR_SERVICES (-200).
                    listener.onDeviceStateChanged(this, lastConnectError);
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "handleConnectError: error calling application listener", t);
                }
            }
        }

        Log.d(TAG, "connect(): isConnectedAndReady = " + connectedAndReady);
        return connectedAndReady;
    }

    private synchronized void onServicesDiscovered2(BluetoothGatt gatt, int statusCode)
    {
        Log.d(TAG, "handleServicesDiscovered: thread=" + Thread.currentThread().getName());

        if(gatt == null || gatt.getServices().size() == 0)
        { // no attached Bluetooth Services
            Log.e(TAG, "handleServicesDiscovered: no GATT services found");
            onConnectError(ERROR_SERVICES);
        }
        else
        {
            // ensure that required services exist
            for (UUID serviceUuid : serviceUuids)
            {
                // Every UUID in serviceUuids must be present. The first missing one fails this
                // attempt, and connectInternal then retries.
                if (gatt.getService(serviceUuid) == null)
                {
                    Log.e(TAG, "handleServicesDiscovered: missing service: " + serviceUuid.toString());
                    onConnectError(ERROR_SERVICES);
                    return;
                }
            }

            // Only here does connectedAndReady become true. A link-level GATT connect alone is not
            // enough.
            onConnected();
        }
    }

    // Turn on Bluetooth if not enabled - returns true if BT is enable, else false
    private boolean enableBluetooth()
    {
        // Blocks for up to ENABLE_BLUETOOTH_TIMEOUT_MS. The enabler is released on both outcomes.
        BluetoothEnabler enabler = BluetoothEnabler.create(context, null);
        boolean enabled = enabler.enableAndWait(ENABLE_BLUETOOTH_TIMEOUT_MS);
        enabler.release();
        Log.d(TAG, "turnOnBluetoothIfNeeded: enabled=" + enabled);
        return enabled;
    }


    // Will attempt to bond this device. Blocks until bond is complete or timeout is reached
    // Returns true if bonding is completed.
    public boolean bondIfNeeded2()
    {
        // need to bond first before connecting
        Log.d(TAG, "bondIfNeeded()");
        boolean success = true;

        int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDED)
        { // device is already bonded.
            Log.d(TAG, "bondIfNeeded: already bonded");
        }
        else
        { // need to bond device first

            // confirm pairing and start bonding
            device.setPairingConfirmation(true);
            device.createBond();
            setBondTimer(true);

            // blocks until bond is established or timeout is reached
            synchronized (bondLock)
            {
                try
                {
                    // Returns after a BONDED or NONE broadcast, the bond timer, or BOND_WAIT_MS,
                    // whichever comes first, and an interrupt is swallowed. Success is decided
                    // only by re-reading the bond state below, so waking on BOND_NONE gives false.
                    bondLock.wait(BOND_WAIT_MS);
                }
                catch (InterruptedException e1)
                { // ignore...
                }
                setBondTimer(false);
            }

            Log.d(TAG, "bond(): returning");
            bondState = device.getBondState();
            if (bondState != BluetoothDevice.BOND_BONDED)
            {
                success = false;
            }
        }

        return success;
    }

    private void onBondTimeout()
    {
        Log.d(TAG, "handleBondTimeout");
        synchronized (bondLock)
        {
            Log.d(TAG, "handleBondStateChanged:notifying");
            bondLock.notifyAll();
        }
    }

    private void onBondStateChanged(int bondState)
    {
        Log.d(TAG, "handleBondStateChanged");
        synchronized (bondLock)
        {
            Log.d(TAG, "handleBondStateChanged:notifying");
            // Cancels the pending bond timer so it cannot wake a later bonding wait.
            setBondTimer(false);
            bondLock.notifyAll();
        }
    }

    // records the error and wakes up a waiting connect or disconnect
    private synchronized void onConnectError(int statusCode)
    {
        connectedAndReady = false;
        lastConnectError = statusCode;

        Log.d(TAG, "handleConnectError: thread=" + Thread.currentThread().getName());
        // Wakes whichever of connectInternal or disconnectInternal is waiting on this object.
        this.notifyAll();
    }

    private synchronized void onConnected()
    {
        connectedAndReady = true;
        lastConnectError = BluetoothGatt.GATT_SUCCESS;
        reconnectAttempts = 0; // reset counter for attempting reconnects
        this.notifyAll();
    }

    private synchronized void onDisconnected()
    {
        Log.d(TAG, "setStateDisconnected: thread=" + Thread.currentThread().getName());
        reconnectAttempts = 0;
        BleDeviceStateListener[] listenerArray = snapshotConnectionListeners();
        for (BleDeviceStateListener listener : listenerArray)
        {
            try
            {
                listener.onDeviceDisconnected(this);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "setStateDisconnected: error calling application listener", t);
            }
        }
        sendDisconnectedBroadcast(false);

        // Also ends a disconnectInternal wait when the link drops during a client disconnect.
        this.notifyAll();
        Log.d(TAG, "setStateDisconnected: done notifying....");
    }

    private void onConnectionLost(int status)
    {
        boolean doReconnect;

        // A link loss during connectInternal is handled by that method's own retry loop, so
        // nothing is reported here.
        if(connectPending)
        { // don't auto-reconnect or disconnect if app is trying to connect
            Log.d(TAG, "reconnectOrSendDisconnected: mIsConnectPending=true...Skipping auto-reconnect");
            return;
        }
        else if(autoReconnectDisabled || disconnectPending || reconnectAttempts > 1)
        { // don't try to auto-reconnect
            doReconnect = false;
            Log.d(TAG, "reconnectOrSendDisconnected: mDisconnectPending=true");
        }
        else
        {
            doReconnect = true;
        }

        if(!doReconnect)
        {
            onDisconnected();
        }
        else
        {
            reconnectAttempts++;
            // From BtEventReceiver this method runs on the handler thread. connect2 waits for
            // tasks posted to that same handler, so the scan and any reconnect must not run on it.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    // look for the device to see if we've power cycled
                    ArrayList<java.util.UUID> uuidList = new ArrayList<java.util.UUID>();
                    // Scans for devices advertising the GoProAP service.
                    uuidList.add(BleServices.GoProAP.getUuid()); // look for device as access point
                    discoverer = BleDeviceDiscovererFactory.createDiscoverer(context, uuidList);
                    discoverer.startDiscovery(new IDiscoveryListener<BleDevice2>()
                    {
                        @Override
                        public void onDiscoveredRecordsChanged(List<BleDevice2> bleDevice2s)
                        {
                            // loop through records looking for our device.
                            for (BleDevice2 record : bleDevice2s)
                            {
                                BluetoothDevice device2 = record.getDevice();

                                if(device2 == null || !device2.equals(device))
                                {   // we found some other device
                                    continue;
                                }

                                // cleanup
                                handler.removeCallbacks(discoveryTimeoutTask);
                                discoveryTimeoutTask = null;

                                // Stopping the scan and nulling discoverer tells
                                // discoveryTimeoutTask that the device was matched, so it will not
                                // report a second disconnect.
                                discoverer.stopDiscovery();
                                discoverer = null;

                                // powerOn is read from the scan record. A matched device that is
                                // powered off is reported as disconnected without a reconnect.
                                if(!StatusFlagsParser.fromStatusBytes(record.getScanRecord()).powerOn)
                                {
                                    // device powered off. Reset device state and notify app.
                                    Log.d(TAG, "Device power off: sending disconnected event");
                                    onDisconnected();
                                }
                                else
                                {
                                    // reconnect gatt
                                    Log.d(TAG, "Host power on: attempting reconnect()...");
                                    // connect2 takes connectionLock and can block this listener
                                    // callback for all connect attempts.
                                    if(!connect2())
                                    {
                                        Log.e(TAG, "reconnect(): unable to reconnect");
                                        BleDevice.this.onDisconnected();
                                    }
                                    else
                                    {
                                        Log.d(TAG, "reconnect(): success");
                                    }
                                }
                                break;
                            }
                        }
                    });
                    // Stop scan and notify listener after the reconnect timeout
                    discoveryTimeoutTask = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // discoverer is null once the device was matched, so only a scan that
                            // never found it ends in onDisconnected.
                            if (discoverer != null)
                            {
                                discoverer.stopDiscovery();

                                // Notify listeners of disconnect
                                onDisconnected();
                            }
                        }
                    };

                    // stop scanning after the reconnect timeout
                    handler.postDelayed(discoveryTimeoutTask, reconnectTimeoutMs);
                }
            };
            thread.start();
        }
    }

    // starts or cancels the bond timer
    private void setBondTimer(boolean enable)
    {
        // Each enable posts a new task and overwrites bondTimeoutTask, so disable cancels only the
        // latest one.
        if(enable)
        {
            bondTimeoutTask = new Runnable()
            {
                @Override
                public void run()
                {
                    onBondTimeout();
                }
            };
            handler.postDelayed(bondTimeoutTask, BOND_TIMEOUT_MS);
        }
        else if(bondTimeoutTask != null)
        {
            handler.removeCallbacks(bondTimeoutTask);
            bondTimeoutTask = null;
        }
    }


    // Attempt to enable notifications in Query and CommandResponse
    private void enableNotifications()
    {
        Log.d(TAG, "enableCharacteristicNotifications:command");
        BleSetNotificationRequest commandNotification = new BleSetNotificationRequest();

        // CommandResponse is enabled first, and QueryResponse is tried only if that succeeds. A
        // failure is only logged, and the connection is still treated as ready.
        commandNotification.configure(BleServices.GoProCP.getUuid(), GoProCpChars.CommandResponse.getUuid(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        executeRequestAndWait(commandNotification);
        if(!commandNotification.isSuccess())
        {
            Log.e(TAG, "Unable to enable characteristic notification on CommandResponse");
        }
        else
        {
            Log.d(TAG, "enableCharacteristicNotifications:query");
            BleSetNotificationRequest queryNotification = new BleSetNotificationRequest();
                queryNotification.configure(BleServices.GoProCP.getUuid(), GoProCpChars.QueryResponse.getUuid(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            executeRequestAndWait(queryNotification);
            if(!queryNotification.isSuccess())
            {
                Log.e(TAG, "Unable to enable characteristic notification on QueryResponse");
            }
        }
    }

    // Executes a bluetooth request by placing it into the queue and returns immediately
    public void executeRequest(BleRequest request)
    {
    	// When not connected, the request is dropped after logging. It is not attached, queued or
    	// completed, so the caller gets no result.
    	if (!isConnected())
    	{
    		 Log.d(TAG, "executeRequest: " + request.getName2() + ":" +request.getRequestId() + ": device is not ready"); 
    	}
    	else
    	{
	    	request.attach(this);
	    	requestQueue.execute(request);  // this will schedule if queue is not busy
    	}
    }

    // Executes a bluetooth request by placing it into the queue and returns when the result is returned
    // from the gatt device.
    public void executeRequestAndWait(BleRequest request)
    {
        // When not connected this returns at once without waiting, as executeRequest does.
        if (!isConnected())
        {
            Log.d(TAG, "executeRequestAndWait: " + request.getName2() + ":" +request.getRequestId() + ": device is not ready");
        }
        else
        {
            // this needs to be synchronized to ensure that we execute and attach to result handler atomically
            synchronized (request)
            {
                request.attach(this);
                requestQueue.execute(request);  // this will schedule if queue is not busy
                request.waitForResult();
            }
        }
    }

    /**
     * GATT callbacks arrive on a Bluetooth stack thread, not on the handler thread. Listener
     * dispatch is posted to the handler so listeners always run on the HandlerThread.
     */
    private static class GattCallback extends BluetoothGattCallback
    {
    	private static final String TAG = BleDevice.TAG + ".GattCallback";

        BleDevice owner;

        public GattCallback(BleDevice device)
        {
            owner = device;
        }

        // Called when the GATT connection state changes
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.d(TAG, "onConnectionStateChanged: Thread=" + Thread.currentThread().getName() +
                    "device=" + gatt.getDevice() +
                    ", status=" + status + ", newState=" + newState);
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                // A connected link is not yet ready. Readiness waits for service discovery to pass
                // the checks in onServicesDiscovered2.
                if (!gatt.discoverServices())
                { // this will eventually call onServicesDiscovered()
                    Log.e(TAG, "handleGattConnected: unable to discover services");
                    owner.onConnectError(ERROR_SERVICES);
                }
                Log.d(TAG, "onConnectionStateChanged: discover services dispatched....");
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // Cleared first so isConnected() turns false and new requests are refused before
                // the gatt is closed.
                owner.connectedAndReady = false;
                // While connecting, the status becomes lastConnectError and the connect loop wakes
                // without waiting for the full timeout.
                if (owner.connectPending)
                { // we are waiting for connection attempt. wake up with connect error.
                    owner.onConnectError(status);
                }
                // Closes the gatt and drops queued requests on every GATT disconnect, including
                // ones this class started.
                owner.closeGatt();
            }
        }

        // Called when service discovery has completed.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            owner.onServicesDiscovered2(gatt, status);
        }

        // Listener callbacks are dispatched on the owner's handler thread
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        { // notify listeners (if any)
            final UUID charUuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    BleCharacteristicListener[] listenerArray = owner.snapshotCharacteristicListeners();
                    for (BleCharacteristicListener listener : listenerArray)
                    {
                        try
                        {
                            listener.onCharacteristicRead(serviceUuid, charUuid, status, characteristic.getValue());
                        }
                        catch (Throwable t)
                        {
                            Log.e(TAG, "onCharacteristicRead: error calling listener", t);
                        }
                    }
                }
            };
            owner.handler.post(task);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        { // notify listeners (if any)
            final UUID charUuid = characteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();

            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    BleCharacteristicListener[] listenerArray = owner.snapshotCharacteristicListeners();
                    for (BleCharacteristicListener listener : listenerArray)
                    {
                        try
                        {
                            listener.onCharacteristicWrite(serviceUuid, charUuid, status);
                        }
                        catch (Throwable t)
                        {
                            Log.e(TAG, "onCharacteristicWrite: error calling listener", t);
                        }
                    }
                }
            };

            owner.handler.post(task);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        { // notify listeners (if any)
            final UUID serviceUuid;
            final UUID charUuid;
            // The value is taken in the callback rather than inside the posted task.
            final byte[] value = characteristic.getValue();
            charUuid = characteristic.getUuid();
            serviceUuid = characteristic.getService().getUuid();

            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    BleCharacteristicListener[] listenerArray = owner.snapshotCharacteristicListeners();
                    for (BleCharacteristicListener listener : listenerArray)
                    {
                        try
                        {
                            listener.onCharacteristicChanged(serviceUuid, charUuid, value);
                        }
                        catch (Throwable t)
                        {
                            Log.e(TAG, "onCharacteristicChanged: error calling listener", t);
                        }
                    }
                }
            };
            owner.handler.post(task);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        { // notify listeners (if any)

            final UUID descUuid = descriptor.getUuid();
            final UUID charUuid = descriptor.getCharacteristic().getUuid();
            final UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();

            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    BleCharacteristicListener[] listenerArray = owner.snapshotCharacteristicListeners();
                    for (BleCharacteristicListener listener : listenerArray)
                    {
                        try
                        {
                            listener.onDescriptorWrite(serviceUuid, charUuid, descUuid, status);
                        }
                        catch (Throwable t)
                        {
                            Log.e(TAG, "onDescriptorWrite: error calling listener", t);
                        }
                    }
                }
            };
            owner.handler.post(task);
        }
    }

    // received intents are delivered on the owner's handler thread
    private static class BtEventReceiver extends BroadcastReceiver
    {
        private static final String TAG = BleDevice.TAG + ".BtEventRcver";
        private BleDevice owner;

        public BtEventReceiver(BleDevice owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // ignore broadcasts for devices not equal to this one
            if(device == null || !device.equals(owner.device))
            {
                Log.d(TAG, "onReceive: ignoring bluetooth state change event for device not equal to " + owner.device);
                return;
            }

            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                Log.d(TAG, "BluetoothEventReceiver: received ACL_DISCONNECTED EVENT...");
                // ACL loss, not the GATT state change, drives auto-reconnect and the disconnected
                // broadcast.
                owner.onConnectionLost(BluetoothGatt.GATT_SUCCESS);
            }
            else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // extract the bond state from the event and react accordingly
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // BONDING, and the ERROR default for a missing extra, are both skipped. Only the
                // final states BONDED or NONE wake the bonding wait.
                if(bondState != BluetoothDevice.BOND_BONDED && bondState != BluetoothDevice.BOND_NONE)
                { // ignore intermediate states
                    Log.d(TAG, "onReceive: ignoring intermediate bond state " + bondState + " for device " + owner.device);
                }
                else
                {
                    Log.d(TAG, "onReceive: bond state for device " + owner.getDevice().getAddress() + ": " + bondState);
                    owner.onBondStateChanged(bondState);
                }
            }
            else
            {
                Log.d(TAG, "onReceive: ignoring broadcast event " + intent.getAction());
            }
        }
    }

    // This class takes care of queueing and executing requests one at a time.
	static class BleRequestQueue
	{
        /**
         * Runs one request at a time: a non-null currentRequest means busy. processNextRequest
         * must be called when the current request finishes, or later execute calls only queue.
         */
        private final static String TAG = "BleRequestQueue";

        private BleDevice owner = null;
		
		// This is a reference to the current request that is being executed
		private BleRequest currentRequest;

        // Queue that contains all the requests that have been placed
		private Queue<BleRequest> queue = new LinkedBlockingQueue<BleRequest>();

        public BleRequestQueue(BleDevice owner)
        {
            this.owner = owner;
        }

        // releases resources associated with this object. Instance cannot be used after this call.
        public void release()
        {
        	clearQueue();
            owner = null;
        }

        // adds request to queue and starts processing
        public synchronized BleRequestQueue execute(BleRequest request)
        {
            Log.d(TAG, "executeRequest: " + request.getName2() + ":" +request.getRequestId() + ", thread:" + Thread.currentThread().getName());
            offer(request);
            processIfNotBusy();
            return this;
        }

        public synchronized BleRequestQueue offer(BleRequest request)
        {
            queue.offer(request);
            return this;
        }

        // Call this to restart processing if currently not busy.
        public synchronized BleRequestQueue processIfNotBusy()
        { // Only kick if needed
            if(this.currentRequest == null)
            {
                processNextRequest();
            }
            else
            {
                Log.w(TAG, "processRequestIfNotBusy: busy");
            }
            return this;
        }

        // called to process the next request in the queue when done processing previous one.
        // If queue is empty, then we set currentRequest to null and become idle.
        public synchronized BleRequestQueue processNextRequest()
        { // starts the next request
        	Log.d(TAG, "processNextRequest: queueSize=" + queue.size());
    		if(!queue.isEmpty())
    		{ // queue has more requests - process the next one
                // The request becomes current before it starts, so execute calls arriving
                // meanwhile only queue. start() runs on the owner's handler thread, not the
                // caller's thread.
                final BleRequest request = this.currentRequest = queue.poll();
                owner.handler.post(new Runnable()
                {
                    @Override
                    public  void run()
                    {
                        request.start();
                    }
                });
    		}
    		else
    		{ 
    			this.currentRequest = null;
    		}
            return this;
        }
        
	    public BleRequestQueue clearQueue()
	    {
	        // Only waiting requests are removed. currentRequest is kept, so the queue stays busy
	        // until that request finishes.
	        queue.clear();
	        return this;
	    }
	    
        public int size2()
        {
            return queue.size();
        }
	}
}
