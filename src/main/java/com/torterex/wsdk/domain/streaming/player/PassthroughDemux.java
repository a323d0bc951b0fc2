/*
 * Demuxes raw TS with no datagram framing. Each parse resets the frame index and hands every
 * remaining byte of the segment to the shared TS packet parsing, without any sync search.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

/**
 * Demux raw TS that has no LTP datagram headers
 */

class PassthroughDemux extends BaseDemux {
    public static final String TAG = PassthroughDemux.class.getSimpleName();

    private final IParser parser = new PassthroughParser();

    public PassthroughDemux(PidStream[] streams) {
        super(streams);
    }

    @Override
    protected void parseSegment(Segment input) throws IllegalArgumentException, IOException {
        parser.parse(input);
    }

    class PassthroughParser implements IParser {

        @Override
        public void parse(Segment input) throws IllegalArgumentException, IOException {
            resetFrameIndex();
            parseTsPackets(input, input.buffer().remaining());
        }
    }
}
