/*
 * Contract for a closeable source that is opened once and then copies datagrams into a caller's
 * ByteBuffer, returning a byte count.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface IDatagramReader extends Closeable {
    void open() throws IOException;

    int read(ByteBuffer buffer) throws IOException;
}
