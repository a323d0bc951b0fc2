/*
 * Reads camera stream datagrams into segments. When a host is given, it also keeps the stream
 * alive by sending a fixed UDP packet to that host's port 8554 from a background thread. start
 * first arms the base ready callback, then starts the keep-alive and opens the reader; stop undoes
 * both. fill blocks until a segment holds data and then signals playback ready through the base
 * class.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Handles the streamer details such as starting and stopping as well as reading from wifi socket.
 */
class CameraDownloader extends BaseDownloader {
	private static final String TAG5 = CameraDownloader.class.getSimpleName();
	private static final long WRITE_TIMEOUT_MS = 2000;

	private static final int KEEPALIVE_MODE = 2;
	private static final int KEEPALIVE_INTERVAL_MS = 2500; //2.5 sec

	private final IDatagramReader reader;
	/**
	 * Time of the last non-empty fill, or 0 until the first one, which keeps the timeout warning
	 * quiet before any data has arrived.
	 */
	private long lastWriteTime;

	private final String host;
	private ScheduledExecutorService keepAliveExecutor;
	private DatagramSocket udpSocket;

	public CameraDownloader(IDatagramReader dr, OnPlaybackReadyListener listener) {
		this(dr, null, listener);
	}

	public CameraDownloader(IDatagramReader dr, String host, OnPlaybackReadyListener listener) {
		super(listener);
		this.reader = dr;
		this.host = host;
	}

	@Override
	public void start() {
		super.start();
		startStreamer();
	}

	@Override
	public void stop() {
		super.stop();
		stopStreamer();
	}

	private void startStreamer() {
		Log.d(TAG5, "startCameraStreamer");

		try {
			startKeepAlive();
			// Both calls share one try, so a socket failure in startKeepAlive leaves the reader
			// unopened, and the error is only logged.
			openReader();
		} catch (IOException e) {
			Log.w(TAG5, "startCameraStreamer", e);
		}
	}

	private void stopStreamer() {
		Log.d(TAG5, "stopCameraStreamer");

		stopKeepAlive();
		closeReader();
	}

	int getRtspPort() {
		return 8554;
	}

	@Override
	public void fill(Segment seg) throws IOException, IllegalStateException, InterruptedException {
		// Keeps reading until the buffer is full, the thread is interrupted, or a read returns
		// nothing after some data has arrived; an empty read with no data yet loops again.
		while (!Thread.currentThread().isInterrupted() && seg != null && seg.size() < seg.buffer().capacity()) {
			long written = reader.read(seg.buffer());

			if (written == 0) {
				if (seg.size() > 0) break;
				long writeTimeDiff = System.currentTimeMillis() - lastWriteTime;
				// Warns at most once per 2000 ms of silence, because resetting lastWriteTime
				// restarts the window; for example, a 5 s stall after data logs twice, at about 2
				// s and 4 s.
				if (lastWriteTime > 0 && writeTimeDiff > WRITE_TIMEOUT_MS) {
					Log.w(TAG5, "timeout writeTimeDiff, " + writeTimeDiff);
					lastWriteTime = System.currentTimeMillis();
				}
			}
		}

		// update stats
		if (seg != null && seg.size() > 0) {
			lastWriteTime = System.currentTimeMillis();

			notifyPlaybackReady();
		}
	}

	private void startKeepAlive() throws SocketException {
		if (host != null) {
			udpSocket = new DatagramSocket();
			keepAliveExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "gp_keepalive");
				}
			});
			// The initial delay of 0 sends one packet at once; each later send starts 2500 ms
			// after the previous send ends (fixed delay, not fixed rate).
			keepAliveExecutor.scheduleWithFixedDelay(new KeepAliveTask(udpSocket, host, getRtspPort()), 0, KEEPALIVE_INTERVAL_MS, TimeUnit.MILLISECONDS);
		}
	}

	private void stopKeepAlive() {
		if (keepAliveExecutor != null) {
			keepAliveExecutor.shutdownNow();
		}

		if (udpSocket != null) {
			udpSocket.close();
		}
	}

	private void openReader() throws IOException {
		reader.open();
	}

	private void closeReader() {
		try {
			// Errors are only logged, so stop still completes.
			reader.close();
		} catch (Exception e) {
			Log.w(TAG5, "ignoring:" + e.toString());
		}
	}

	private static class KeepAliveTask implements Runnable {
		/**
		 * Built once and shared by all tasks; Locale.US formats the float with a dot separator.
		 */
		private final static byte[] KEEPALIVE_PAYLOAD = String.format(Locale.US, "_GPHD_:%d:%d:%d:%1f\n", 0, 0, KEEPALIVE_MODE, 0.0f).getBytes();
		private final DatagramSocket socket;
		private final SocketAddress address;
		private final DatagramPacket packet;

		public KeepAliveTask(DatagramSocket socket, String host, int port) throws SocketException {
			this.socket = socket;
			// The host name is resolved here, once per start, not on every send.
			this.address = new InetSocketAddress(host, port);
			this.packet = new DatagramPacket(KEEPALIVE_PAYLOAD, KEEPALIVE_PAYLOAD.length, address);
		}

		@Override
		public void run() {
			try {
				socket.send(packet);
			} catch (IOException e) {
				Log.w(TAG5, "sendUdpCommand", e);
			}
		}
	}
}
