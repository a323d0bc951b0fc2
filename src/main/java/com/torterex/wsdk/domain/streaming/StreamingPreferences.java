/*
 * Probes device capabilities needed for stream preview and caches the results in the default
 * SharedPreferences. The AVC check tries to create a "video/avc" MediaCodec decoder. The UDP
 * check, run only on API levels 14 and 15, tests whether a datagram sent over loopback can be
 * received through a DatagramChannel. Both checks return early once their key exists, and the is*
 * getters read the cached values with defaults. The UDP check starts two AsyncTasks on the thread
 * pool that coordinate through a lock and condition: the receiver binds and signals, and the
 * sender waits for the binding before sending.
 */
package com.torterex.wsdk.domain.streaming;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torterex.common.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamingPreferences {
    private static final String UDP_RECEIVE_SUPPORTED_KEY = "udp_receive_supported";
    private static final String AVC_CODEC_SUPPORTED_KEY = "avc_codec_supported";
    private static final String TEST_TELEMETRY_VIEW_KEY = "pref_key_test_telemetry_view";

    public interface AvcCodecSupportResult {
        public void onAvcCodecSupportResult(boolean result);
    }

    /**
     * When a result is already stored, returns without invoking the callback, so callers should
     * then read isAvcCodecSupported. The callback runs synchronously before the commit, so a read
     * of isAvcCodecSupported inside it still sees the default false.
     */
    public static void checkAvcCodecSupported(Context context, AvcCodecSupportResult callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(AVC_CODEC_SUPPORTED_KEY)) {
            boolean supported = testAvcCodecSupport(context);
            callback.onAvcCodecSupportResult(supported);
            prefs.edit().putBoolean(AVC_CODEC_SUPPORTED_KEY, supported).commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean testAvcCodecSupport(Context context) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType("video/avc");
            if (codec == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("Preview", "failed to create MediaCodec video/avc");
        } finally {
            if (null != codec) {
                codec.release();
            }
        }
        return false;
    }


    public static void checkUdpReceiveSupported(Context context) {
        // Only API 14 and 15 run the test; other versions store nothing, so isUdpReceiveSupported
        // reports true for them.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }

        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(UDP_RECEIVE_SUPPORTED_KEY)) {
                return;
            }
            final Lock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            // Four-byte payload whose content the receiver never inspects; only arrival matters.
            final byte[] sendBuf = new byte[4];
            sendBuf[0] = (byte) 0xDE;
            sendBuf[1] = (byte) 0xAD;
            sendBuf[2] = (byte) 0xCA;
            sendBuf[3] = (byte) 0xFE;
            DatagramChannel channel = null;
            final DatagramPacket packet;
            final DatagramSocket socket;
            try {
                channel = DatagramChannel.open();
                // Addressed to loopback on the same port the receiver task binds.
                packet = new DatagramPacket(sendBuf, sendBuf.length, new InetSocketAddress("127.0.0.1", LtpConstants.DEFAULT_LTP_PORT + 1));
                socket = new DatagramSocket();
            } catch (IOException e) {
                // A setup failure stores nothing, so the default true stands and the test reruns
                // on the next call.
                return;
            }
            // channel is assigned inside a try and so is not effectively final; this copy lets
            // both anonymous tasks use it.
            final DatagramChannel finalChannel = channel;
            // Receiver: binds the loopback port and waits for the test datagram
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        InetSocketAddress address = new InetSocketAddress(LtpConstants.DEFAULT_LTP_PORT + 1);
                        // In blocking mode receive waits for a datagram instead of returning null
                        // at once.
                        finalChannel.configureBlocking(true);
                        Log.d("Preview", "checkUdp binding to " + address);
                        finalChannel.socket().bind(address);
                        lock.lock();
                        try {

                            // Wakes the sender, which waits on this condition until the channel is
                            // bound.
                            condition.signal();
                        } finally {
                            lock.unlock();
                        }
                        ByteBuffer recvBuf = ByteBuffer.allocateDirect(32);
                        Log.d("Preview", "checkUdp receive");
                        finalChannel.receive(recvBuf);
                        Log.d("Preview", "checkUdp received buffer size " + recvBuf.position());
                        // true is stored only after a datagram has actually arrived.
                        prefs.edit().putBoolean(UDP_RECEIVE_SUPPORTED_KEY, true).commit();
                    } catch (IOException e) {
                        Log.w("Preview", "checkUdp receive IOException", e);
                    } catch (IndexOutOfBoundsException e) {
                        Log.w("Preview", "checkUdp receive IndexOutOfBoundsException");
                        // This is the only path that stores false; an IOException leaves the key
                        // absent, so the test runs again next time.
                        prefs.edit().putBoolean(UDP_RECEIVE_SUPPORTED_KEY, false).commit();
                    } finally {
                        if (finalChannel != null) {
                            try {
                                // Closing the channel also ends the sender's wait loop, which
                                // exits once isOpen turns false.
                                finalChannel.close();
                            } catch (IOException e) {
                                // pass
                            }
                        }
                        if (socket != null) {
                            // The receiver closes the sender's socket once receive completes or
                            // fails.
                            socket.close();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Sender: waits until the receiver is bound, then sends the test datagram
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        lock.lock();
                        try {
                            // Timed one-second waits recheck the binding, so a signal sent before
                            // the sender took the lock is not lost: if the receiver has already
                            // bound, the loop is skipped and the send happens at once.
                            while (!finalChannel.socket().isBound() && finalChannel.isOpen()) {
                                try {
                                    condition.await(1, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    // pass
                                }
                            }
                            // Skips sending when the receiver has already closed the channel after
                            // a failure.
                            if (finalChannel.isOpen()) {
                                Log.d("Preview", "checkUdp send");
                                socket.send(packet);
                            }
                        } finally {
                            lock.unlock();
                        }
                    } catch (IOException e) {

                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isUdpReceiveSupported(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so devices never tested count as supported, including other API levels
        // and runs whose setup failed.
        return prefs.getBoolean(UDP_RECEIVE_SUPPORTED_KEY, true);
    }

    public static boolean isAvcCodecSupported(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until checkAvcCodecSupported has stored a result.
        return prefs.getBoolean(AVC_CODEC_SUPPORTED_KEY, false);
    }

    public static boolean isTelemetryViewEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing in this class writes this key; the value is read as stored, with false when
        // absent.
        return sharedPref.getBoolean(TEST_TELEMETRY_VIEW_KEY, false);
    }
}
