/*
 * Base for one asynchronous GATT operation run through a device's request queue. attach copies the
 * device's queue, handler and gatt into the request. start registers it as a characteristic
 * listener, posts a timeout on the handler and calls the subclass's process, which issues the GATT
 * call. Later a callback or the timeout calls finish, which unregisters the listener, records the
 * outcome, wakes waitForResult and asks the queue for the next request.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleRequest<T> implements BleCharacteristicListener {
    private static final String TAG = BleRequest.class.getSimpleName();
    protected static final int TIMEOUT_MS = 3000;

    protected String requestId = "";
    protected String requestName = "";

    protected String logPrefix;
    protected boolean failed;
    protected boolean finished;
    protected int timeoutMs;

    protected T result;

    protected long createdAtMs;
    protected long endTimeMs;
    protected long resultTimeMs;

    protected Runnable timeoutRunnable;
    protected Handler handler;
    protected BluetoothGatt gatt;
    protected BleDevice.BleRequestQueue completionCallback;
    protected BleDevice device;

    public BleRequest(String name) {
        // The default id joins the creating thread's id and the current time in milliseconds. The
        // timeout is TIMEOUT_MS, 3000 ms.
        this(name, Thread.currentThread().getId() + "-" + System.currentTimeMillis(), TIMEOUT_MS);
    }

    public BleRequest (String requestName, String requestId, int timeoutMs) {
        this.requestName = requestName;
        this.requestId = requestId;
        this.timeoutMs = timeoutMs;

        createdAtMs = System.currentTimeMillis();

        logPrefix = "[" + requestName + ": " + requestId +  "] ";
    }

    String getName2() {
        return requestName;
    }

    String getRequestId() {
        return requestId;
    }

    /**
     * Must run before start, because start, process, the timeout and finish all use the device,
     * handler, gatt or queue stored here.
     */
    public void attach(final BleDevice device) {
        this.device = device;
        this.completionCallback = device.requestQueue;
        this.handler = this.device.handler;
        this.gatt = this.device.gatt;
    }

    /**
     * The listener is registered and the timer armed before process, so a result arriving during
     * process is handled. A synchronous finish inside process also has something to unregister and
     * cancel.
     */
    public void start() {
        device.addCharacteristicListener(this);
        scheduleTimeout();
        process();
    }

    protected abstract void process();

    protected void scheduleTimeout() {
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };
        this.handler.postDelayed(timeoutRunnable, timeoutMs);
    }

    protected void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    protected void onTimeout() {
        Log.e(TAG, "request timed out: timer " + this);
        finish(false);
    }

    protected void finish(boolean success) {
        finish(success, null);
    }

    /**
     * Synchronized with waitForResult, so a woken waiter sees finished, failed and result
     * together. finish(boolean) completes with a null result.
     */
    protected synchronized void finish(boolean success, T result) {
        Log.d(TAG, "finish(): success=" + success + " Thread=" + Thread.currentThread().getName());
        cancelTimeout();

        device.removeCharacteristicListener(this);
        // record the outcome before unblocking the thread waiting in waitForResult()
        finished = true;
        failed = !success;
        this.result = result;

        notifyAll();

        // Queue up the next request, after signaling any waiter.
        completionCallback.processNextRequest();
    }

    /**
     * Returns once finish() has run. After an interrupt it returns early, and isSuccess()
     * is false unless finish had run.
     */
    public synchronized void waitForResult() {
        try {
            while (!finished) {
                wait();
            }
        } catch (InterruptedException exception) {
            Log.e(TAG, "waitForResult: interrupted", exception);
        }
    }

    /**
     * False both before completion and after a failure.
     */
    public boolean isSuccess() {
        return finished && !failed;
    }

    /**
     * Default no-op callbacks; subclasses override only those their operation produces.
     */
    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] value) {
        //noop
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
        //noop
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        //noop
    }

    @Override
    public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, int status) {
        //noop
    }

    public T getResult() {
        return result;
    }
}
