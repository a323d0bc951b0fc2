/*
 * Splits incoming H.264 elementary stream chunks into whole-frame samples and queues them for the
 * sample source. write copies each chunk into a partial sample taken from the output pool's empty
 * segments. When a start-of-frame chunk arrives, the bytes gathered so far are finalized into the
 * filled queue, and the new frame's info is recorded. FrameState objects indexed by segment id
 * carry each sample's time, sync flag and parsed size through peekTimeUs, getTrackFormat and read,
 * and are reset when read returns the segment to the empty pool. Release pills return their
 * segment to the source pool instead of being copied.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.util.MimeTypes;
import com.torterex.common.Log;
import com.torterex.common.VersionUtil;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.H264EsParser;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/*
Assembles H.264 elementary stream data into separate samples.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleExtractor {
    public final static String TAG = SampleExtractor.class.getSimpleName();

    /**
     * Input buffer size declared in the formats created on Android 4.3 and later; 0 is declared
     * below that.
     */
    private static final int BUFFER_SIZE = ByteBufferPool.DEFAULT_BUFFER_SIZE;
    private final H264EsParser esParser = new H264EsParser();
    private final ByteBufferPool sourcePool;
    private final ByteBufferPool outputPool;
    /**
     * Holds one FrameState per output segment id, so the array must cover every id the output pool
     * can hand out or the indexing throws.
     */
    private final FrameState[] gopStates;
    long bufferedPositionUs = -1;
    /**
     * Output segment currently collecting the bytes of one frame; it stays null until the first
     * write that is not a release pill.
     */
    private Segment partialSample;
    /**
     * Reused across getTrackFormat calls, so updateFormat returns the same MediaFormat object
     * until the width or height changes.
     */
    private final MediaFormatHolder formatHolder;

    public SampleExtractor(final int maxGopStates,
                           final ByteBufferPool sourceBufferPool,
                           final ByteBufferPool outputSamples) {
        this.sourcePool = sourceBufferPool;
        this.outputPool = outputSamples;
        this.gopStates = new FrameState[maxGopStates];
        for (int i = 0; i < maxGopStates; ++i) {
            gopStates[i] = new FrameState();
        }
        formatHolder = new MediaFormatHolder();
    }

    public void prepare() {
        bufferedPositionUs = -1;
    }

    public int getTrackCount() {
        // A single video track, so getSampleTrackIndex always returns 0.
        return 1;
    }

    public int getSampleTrackIndex() {
        return 0;
    }

    public MediaFormat getTrackFormat(int i) {
        MediaFormat rc;
        // With nothing queued, null is returned. Otherwise the head sample's metadata is applied,
        // and a slot with no parsed size leaves the previous format in formatHolder unchanged.
        if (outputPool.getFilledCount() == 0) {
            rc = null;
        } else {
            Segment s = outputPool.peekFilled();
            FrameState fs = gopStates[s.id()];

            updateFormat(fs.getMetadata(), formatHolder);
            rc = formatHolder.format;
        }
        return rc;
    }

    public void write(final CopyDataInfo srcData) {
        try {
            final Segment sourceFragment = srcData.getSegment();
            if (srcData.isReleasePill()) {
                // A release pill carries no data to copy; its segment only goes back to the source
                // pool.
                sourcePool.putEmpty(sourceFragment);
            } else {
                if (partialSample == null) {
                    partialSample = outputPool.takeEmpty();
                }

                // check for interrupts since they can occur while blocking on dequeue
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                } else {
                    // a new frame starts: finalize the pending sample
                    if (srcData.isStartOfFrame() && partialSample.buffer().position() > 0) {
                        // On success the segment now belongs to the filled queue and a fresh one
                        // is taken. On a parse failure the gathered bytes are discarded and the
                        // same segment is cleared and reused.
                        if (finalizeSample(partialSample)) {
                            partialSample = null;
                            partialSample = outputPool.takeEmpty();
                        } else {
                            Log.i(TAG, "finalize failed, resetting mPartialSample");
                            partialSample.clear();
                        }
                    }

                    // check for interrupts since they can occur while blocking on dequeue
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                    } else {
                        // Copy the current packet bytes from the sourceFragment to the destination
                        int size = srcData.getSize();
                        // Bytes past the segment's remaining capacity are dropped. For example, a
                        // remaining space of 1,000 and a size of 1,500 copy only 1,000, so an
                        // oversized frame arrives cut short.
                        if (size > partialSample.buffer().remaining()) {
                            Log.w(TAG, "truncating size of copy old/new, " + size + "," + partialSample.buffer().remaining());
                            size = partialSample.buffer().remaining();
                        }
                        copyBytes(sourceFragment.buffer(), srcData.getOffset(), size, partialSample.buffer());

                        // Info is recorded after the copy; finalizeSample uses this frame's info
                        // when the next start-of-frame chunk arrives.
                        if (srcData.isStartOfFrame()) {
                            recordFrameInfo(partialSample, srcData);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the throw cleared, so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            Log.i(TAG, "SampleExtractor.write interrupted");
        } catch (Exception e) {
            // Any other failure is logged and this chunk is skipped, and partialSample keeps what
            // it had gathered.
            Log.e(TAG, "SampleExtractor.write", e);
        }
    }

    /**
     * Moves the head sample into the holder, with time and flags taken from the slot's FrameState.
     * The segment is recycled in finally, including when the copy throws.
     */
    public int read(final SampleHolder sampleHolder) {
        int rc = SampleSource.NOTHING_READ;
        Segment s = null;
        try {
            // The count is checked first so takeFilled is only called when a sample is queued.
            if (outputPool.getFilledCount() == 0) {
                // no data
            } else {
                s = outputPool.takeFilled();
                FrameState fs = gopStates[s.id()];
                // finalizeSample flipped and rewound the buffer, so the copy spans 0 to limit and
                // size equals the frame length.
                if (sampleHolder.data != null) {
                    // Copy the buffer to the output
                    sampleHolder.data.put(s.buffer());
                    sampleHolder.size = s.buffer().limit();
                } else {
                    sampleHolder.size = 0;
                }
                sampleHolder.timeUs = fs.getPositionUs();
                sampleHolder.flags = fs.getFlags();
                rc = SampleSource.SAMPLE_READ;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "read", e);
            sampleHolder.size = 0;
        } finally {
            if (s != null) {
                releaseSegment(s);
            }
        }

        // A sample with no bytes, including one read into a holder without a data buffer, is
        // reported as NOTHING_READ even though its segment was consumed.
        if (rc == SampleSource.SAMPLE_READ) {
            rc = sampleHolder.size > 0 ? SampleSource.SAMPLE_READ : SampleSource.NOTHING_READ;
        }

        return rc;
    }

    public long peekTimeUs() {
        final Segment s = outputPool.peekFilled();
        // Looks at the head sample without removing it, and returns -1 when the queue is empty.
        return s == null ? -1 : gopStates[s.id()].getPositionUs();
    }

    public int getSampleCount() {
        return outputPool.getFilledCount();
    }

    public long getBufferedPositionUs() {
        return bufferedPositionUs;
    }

    private void recordFrameInfo(final Segment mPartialSample, final CopyDataInfo recordedSegment) {
        // Records into the slot of the segment currently being filled.
        gopStates[partialSample.id()].update(recordedSegment);
    }

    /**
     * Flips the buffer so limit marks the frame length, and parses metadata only for frame index
     * 0. On success it queues the segment and moves bufferedPositionUs to that frame's time. A
     * parse failure returns false before queueing, and the caller then clears the buffer.
     */
    private boolean finalizeSample(final Segment segment) {
        boolean rc = false;
        final ByteBuffer buf = segment.buffer();
        buf.flip();

        final FrameState fs = gopStates[segment.id()];
        // Only the first frame of a GOP is parsed for stream width and height.
        if (fs.getFrameIndex() == 0) {
            // parse the first frame of the GOP for stream metadata
            try {
                esParser.parse(buf, fs.getMetadata());
            } catch (BufferUnderflowException e) {
                Log.w(TAG, "BufferUnderflowException: parse es pos/lim, " + buf.position() + "," + buf.limit());
                return rc;
            } catch (Exception e) {
                Log.w(TAG, "parse es pos/lim, " + buf.position() + "," + buf.limit(), e);
                return rc;
            }
        }

        // reset position so consumers read the full sample
        buf.position(0);
        outputPool.putFilled(segment);
        // Samples are queued in order, so this is the newest time; PreviewSampleSource subtracts
        // the last read sample time from it to measure the backlog.
        bufferedPositionUs = fs.getPositionUs();
        rc = true;

        return rc;
    }

    private void releaseSegment(Segment s) {
        // The slot is reset before the segment becomes reusable, so a stale frame index and flags
        // cannot carry into the next frame written to this id.
        gopStates[s.id()].reset();
        s.clear();
        outputPool.putEmpty(s);
    }

    private static boolean updateFormat(final IEsParser.MetadataHolder metadata, MediaFormatHolder formatHolder) {
        boolean rc = false;
        // A width or height of 0 means no size has been parsed yet. The format is rebuilt only
        // when the size changes, so repeated calls with the same metadata keep the same object.
        if (metadata.width != 0 &&
                metadata.height != 0 &&
                (formatHolder.format == null ||
                        formatHolder.format.width != metadata.width ||
                        formatHolder.format.height != metadata.height)) {
            formatHolder.format = createFormat(metadata.width, metadata.height);
            rc = true;
        }
        return rc;
    }

    private static MediaFormat createFormat(int width, int height) {
        return MediaFormat.createVideoFormat(
                MediaFormat.NO_VALUE,
                MimeTypes.VIDEO_H264,
                MediaFormat.NO_VALUE,
                VersionUtil.hasJellyBeanMR2() ? BUFFER_SIZE : 0,
                MediaFormat.NO_VALUE,
                width,
                height,
                null);
    }

    /**
     * Copies through a read-only view, so the source buffer's own position and limit stay
     * untouched. The limit is set before the position so that an offset beyond the view's old
     * limit does not throw. Example: offset 188 and numBytes 100 give the view [188, 288) and
     * advance the destination by 100.
     */
    private int copyBytes(final ByteBuffer source, final int offset, final int numBytes, final ByteBuffer destination) throws InterruptedException {
        final ByteBuffer dup = source.asReadOnlyBuffer();
        dup.limit(offset + numBytes);
        dup.position(offset);
        destination.put(dup);
        return numBytes;
    }
}
