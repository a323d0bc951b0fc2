/*
 * Receives UDP datagrams on a local port, read from a URI, through a non-blocking channel and a
 * selector. open binds the channel and registers it for reads, read waits briefly and copies any
 * ready datagram into the caller's buffer, and close releases both. open must run before read or
 * close, because both fields are null until it does.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;

import com.torterex.common.Log;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public class NetworkDatagramReader implements IDatagramReader {
    private static final String TAG = NetworkDatagramReader.class.getSimpleName();

    private final Uri uri;
    private Selector selector;
    private DatagramChannel channel;

    public NetworkDatagramReader(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void open() throws IOException {
        // Only the URI's port is used, and the channel binds to it on every local address, so the
        // URI's host plays no part.
        InetSocketAddress local = new InetSocketAddress(uri.getPort());

        channel = DatagramChannel.open();
        channel.configureBlocking(false);
        Log.d(TAG, "binding to " + local);
        channel.socket().bind(local);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
    }

    @Override
    public void close() throws IOException {
        try {
            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int bytesRead = 0;

        // select waits at most 5 ms, so read returns 0 soon when no datagram has arrived.
        selector.select(5);
        Set<SelectionKey> keys = selector.selectedKeys();
        if (!keys.isEmpty()) {
            bytesRead = 0;
            for (SelectionKey key : keys) {
                if (key.isReadable()) {
                    final int oldPos = dst.position();
                    channel.receive(dst);
                    // The position always advances by getMaxLtpDatagramSize, whatever the
                    // datagram's real length, so each datagram lands in a fixed-size slot. With a
                    // slot of N, a 300-byte datagram received at position 0 leaves the position at
                    // N.
                    bytesRead = GpConfiguration.getInstance().getMaxLtpDatagramSize();
                    dst.position(oldPos + bytesRead);
                }
            }
            // A selector does not remove keys from its selected set by itself, so without this
            // clear the same keys would be handled again on the next read.
            keys.clear();
        }
        return bytesRead;
    }
}
