/*
 * Adapts a SampleExtractor to ExoPlayer's SampleSource API and acts as its own reader, so register
 * returns this same instance. The track count and buffering readiness come straight from the
 * extractor. prepare runs the extractor's prepare only on the first call and always reports
 * success. Enable, disable, seek, release and error checks do nothing here, so subclasses supply
 * readData, getFormat and any per-track state.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

abstract class BaseSampleSource implements SampleSource, SampleSource.SampleSourceReader {
    private static final String TAG = BaseSampleSource.class.getSimpleName();

    protected final SampleExtractor extractor;
    private boolean prepared;

    public BaseSampleSource(final SampleExtractor sampleExtractor, final int numRenderers) {
        this.extractor = sampleExtractor;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public boolean prepare(long positionUs) {
        if (prepared == false) {
            extractor.prepare();
            prepared = true;
        }
        return true;
    }

    @Override
    public int getTrackCount() {
        return extractor.getTrackCount();
    }

    @Override
    public void enable(int trackIndex, long positionUs) {}

    @Override
    public void disable(int track) {}

    @Override
    public void seekToUs(long positionUs) {}

    @Override
    public void release() {}

    @Override
    public long getBufferedPositionUs() { return -1L; }

    @Override
    public void maybeThrowError() throws IOException {}

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        // Reports buffering as able to continue only while at least one finalized sample waits in
        // the extractor's output queue.
        return extractor.getSampleCount() > 0;
    }
}
