/*
 * Reads a recorded file of length-prefixed records into a caller's ByteBuffer, one record per
 * call, each placed in a fixed-size slot. Each call reads a 12-byte header, gets the payload size
 * from LtpParser, and then reads exactly that many payload bytes after the header. When the
 * payload would run past the buffer's capacity, the header is saved in headerBuffer and written
 * first on the next call, so no stream bytes are lost. Only file URIs can be opened.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.player.LtpParser;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class UriDatagramReader implements IDatagramReader {
    private static final String TAG = UriDatagramReader.class.getSimpleName();

    private final Uri uri;
    private final LtpParser.Header header = new LtpParser.Header();

    private InputStream inputStream;
    private ReadableByteChannel channel;
    /**
     * Bytes 10 and 11 double as a pending flag: zero means no header is being held back.
     */
    byte [] headerBuffer = new byte [12];

    public UriDatagramReader(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void open() throws IOException {
        // Only file URIs open; the android.resource scheme and every other scheme throw
        // IllegalArgumentException.
        if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
            inputStream = new BufferedInputStream(new FileInputStream(new File(uri.getPath())));
            channel = Channels.newChannel(inputStream);
            // Starts with no pending header, so the first read takes its header from the stream.
            clearPayloadLength();
        } else if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            throw new IllegalArgumentException("unsupported scheme," + uri.getScheme());
        } else {
            throw new IllegalArgumentException("unsupported scheme," + uri.getScheme());
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
        inputStream.close();
    }

    private void clearPayloadLength() {
        headerBuffer [10] = 0;
        headerBuffer [11] = 0;
    }

    // big-endian 16-bit length held in bytes 10 and 11 of the pending header
    private int readPayloadLength() {
        return ((headerBuffer [10] & 0xff) << 8 | headerBuffer [11] & 0xff);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int bytesRead = 0;

        // open must have run before this, since channel is null until then.
        if (channel == null) {
            throw new IOException("null channel");
        }

        final int oldPos = dst.position();
        final int oldLimit = dst.limit();
        boolean deferred = false;

        try {
            // peek shares dst's content but keeps its own position, marked at the header's start.
            // This lets the header be parsed and copied back after dst has moved past it.
            final ByteBuffer peek = dst.asReadOnlyBuffer();
            peek.mark();
            final int payloadLength = readPayloadLength();
            // A pending header is copied from headerBuffer instead of being read from the stream,
            // and its flag is then cleared.
            if (payloadLength > 0) {
                dst.put(headerBuffer);
                clearPayloadLength();
            } else {
                // Limiting to 12 bytes makes the loop read exactly one header, retrying short
                // reads; end of stream throws EOFException.
                dst.limit(dst.position() + 12);
                while (dst.remaining() > 0) {
                    if (channel.read(dst) < 0) {
                        throw new EOFException("end of stream");
                    }
                }
            }

            LtpParser.parseHeader(peek, header);
            if (header.payloadType == 4) {
            }

            // For example, a header ending at position 112 with a payloadSize of 1000 needs room
            // up to 1112.
            final int newPayloadEndPosition = dst.position() + header.payloadSize;

            if (newPayloadEndPosition > dst.capacity()) {
                // keep the header for the next read and report nothing read
                peek.reset();
                // reset returns peek to the header's start, and get copies all 12 bytes, including
                // bytes 10 and 11 that readPayloadLength checks on the next call.
                peek.get(headerBuffer);
                dst.position(dst.position() - 12);
                deferred = true;
                return bytesRead;
            } else {
                // The limit stops at the payload's end, so the channel reads cannot pull in the
                // next record's header.
                dst.limit(newPayloadEndPosition);

                while (dst.remaining() > 0) {
                    if (channel.read(dst) < 0) {
                        throw new EOFException("end of stream");
                    }
                }
            }
        } catch (IllegalArgumentException iae) {
            // The IllegalArgumentException comes from a limit or position call given a value
            // beyond the buffer's bounds, for example a header that no longer fits. It is rethrown
            // as an IOException that carries the buffer's state.
            final String msg = "buf pos/limit/cap," + dst.position() + "," + dst.limit() + "," + dst.capacity();
            Log.w(TAG, msg);
            throw new IOException(msg, iae);
        } finally {
            // Runs on every exit. It restores the caller's limit and moves the position to the
            // next slot, oldPos plus getMaxLtpDatagramSize, whatever the record's length. A
            // deferred record takes no slot.
            dst.limit(oldLimit);
            dst.position(deferred ? oldPos : oldPos + GpConfiguration.getInstance().getMaxLtpDatagramSize());
        }

        // For a stored record this is the slot size from getMaxLtpDatagramSize, not the record's
        // own length.
        bytesRead = (dst.position() - oldPos);
        if (bytesRead < 0) {
            Log.w(TAG, "clamping to 0, bytesRead old," + bytesRead);
            bytesRead = 0;
        }

        return bytesRead;
    }
}
