/*
 * Plays a stream through a thread pipeline into an ExoPlayer. A downloader thread fills pooled
 * segments, and a demux thread turns them into CopyDataInfo samples on a queue. A writer thread
 * copies those samples into a SampleExtractor, which a PreviewSampleSource hands to the player.
 * Metadata payloads, when a consumer is set, travel on a bounded queue to their own thread. Each
 * setupPipeline builds fresh pools, queues, threads and player, and teardownPipeline interrupts
 * and releases them all.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer.SampleSource;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IMetaDataConsumer;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.exoplayer.ExoPlayerController;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.PreviewSampleSource;
import com.torterex.wsdk.domain.streaming.player.exoplayer.SampleExtractor;

import java.io.IOException;
import java.nio.Buffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Streams video through a downloader, demux and writer thread pipeline into an ExoPlayer.
 */

public class MediaCodecStreamer extends BaseStreamer {
    public static final String TAG = MediaCodecStreamer.class.getSimpleName();

    private static final String DOWNLOADER_THREAD_NAME = "gp_downloader";
    private static final String DEMUX_THREAD_NAME = "gp_demux";
    private static final String WRITER_THREAD_NAME = "gp_writer";

    /**
     * Bound of the metadata queue; once it is full, the LTP demux drops further metadata payloads.
     */
    private static final int DEMUX_QUEUE_CAPACITY = 3;

    /**
     * Eight sample buffers of 65536 bytes each; the same count goes to the SampleExtractor.
     */
    private static final int SAMPLE_BUFFER_COUNT = 8;
    private static final int SAMPLE_BUFFER_SIZE = 65536;

    private final IDownloader downloader;
    private final IRendererFactory rendererFactory;
    /**
     * Not used by the pipeline: each setup creates its own copy queue, so entries left from a
     * teardown never reach the next writer thread.
     */
    private final BlockingQueue<CopyDataInfo> copyQueue = new LinkedBlockingQueue<>();
    private final IMetaDataConsumer metaDataConsumer;
    private Thread downloaderThread;
    private Thread demuxThread;
    private Thread writerThread;
    private Thread metaDataThread;
    private final long bufferingThresholdUs;

    private ExoPlayerController player;
    /**
     * Set at the end of setupPipeline and cleared by teardownPipeline; while it is true,
     * downloaderThread is non-null.
     */
    private boolean pipelineRunning;
    private IVideoStatusObserver statusObserver = IVideoStatusObserver.EMPTY;
    /**
     * Separate from the static Handler in the base class; it is the one handed to the player.
     */
    private final Handler handler = new Handler();

    private MediaCodecStreamer(Builder builder) {
        super(builder.useLtp);
        this.downloader = builder.downloader;
        this.rendererFactory = builder.rendererFactory;
        this.bufferingThresholdUs = builder.bufferingThresholdUs;
        this.metaDataConsumer = builder.metaDataConsumer;
    }

    @Override
    public void resume() {
        // A pipeline whose downloader ended on a read error is dead, and is built again.
        if (pipelineRunning && !downloaderThread.isAlive()) {
            teardownPipeline();
        }
        // Also runs after a dead-pipeline teardown, so one resume clears and rebuilds; a live
        // pipeline is left untouched.
        if (!pipelineRunning) {
            setupPipeline();
        }
    }

    @Override
    public void pause() {
        Log.i(TAG, "pause");
        // Pause discards the whole pipeline; the next resume builds new threads and a new player.
        teardownPipeline();
    }

    @Override
    public void teardown() {
        Log.i(TAG, "pause");
        teardownPipeline();
    }

    @Override
    public synchronized void setSurface(final View surfaceContainer, final ICanvasHolder canvasHolder) {
        super.setSurface(surfaceContainer, canvasHolder);

        // Registered after super.setSurface so it lands on the holder just stored. Callbacks reach
        // whichever player is current, and do nothing when no pipeline exists.
        getCanvasHolder().setSurfaceListener(new OnSurfaceStatusChangedListener() {
            @Override
            public void onSurfaceReady(Surface surface, int width, int height) {
                if (player != null) {
                    player.surfaceReady(getCanvasHolder());
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                if (player != null) {
                    player.surfaceDestroyed();
                }
            }
        });
    }

    private void setupPipeline() {
        Log.i(TAG, "setupPipeline");
        // One pool links the downloader, which takes empty segments, with the demux, which takes
        // filled ones; the extractor and writer receive it too.
        final ByteBufferPool segmentPool = new ByteBufferPool.Builder().build();

        DownloaderThread downloaderWorker = new DownloaderThread(downloader, segmentPool);
        downloaderThread = new Thread(downloaderWorker, DOWNLOADER_THREAD_NAME);
        // Started before the demux exists; filled segments wait in the pool until the demux thread
        // takes them.
        downloaderThread.start();

        final BlockingQueue<byte[]> metaDataQueue =
                metaDataConsumer == null ? null : new ArrayBlockingQueue<byte[]>(DEMUX_QUEUE_CAPACITY);
        // A new queue per setup; the demux's video PidStream writes into it and the writer thread
        // reads it.
        final BlockingQueue<CopyDataInfo> pipelineCopyQueue = new LinkedBlockingQueue<>();
        IDemux demux = createDemux(
                new PidStream[]{
                        new PidStream(StreamingConstants.TransportStreamPid.DEFAULT_VIDEO.pid(),
                                new H264EsParser(),
                                pipelineCopyQueue)},
                metaDataQueue);
        DemuxThread demuxWorker = new DemuxThread(demux, segmentPool);
        demuxThread = new Thread(demuxWorker, DEMUX_THREAD_NAME);
        demuxThread.start();

        if (metaDataConsumer != null) {
            metaDataThread = new Thread(new MetaDataThread(metaDataQueue, metaDataConsumer), "gp_metadata_consumer");
            metaDataThread.start();
        } else {
            metaDataThread = null;
        }

        final ByteBufferPool samplePool = new ByteBufferPool.Builder()
                .setBufferCount(SAMPLE_BUFFER_COUNT)
                .setBufferSize(SAMPLE_BUFFER_SIZE)
                .build();

        final SampleExtractor sampleExtractor = new SampleExtractor(SAMPLE_BUFFER_COUNT, segmentPool, samplePool);
        WriterThread writerWorker = new WriterThread(pipelineCopyQueue, sampleExtractor, segmentPool);
        writerThread = new Thread(writerWorker, WRITER_THREAD_NAME);
        writerThread.start();

        // Must come before the player is built: createSampleSource replaces statusObserver with
        // the source, and the next line passes that field on.
        final SampleSource sampleSource = createSampleSource(sampleExtractor);
        player = new ExoPlayerController(sampleSource, new ResolutionObserver(), statusObserver, rendererFactory, handler);
        player.surfaceReady(getCanvasHolder());
        player.prepare();
        player.resume();
        // Set only after the player has been prepared and resumed.
        pipelineRunning = true;
    }

    private void teardownPipeline() {
        Log.i(TAG, "begin: teardownPipeline");
        // Threads are interrupted, not joined, so they can still be finishing while a new setup
        // starts; each setup's own pools and queues keep old and new threads apart.
        if (downloaderThread != null) {
            Log.i(TAG, "interrupt " + downloaderThread.getName());
            downloaderThread.interrupt();
            downloaderThread = null;
        }
        if (demuxThread != null) {
            Log.i(TAG, "interrupt " + demuxThread.getName());
            demuxThread.interrupt();
            demuxThread = null;
        }
        if (writerThread != null) {
            Log.i(TAG, "interrupt " + writerThread.getName());
            writerThread.interrupt();
            writerThread = null;
        }
        // The player is paused before release, and the field is cleared so surface callbacks stop
        // reaching it.
        if (player != null) {
            player.pause();
            player.release();
            player = null;
        }
        if (metaDataThread != null) {
            metaDataThread.interrupt();
            metaDataThread = null;
        }
        pipelineRunning = false;
        Log.i(TAG, "end: teardownPipeline");
    }

    /**
     * Takes an empty segment, fills it, flips it for reading and hands it to the demux. An
     * IOException or IllegalStateException ends the thread; the next resume builds the pipeline
     * again.
     * downloader.stop() always runs, including on interrupt.
     */
    private static class DownloaderThread extends PipelineWorker {
        private final IDownloader downloader;

        public DownloaderThread(IDownloader downloader, ByteBufferPool pool) {
            super(pool);
            this.downloader = downloader;
        }

        @Override
        protected void work() throws InterruptedException {
            try {
                downloader.start();
                while (!Thread.currentThread().isInterrupted()) {
                    Segment segment = pool.takeEmpty();
                    if (segment == null) {
                        Log.i(TAG, "invalid segment, assume CANCEL");
                        return;
                    }

                    // fill may add nothing, so it repeats until the segment holds data or the
                    // thread is interrupted.
                    while (segment.size() == 0 && !Thread.currentThread().isInterrupted()) {
                        downloader.fill(segment);
                    }

                    // An interrupt during filling ends the thread without handing this segment on.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    ((Buffer) segment.buffer()).flip();
                    // The flip above sets the limit to the bytes written and the position to zero,
                    // so the demux reads exactly the filled range.
                    pool.putFilled(segment);
                }
            } catch (IllegalStateException ise) {
                Log.i(TAG, "IllegalStateException " + Thread.currentThread().getName());
            } catch (IOException ioe) {
                Log.i(TAG, "IOException " + Thread.currentThread().getName());
            } finally {
                downloader.stop();
            }
        }
    }

    /**
     * Takes filled segments and runs them through the demux; a segment taken after an interrupt is
     * not processed.
     */
    private static class DemuxThread extends PipelineWorker {
        private final IDemux demux;

        public DemuxThread(IDemux demux, ByteBufferPool pool) {
            super(pool);
            this.demux = demux;
        }

        @Override
        protected void work() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                Segment segment = pool.takeFilled();
                if (!Thread.currentThread().isInterrupted()) {
                    demux.process(segment);
                }
            }
        }
    }

    /**
     * take blocks until the demux queues a sample; an interrupt while waiting throws
     * InterruptedException, which PipelineWorker handles.
     */
    private static class WriterThread extends PipelineWorker {
        private final BlockingQueue<CopyDataInfo> copyQueue;
        private final SampleExtractor sampleExtractor;

        public WriterThread(BlockingQueue<CopyDataInfo> copyQueue, SampleExtractor sampleExtractor, ByteBufferPool pool) {
            super(pool);
            this.copyQueue = copyQueue;
            this.sampleExtractor = sampleExtractor;
        }

        @Override
        protected void work() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                CopyDataInfo cdi = copyQueue.take();
                if (!Thread.currentThread().isInterrupted()) {
                    sampleExtractor.write(cdi);
                }
            }
        }
    }

    /**
     * Runs work() and turns an InterruptedException into a logged exit with the interrupt flag set
     * again, so the thread still reads as interrupted afterwards.
     */
    private abstract static class PipelineWorker implements Runnable {
        protected final ByteBufferPool pool;

        public PipelineWorker(ByteBufferPool pool) {
            this.pool = pool;
        }

        @Override
        public void run() {
            try {
                work();
            } catch (InterruptedException e) {
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                Thread.currentThread().interrupt();
            }
        }

        protected abstract void work() throws InterruptedException;
    }

    private IDemux createDemux(PidStream[] pidStreams, final BlockingQueue<byte[]> metaDataQueue) {
        // Passthrough mode gets no metadata queue, so with useLtp false a metadata thread still
        // starts but receives nothing.
        return useLtp ?
                new LtpDemux(pidStreams, metaDataQueue) :
                new PassthroughDemux(pidStreams);
    }

    private SampleSource createSampleSource(SampleExtractor sampleExtractor) {
        final PreviewSampleSource source = new PreviewSampleSource(sampleExtractor, 1, bufferingThresholdUs);
        // The source doubles as the status observer, so each setup hands the player the observer
        // of its own new source.
        statusObserver = source;
        return source;
    }

    /**
     * Schedules an aspect update only when the size changes. It starts at 0 by 0, so the first
     * nonzero size always triggers one. Each setup makes a new observer, so a rebuilt pipeline
     * applies the size again.
     */
    private class ResolutionObserver implements ExoPlayerController.IVideoResolutionObserver {
        private int videoWidth;
        private int videoHeight;

        @Override
        public void onVideoResolution(int w, int h) {
            if (videoWidth != w || videoHeight != h) {
                Log.i(TAG, "onVideoResolution old/new w/h, " + videoWidth + "," + videoHeight + "," + w + "," + h);
                videoWidth = w;
                videoHeight = h;

                scheduleAspectUpdate(w, h);
            }
        }
    }

    /**
     * Blocks on the bounded queue and hands each payload to the consumer on this thread; an
     * interrupt while waiting ends the loop.
     */
    private class MetaDataThread implements Runnable {
        private final IMetaDataConsumer metaDataConsumer;
        private final BlockingQueue<byte[]> metaDataQueue;

        public MetaDataThread(final BlockingQueue<byte[]> metaDataQueue, final IMetaDataConsumer metaDataConsumer) {
            this.metaDataConsumer = metaDataConsumer;
            this.metaDataQueue = metaDataQueue;
        }

        @Override
        public void run() {
            try {
                consumeMetaData();
            } catch (InterruptedException e) {
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                Thread.currentThread().interrupt();
            }
        }

        private void consumeMetaData() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] metaData = metaDataQueue.take();
                metaDataConsumer.handleMetaData(metaData);
            }
        }
    }

    public static class Builder {
        /**
         * Defaults are LTP on and the EMPTY downloader; metadata handling stays off unless a
         * consumer is set.
         */
        private boolean useLtp = true;
        private IDownloader downloader = IDownloader.EMPTY;
        private IVideoRendererFactory rendererFactory;
        private View containerView;
        private ICanvasHolder canvasHolder;
        private long bufferingThresholdUs;
        private IMetaDataConsumer metaDataConsumer;

        public Builder setUseLtp(boolean useLtp) {
            this.useLtp = useLtp;
            return this;
        }

        public Builder setDownloader(IDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setRendererFactory(IVideoRendererFactory rendererFactory) {
            this.rendererFactory = rendererFactory;
            return this;
        }

        public Builder setContainerView(View view) {
            this.containerView = view;
            return this;
        }

        public Builder setCanvasHolder(ICanvasHolder holder) {
            this.canvasHolder = holder;
            return this;
        }

        public Builder setBufferingThresholdUs(long bufferingThresholdUs) {
            this.bufferingThresholdUs = bufferingThresholdUs;
            return this;
        }

        public Builder setMetaDataConsumer(IMetaDataConsumer metaDataConsumer) {
            this.metaDataConsumer = metaDataConsumer;
            return this;
        }

        /**
         * build calls setSurface, which makes the aspect handlers and registers the surface
         * listener, so no separate surface call is needed.
         */
        public MediaCodecStreamer build() {
            final MediaCodecStreamer streamer = new MediaCodecStreamer(this);
            streamer.setSurface(containerView, canvasHolder);
            return streamer;
        }
    }
}
