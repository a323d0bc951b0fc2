/*
 * Keeps the state for one demuxed PID: its ES parser, the queue that receives its samples, and the
 * last TS continuity counter seen.
 */
package com.torterex.wsdk.domain.streaming.player;

import java.util.concurrent.BlockingQueue;

/**
 * Stores state related to a demuxed ES stream
 */

class PidStream {
    public static final String TAG = PidStream.class.getSimpleName();

    private final int pid;
    private final IEsParser esParser;
    private final BlockingQueue<CopyDataInfo> outputQueue;
    private int continuityCounter = -1;

    public PidStream(
            int pid,
            IEsParser esParser,
            BlockingQueue<CopyDataInfo> outputQueue) {
        this.pid = pid;
        this.esParser = esParser;
        this.outputQueue = outputQueue;
    }

    public int getPid() {
        return pid;
    }

    public IEsParser getEsParser() {
        return esParser;
    }

    public BlockingQueue<CopyDataInfo> getOutputQueue() {
        return outputQueue;
    }

    /**
     * Returns whether the incoming 4-bit counter follows the stored one, then stores it. The first
     * call, with -1 stored, always passes. Stored 15 and incoming 0: 16 wraps to 0, so it returns
     * true. Stored 5 and incoming 7: 6 was expected, so it returns false.
     */
    public boolean checkContinuity(int incomingContinuityCounter) {
        boolean isLinear = false;

        if (continuityCounter != -1) {
            continuityCounter++;

            if (continuityCounter > 0x0f) {
                continuityCounter = 0;
            }

            if (continuityCounter == incomingContinuityCounter) {
                isLinear = true;
            } else {
                continuityCounter = incomingContinuityCounter;
            }
        } else {
            isLinear = true;
        }
        continuityCounter = incomingContinuityCounter;
        return isLinear;
    }
}
