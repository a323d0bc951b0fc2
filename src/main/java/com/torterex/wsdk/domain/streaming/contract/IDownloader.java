/*
 * Contract for a source that fills Segment buffers with stream data on each fill call, between
 * start and stop, together with a shared instance that does nothing.
 */
package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

public interface IDownloader {
    void fill(Segment segment) throws IOException, IllegalStateException, InterruptedException;

    void start();

    void stop();

    /**
     * This instance's fill leaves the segment untouched, and its start and stop have no effect.
     */
    static final IDownloader EMPTY = new IDownloader() {
        @Override
        public void fill(Segment segment) throws IOException, IllegalStateException,
                InterruptedException {
            // no op
        }

        @Override
        public void start() {
            // no op
        }

        @Override
        public void stop() {
            // no op
        }
    };
}
