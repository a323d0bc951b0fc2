/*
 * Demuxes a stream cut into fixed slots of the configured maximum LTP datagram size, each starting
 * with a header. Two parsers share currentParser as a state machine. The sync search walks slot by
 * slot to a header with segment offset zero. The datagram parser then reads one slot per call and
 * sends its payload to the metadata queue or the TS parser. A bad header or a zero payload size
 * returns control to the sync search.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.support.annotation.Nullable;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Demuxes LTP datagrams. Payloads of client type 4 go to the metadata queue,
 * all other payloads are parsed as TS packets.
 */

class LtpDemux extends BaseDemux {
    public static final String TAG = LtpDemux.class.getSimpleName();

    private static final int UNUSED_3 = 3;
    private static final int MAX_CONTINUITY_COUNTER = 15;

    private final IParser syncSearchParser = new SyncSearchParser();
    private final IParser datagramParser = new DatagramParser();
    private IParser currentParser = syncSearchParser;
    private final BlockingQueue<byte[]> payloadQueue;

    public LtpDemux(PidStream[] incomingPids, @Nullable final BlockingQueue<byte[]> payloadQueue) {
        super(incomingPids);
        this.payloadQueue = payloadQueue;
    }

    @Override
    protected void parseSegment(Segment input) throws IllegalArgumentException, IOException {
        // Uses whichever parser the previous call left in currentParser, so sync state carries
        // across segments.
        currentParser.parse(input);
    }

    private class DatagramParser implements IParser {

        @Override
        public void parse(Segment input) throws IllegalArgumentException, IOException {
            ByteBuffer buffer = input.buffer();
            int position = buffer.position();
            // The finally step moves to the next slot whatever happens, so a failed or partly read
            // datagram never shifts the slot grid.
            try {
                int firstByte = readUnsignedByte(buffer);

                // Bits 6-7 hold the client field and bits 2-5 the type; for example 0xD0 gives
                // client 3 and type 4. The type counts only when the client field is nonzero.
                int e = firstByte >> 2 & 0xf;
                int client = (firstByte >> 6) & 0x3;

                int clientType = -1;
                if (client > 0) {
                    clientType = e;
                }

                buffer.get();
                buffer.get();

                readUnsignedByte(buffer); //skip

                readUnsignedInt(buffer);
                int datagramSegmentOffset = readUnsignedShort(buffer);
                int datagramPayloadSize = readUnsignedShort(buffer);

                if (datagramSegmentOffset == 0) {
                    resetFrameIndex();
                }

                if (datagramPayloadSize == 0) {
                    Log.w(TAG, "datagramPayloadSize == 0");
                    currentParser = syncSearchParser;
                } else if (clientType == 4) {
                    // With no queue the payload is left unread, and the finally step still skips
                    // the slot. offer drops the payload when the queue is full, so the demux
                    // thread never blocks here.
                    if (payloadQueue != null) {
                        byte[] payload = new byte[datagramPayloadSize];
                        buffer.get(payload, 0, datagramPayloadSize);
                        payloadQueue.offer(payload);
                    }
                } else {
                    parseTsPackets(input, datagramPayloadSize);
                }
            } catch (BufferUnderflowException e) {
                Log.w(TAG, "BufferUnderflowException segment id, " + input.id());
                currentParser = syncSearchParser;
                // The underflow is rethrown as IllegalArgumentException; on both paths the next
                // parse restarts with the sync search.
                throw new IllegalArgumentException(e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException segment id, " + input.id());
                currentParser = syncSearchParser;
                throw e;
            } finally {
                ((Buffer) buffer).position(position + GpConfiguration.getInstance().getMaxLtpDatagramSize());
            }
        }
    }

    private class SyncSearchParser implements IParser {

        @Override
        public void parse(Segment input) throws IllegalArgumentException, IOException {
            ByteBuffer buffer = input.buffer();
            while (buffer.remaining() > 0) {
                int position = buffer.position();
                // On a match the position goes back to the slot start and the search stops. The
                // next parse reads that slot as a datagram. A tail shorter than a header throws
                // BufferUnderflowException out of this method.
                if (isDatagramStart(buffer)) {
                    ((Buffer) buffer).position(position);
                    currentParser = datagramParser;
                    break;
                } else {
                    ((Buffer) buffer).position(position + GpConfiguration.getInstance().getMaxLtpDatagramSize());
                }
            }
        }

        /**
         * Reads the header fields in the datagram parser's order and accepts only offset zero, the
         * value that makes the datagram parser reset the frame index.
         */
        private boolean isDatagramStart(ByteBuffer buffer) {
            buffer.get();
            buffer.get();
            buffer.get();

            readUnsignedByte(buffer); //skip

            readUnsignedInt(buffer);
            int datagramSegmentOffset = readUnsignedShort(buffer);
            readUnsignedShort(buffer);
            return datagramSegmentOffset == 0;
        }
    }

}
