/*
 * Turns the extractor's live samples into ExoPlayer reads on a rebuilt timeline. Each sample's
 * time is replaced by a running offset that starts at the enable position and grows by the gap
 * between consecutive source timestamps. A jump of more than 2.5 s in either direction reports a
 * discontinuity and restarts that base. When more than bufferingThresholdUs of data is queued,
 * each step is forced to 16667 us to drain the backlog. A format is reported when the extractor's
 * width or height differs from the last one handed out.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.util.MimeTypes;
import com.torterex.common.Log;
import com.torterex.common.VersionUtil;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

public class PreviewSampleSource extends BaseSampleSource implements IVideoStatusObserver {

    private final static String TAG = PreviewSampleSource.class.getSimpleName();
    /**
     * Gap in source timestamps, in microseconds, beyond which readData treats the stream as having
     * jumped.
     */
    private final static long DISCONTINUITY_THRESHOLD_US = 2500000;

    private final long bufferingThresholdUs;
    /**
     * Source timestamp of the last sample returned, or -1 when no base exists, as after enable,
     * after disable or after a discontinuity.
     */
    private long lastSampleTimeUs = -1L;
    private long timeOffsetUs = -1L;
    /**
     * Format last given to the player. It is null after enable, so the next non-null extractor
     * format is always reported.
     */
    private MediaFormat format;

    public PreviewSampleSource(final SampleExtractor sampleExtractor,
                               final int numRenderers,
                               final long bufferingThresholdUs) {
        super(sampleExtractor, numRenderers);
        this.bufferingThresholdUs = bufferingThresholdUs;
        // Initial 432x240 format, replaced once the extractor reports the stream's own format
        format = MediaFormat.createVideoFormat(
                MediaFormat.NO_VALUE,
                MimeTypes.VIDEO_H264,
                MediaFormat.NO_VALUE,
                VersionUtil.hasJellyBeanMR2() ? ByteBufferPool.DEFAULT_BUFFER_SIZE : 0,
                MediaFormat.NO_VALUE,
                432,
                240,
                null);
    }

    @Override
    public MediaFormat getFormat(int i) {
        return format;
    }

    @Override
    public void enable(int track, long positionUs) {
        super.enable(track, positionUs);
        // Clearing the format forces a FORMAT_READ before the first sample after each enable, and
        // the output timeline restarts at positionUs.
        format = null;
        lastSampleTimeUs = -1L;
        timeOffsetUs = positionUs;
    }

    @Override
    public void disable(int track) {
        super.disable(track);
        lastSampleTimeUs = -1L;
        timeOffsetUs = -1L;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
        int rc;
        final long peekTimeUs = extractor.peekTimeUs();
        if (peekTimeUs == -1L) {
            rc = NOTHING_READ;
        } else if (lastSampleTimeUs != -1L &&
                ((peekTimeUs - lastSampleTimeUs) < -DISCONTINUITY_THRESHOLD_US ||
                        (peekTimeUs - lastSampleTimeUs) > DISCONTINUITY_THRESHOLD_US)) {
            // Example: a last time of 10,000,000 and a peek of 13,000,000 give since = 3,000,000,
            // which is over the threshold. The sample stays queued and becomes the first of a new
            // base on the next read, with timeOffsetUs left unchanged.
            long since = peekTimeUs - lastSampleTimeUs;
            Log.d(TAG, "DISCONTINUITY, peekOrig/lastOrig/since," + peekTimeUs + "," + lastSampleTimeUs + "," + since);
            // reset base time due to timestamp discontinuity
            lastSampleTimeUs = -1L;
            rc = DISCONTINUITY_READ;
        } else if (onlyReadDiscontinuity) {
            rc = NOTHING_READ;
        } else {
            final int nextTrack = extractor.getSampleTrackIndex();
            if (nextTrack == track) {
                // Extractor owns the media format
                final MediaFormat mf = extractor.getTrackFormat(0);
                // A size change is delivered as FORMAT_READ without consuming the sample, which is
                // then read on the following call.
                if (isFormatChanged(mf)) {
                    formatHolder.format = mf;
                    format = mf;
                    rc = FORMAT_READ;
                } else {
                    rc = extractor.read(sampleHolder);
                    if (rc == SAMPLE_READ) {
                        if (lastSampleTimeUs != -1L) {
                            // compute the difference between current sample time and last sample time
                            long nextIncrementUs = sampleHolder.timeUs - lastSampleTimeUs;
                            final long bufAmtUs = getBufferedUs();
                            // Example with a threshold of 500,000: buffered to 1,700,000 with the
                            // last sample at 1,000,000 leaves 700,000 queued. The step becomes
                            // 16667 us whatever the real gap is, so samples are presented closer
                            // together than in the source.
                            if (bufAmtUs > bufferingThresholdUs) {
                                // we expect 60fps; increase next sample time offset with the goal of shrinking that buffer
                                nextIncrementUs = 16667L;
                                Log.d(TAG, "speedup bufamt/thresh/next," + bufAmtUs + "," + bufferingThresholdUs + "," + nextIncrementUs);
                            }

                            // protect against wraparound
                            if (nextIncrementUs < 0) {
                                Log.d(TAG, "forcing nextIncrementUs");
                                nextIncrementUs = 16667L;
                            }

                            // increase the time offset by the difference between last and current sample presentation times
                            timeOffsetUs += nextIncrementUs;
                        }

                        // The first sample after a reset adds nothing to timeOffsetUs, so it is
                        // presented at the enable position or at the time reached before the
                        // discontinuity.
                        lastSampleTimeUs = sampleHolder.timeUs;
                        sampleHolder.timeUs = timeOffsetUs;
                    }
                }
            } else if (nextTrack < 0) {
                Log.w(TAG, "END_OF_STREAM");
                rc = END_OF_STREAM;
            } else {
                rc = NOTHING_READ;
            }
        }

        return rc;
    }

    /**
     * A null extractor format, meaning an empty queue or no parsed size, never counts as a change.
     * With no current format, any non-null one does. Otherwise only width and height are compared.
     */
    private boolean isFormatChanged(final MediaFormat other) {
        // only check for differences of interest
        boolean isChanged;
        if (other == null) {
            isChanged = false;
        } else if (format == null) {
            isChanged = true;
        } else {
            // check width/height
            isChanged = other.width != format.width || other.height != format.height;
        }

        return isChanged;
    }

    @Override
    public long getBufferedPositionUs() {
        // Example: 700,000 us buffered past the last sample with an offset of 5,000,000 gives
        // 5,700,000. The result is -1 when no sample has been read since the base was reset.
        final long bufAmt = getBufferedUs();
        // assuming here that the difference between local timestamps is the same as the remote timestamps
        return bufAmt < 0 ? -1L : bufAmt + timeOffsetUs;
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.i(TAG, "onDroppedFrames,count/elapsed," + count + "," + elapsed);
    }

    private long getBufferedUs() {
        // Source-time distance from the last returned sample to the newest finalized sample, or -1
        // until a sample has been read.
        return lastSampleTimeUs != -1L ? extractor.getBufferedPositionUs() - lastSampleTimeUs : -1L;
    }
}
