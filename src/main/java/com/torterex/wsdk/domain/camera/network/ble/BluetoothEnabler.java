package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpVersion;

/**
 * BluetoothEnabler is provided as a convenience to help with the complexities of enabling/disabling the Bluetooth
 * adapter.
 *
 * For simple enable/disable tasks, the asynchronous, non-blocking calls {@link #enable()}
 * and {@link #disable()} may be used.  For these calls, enable/disable will complete immediately if
 * the Bluetooth Adapter is already in the desired enabled state.  Else, these methods will return
 * {@link #RESULT_IN_PROGRESS} as enabling and disabling are asynchronous operations which
 * take time to complete.  Once the state changes, an optional callback will be invoked.
 *
 * If the desire is to execute an operation immediately after enabling, you may invoke {@link #enableAndWait(int)}, which
 * should be called on a non-UI thread.  This will block until the enable operation is completed or times out.
 * {@link #disableAndWait(int)} is the complementary call.
 *
 * For asynchronous calls, in order to receive the callback, it is assumed
 * that this {@link EnableCallback} was provided as an input argument to {@link #create(Context, EnableCallback)}
 *
 * The state change broadcasts are received on a dedicated handler thread.
 */


public class BluetoothEnabler {

    /**
     * Called on the handler thread that receives state broadcasts, not on the caller's thread.
     */
    public interface EnableCallback {
        /**
         * Client callback which will be notified of any state transitions.
         */
        void onStateChanged(boolean newEnabledState);
    }

    public static final int RESULT_FAILED            = -1;
    public static final int RESULT_IN_PROGRESS       = 1;
    public static final int RESULT_ALREADY_IN_STATE  = 2;

    private static final int PENDING_NONE       = 0;
    private static final int PENDING_ENABLE     = 1;
    /**
     * Records an opposite request made while the adapter is mid-transition. The receiver issues it
     * once that transition ends and then resets to PENDING_NONE.
     */
    private static final int PENDING_DISABLE    = -1;

    private static final String LOG_TAG = BluetoothEnabler.class.getSimpleName();

	/**
	 * Compared with Build.VERSION.RELEASE through GpVersion.compareTo.
	 */
	private static final GpVersion MIN_SUPPORTED_VERSION = GpVersion.newInstance("5.1.1");

    private BluetoothAdapter adapter;
    private Context context;
    private StateChangeReceiver stateReceiver;
    private EnableCallback callback;

    private Handler handler;
    private HandlerThread handlerThread;

	private int pendingState;

	/**
	 * @return true if the current device's Android version is at least 5.1.1
	 */
	public static boolean isSupported()
	{
		return isVersionSupported(Build.VERSION.RELEASE);
	}

	static boolean isVersionSupported(String versionString)
	{
		GpVersion currentVersion = GpVersion.newInstance(versionString);
		return currentVersion.compareTo(MIN_SUPPORTED_VERSION) >= 0;
	}

	/**
	 * Returns null when the device has no Bluetooth adapter, so callers must check.
	 */
	public static BluetoothEnabler create(Context context, EnableCallback callback)
    {
        BluetoothEnabler result = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            Log.e(LOG_TAG, "Bluetooth not available on this device!");
        }
        else
        {
            result = new BluetoothEnabler(context, adapter, callback);
        }

        return result;
    }

    /**
     * Each registration starts its own HandlerThread. Broadcasts are delivered there so they can
     * wake a caller blocked in enableAndWait or disableAndWait.
     */
    private void registerStateReceiver()
    {
        // A repeated call keeps the existing receiver and thread.
        if(stateReceiver != null)
        {
            Log.w(LOG_TAG, "registerBroadcastReceiver: already registered");
        }
        else
        {
            stateReceiver = new StateChangeReceiver();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            handlerThread = new HandlerThread("BluetoothEnablerHandlerThread");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
            context.registerReceiver(stateReceiver, filter , null, handler);
        }
    }

    /**
     * Safe to call twice; the second call only logs. Quitting the thread stops broadcast delivery
     * for this instance.
     */
    private void unregisterStateReceiver()
    {
        if(stateReceiver == null)
        {
            Log.w(LOG_TAG, "unregisterBroadcastReceiver: not registered");
        }
        else
        {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
    }



    private BluetoothEnabler(Context context, BluetoothAdapter adapter, EnableCallback callback)
    {
        this.context = context;
        this.adapter = adapter;
        this.callback = callback;
    }


    /**
     * Non-blocking, asynchronous call to enable the Bluetooth Adapter.
     * If the adapter is turning off, the enable is performed once it is off.
     *
     * The following return Results are possible:
     * <ul> <li> {@link #RESULT_FAILED}: Indicates an error from the Bluetooth Adapter </li>
     * <li> {@link #RESULT_IN_PROGRESS}: The state change has started or is pending </li>
     * <li> {@link #RESULT_ALREADY_IN_STATE}: Bluetooth is already in the state requested </li>
     * </ul>
     *
     * @return int representing the result of the enable operation
     */
    public int enable() {
		int result;
        Log.d(LOG_TAG, "enable(): Thread=" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_ON:
                result = RESULT_ALREADY_IN_STATE;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                result = RESULT_IN_PROGRESS;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = RESULT_IN_PROGRESS;
                // The enable is deferred to the receiver's STATE_OFF handling through
                // pendingState.
                registerStateReceiver();
                pendingState = PENDING_ENABLE;
                break;
            default:
                // The receiver is registered before enable(), so the state change broadcast cannot
                // be missed.
                registerStateReceiver();
                if (adapter.enable())
                    result = RESULT_IN_PROGRESS;
                else {
                    unregisterStateReceiver();
                    result = RESULT_FAILED;
                }
                break;
        }
        return result;
    }


    /**
     * This method is NON-BLOCKING.
     *
     * This call is similar to enable where we do not block a call if the Bluetooth needs to be disabled.
     *
     * @return Please see {@link BluetoothEnabler#enable()}
     */
    public int disable() {
		int result;
        Log.d(LOG_TAG, "disable(): Thread=" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_OFF:
                result = RESULT_ALREADY_IN_STATE;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                result = RESULT_IN_PROGRESS;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                registerStateReceiver();
                pendingState = PENDING_DISABLE;
                result = RESULT_IN_PROGRESS;
                break;
            default:
                registerStateReceiver();
                if (adapter.disable())
                    result = RESULT_IN_PROGRESS;
                else {
                    unregisterStateReceiver();
                    result = RESULT_FAILED;
                }
                break;
        }
        return result;
    }


    /**
     * Blocking call to turn on Bluetooth Adapter.
     * Client should call this on a non-UI thread to avoid being blocked till the call returns.
     *
     * @param timeoutMilliseconds max time to wait for the state change
     *
     * @return true if the adapter is on when the call returns
     */
    public synchronized boolean enableAndWait(int timeoutMilliseconds)
    {
        boolean result = true;
        Log.d(LOG_TAG, "enableAndWait(): Thread=" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());

        int currentState = adapter.getState();
        // Returns true at once when the adapter is already on, without registering anything.
        if(currentState != BluetoothAdapter.STATE_ON)
        {
            registerStateReceiver();

            switch(currentState)
            {
                case BluetoothAdapter.STATE_TURNING_ON:
                    waitForState(BluetoothAdapter.STATE_ON, timeoutMilliseconds);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    pendingState = PENDING_ENABLE;
                    waitForState(BluetoothAdapter.STATE_ON, timeoutMilliseconds);
                    break;

                default:
                    if(!adapter.enable())
                    {
                        unregisterStateReceiver();
                        return false;
                    }

                    try {
                        Log.d(LOG_TAG, "Waiting for enabled state change");
                        // wait releases this monitor, so notifyStateChange on the handler thread
                        // can take it and call notifyAll. A timeout of 0 waits without limit.
                        this.wait(timeoutMilliseconds);
                        Log.d(LOG_TAG, "Woke up");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Throwable t) {}
                    break;
            }
            // The receiver stays registered after returning; release() removes it.
            result  = (adapter.getState() == BluetoothAdapter.STATE_ON);
        }

        return result;
    }

    /**
     * Blocking call to turn off Bluetooth Adapter.
     * Client should call this on a non-UI thread to avoid being blocked till the call returns.
     *
     * @param timeoutMilliseconds max time to wait for the state change
     *
     * @return true if the adapter is off when the call returns
     */
    public synchronized boolean disableAndWait(int timeoutMilliseconds)
    {
        boolean result = true;
        Log.d(LOG_TAG, "disableAndWait(): Thread=" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());

        int currentState = adapter.getState();

        if(currentState != BluetoothAdapter.STATE_OFF)
        {
            registerStateReceiver();
            switch(currentState)
            {
                case BluetoothAdapter.STATE_TURNING_ON:
                    pendingState = PENDING_DISABLE;
                    waitForState(BluetoothAdapter.STATE_OFF, timeoutMilliseconds);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    waitForState(BluetoothAdapter.STATE_OFF, timeoutMilliseconds);
                    break;

                default:
                    if(!adapter.disable())
                    {
                        unregisterStateReceiver();
                        return false;
                    }

                    try {
                        Log.d(LOG_TAG, "Waiting for disable to complete");
                        this.wait(timeoutMilliseconds);
                        Log.d(LOG_TAG, "Woke up");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (Throwable t) {}
                    break;
            }
            result = (adapter.getState() == BluetoothAdapter.STATE_OFF);
        }
        return result;
    }

    private class StateChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(LOG_TAG, "onReceive: Thread:" + Thread.currentThread().getName() + ":" + Thread.currentThread().getId());

            String action = intent.getAction();
            // A non-matching action is logged but still processed below.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                Log.e(LOG_TAG, "Ignoring action:" + action);
            }

            // A missing extra gives ERROR, which falls to the default branch and is ignored.
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            Log.d(LOG_TAG, "onReceive: BluetoothStateChanged:bluetoothState=" + newState);
            // Captured before the reset, so a deferred opposite request can still be issued after
            // pendingState is cleared.
            int previous = pendingState;

	        switch(newState)
            {
                case BluetoothAdapter.STATE_ON:
                    // Waiters are woken before the callback runs. Callback exceptions are
                    // swallowed so pendingState is always reset.
                    notifyStateChange();
                    try {
                        if (callback != null) {
                            callback.onStateChanged(true);
                        }
                    } catch (Throwable ex) {
                    }
                    pendingState = PENDING_NONE;

                    if(previous == PENDING_DISABLE) {
                        // Performs the disable that was requested while the adapter was turning
                        // on.
                        adapter.disable();
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                    notifyStateChange();
                    try {
                        if (callback != null) {
                            callback.onStateChanged(false);
                        }
                    } catch (Throwable ex) {
                    }
                    pendingState = PENDING_NONE;

                    if(previous == PENDING_ENABLE) {
                        // Performs the enable that was requested while the adapter was turning
                        // off.
                        adapter.enable();
                    }
                    break;

                default:
                    Log.d(LOG_TAG, "ignoring Bluetooth state: " + newState);
                    break;
            }
        }
    }

    private synchronized void notifyStateChange()
    {
        this.notifyAll();
    }

    private synchronized void waitForState(int state, int timeoutMilliseconds)
    {
        long deadline = System.currentTimeMillis() + timeoutMilliseconds;
        try {
            while (adapter.getState() != state)
            {
                long remaining = deadline - System.currentTimeMillis();
                if (timeoutMilliseconds != 0 && remaining <= 0)
                    return;
                this.wait(timeoutMilliseconds == 0 ? 0 : remaining);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Must be called to cleanup bluetooth-related threads
     */
    public void release()
    {
        unregisterStateReceiver();
    }
}
