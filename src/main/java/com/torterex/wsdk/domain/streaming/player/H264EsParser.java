/*
 * Runs an H.264 track parser over each buffer and copies the width and height it reports into the
 * shared metadata holder. The parser instance lives as long as this object, so it is reused across
 * calls.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.player.h264.H264TrackParser;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class H264EsParser implements IEsParser {
    public static final String TAG = H264EsParser.class.getSimpleName();

    private final H264TrackParser h264Parser = new H264TrackParser();

    @Override
    public void parse(ByteBuffer bb, MetadataHolder metadataHolder) throws BufferUnderflowException, IOException {
        h264Parser.parse(bb);

        // copy the parsed dimensions into the metadata holder
        metadataHolder.width = h264Parser.getWidth();
        metadataHolder.height = h264Parser.getHeight();
    }
}
