/*
 * Runs one worker thread that opens an RFCOMM socket to the given device address, reads ASCII
 * lines and passes each one to NmeaParser, which reports fixes to the location listener. enable
 * starts the worker. disable clears the enabled flag, closes the socket to end a blocking read,
 * and interrupts the worker. When a stream ends while still enabled, the loop connects again.
 * States go to the BluetoothStateListener only while the manager is enabled.
 */
package com.dalnevan.trackattack.gps.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.LocationListener;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Reads NMEA sentences from a Bluetooth GPS over an SPP (RFCOMM) socket on a worker thread and
 * hands each one to NmeaParser, which reports fixes to the listener. A failed connect is retried
 * up to maxConnectRetries times.
 */
public class BluetoothGpsManager {

	private static final String LOG_TAG = "BlueGPS";
	/**
	 * The standard Serial Port Profile service UUID, which the RFCOMM socket connects to.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Pause between failed connects; an interrupt during this pause ends the worker without any
	 * further state.
	 */
	private static final long RETRY_DELAY_MS = 2000;

	/**
	 * Socket of the latest connection; package-visible so a test can feed its input stream.
	 */
	static volatile BluetoothSocket currentSocket;

	private final String deviceAddress;
	private final int maxConnectRetries;
	private final NmeaParser parser = new NmeaParser();
	private BluetoothStateListener stateListener;
	/**
	 * Volatile because the worker reads it while enable, disable and the worker itself write it.
	 */
	private volatile boolean enabled = false;
	private volatile BluetoothSocket socket;
	private Thread worker;

	public BluetoothGpsManager(Context ctx, String deviceAddress, int maxConnectRetries, LocationListener listener) {
		this.deviceAddress = deviceAddress;
		this.maxConnectRetries = maxConnectRetries;
		parser.setListener(listener);
	}

	public void setBluetoothStateListener(BluetoothStateListener listener) {
		this.stateListener = listener;
	}

	/**
	 * Synchronized with disable. A call while already enabled returns early, so a second worker is
	 * not started.
	 */
	public synchronized void enable() {
		if (enabled) {
			return;
		}
		enabled = true;
		// The flag is set first because notifyState drops every state while disabled.
		notifyState(BluetoothState.INITIAL);
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead();
			}
		}, "Bluetooth GPS");
		worker.start();
	}

	public synchronized void disable() {
		enabled = false;
		closeSocket();
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	private void connectAndRead() {
		// Counts consecutive failed connects and is reset after each success. With
		// maxConnectRetries 3: failures 1 and 2 report ERR_CONNECT_FAILED and sleep, and failure 3
		// reports ERR_CONNECT_FAILED_EXCEED_RETRIES and stops. A value of 1 or less gives up on
		// the first failure.
		int failures = 0;
		while (enabled) {
			try {
				socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress).createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException | RuntimeException e) {
				Log.e(LOG_TAG, "connect failed: " + e);
				closeSocket();
				failures++;
				if (failures >= maxConnectRetries) {
					notifyState(BluetoothState.ERR_CONNECT_FAILED_EXCEED_RETRIES);
					// The final state is reported before enabled is cleared, because notifyState
					// ignores states once it is false.
					enabled = false;
					return;
				}
				notifyState(BluetoothState.ERR_CONNECT_FAILED);
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException ie) {
					return;
				}
				continue;
			}
			failures = 0;
			// Static, so it holds the socket of the most recent connection across all instances.
			currentSocket = socket;
			notifyState(BluetoothState.CONNECTED);
			// Blocks until the stream ends, a read fails or enabled clears. The socket is then
			// closed and the loop reconnects if still enabled.
			readSentences();
			closeSocket();
		}
	}

	private void readSentences() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			String line;
			// readLine returns null at the end of the stream, which leaves the read loop.
			while (enabled && (line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					continue;
				}
				try {
					// readLine strips the CRLF the parser requires
					parser.parseNmeaSentence(line + "\r\n");
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "NMEA parse error: " + line, e);
					// A bad sentence is logged and reported, but reading continues with the next
					// line.
					notifyState(BluetoothState.ERR_NMEA_PARSE);
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "read failed: " + e);
		}
	}

	private void closeSocket() {
		// The field is cleared before close, so a later call on either thread finds null.
		// Exceptions from close are ignored.
		BluetoothSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void notifyState(BluetoothState state) {
		if (enabled && stateListener != null) {
			stateListener.onStateChanged(state, this);
		}
	}
}
