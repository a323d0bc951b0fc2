/*
 * Lets the caller's listener hear the playback-ready signal once per start. start installs a
 * listener that forwards the first notifyPlaybackReady call from a subclass and then switches back
 * to a resting listener. The resting listener drops ready signals but still forwards errors, and
 * stop switches back to it as well. A null listener is replaced by a no-op, so delegate is never
 * null.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;

abstract class BaseDownloader implements IDownloader {
    private static final String TAG = BaseDownloader.class.getSimpleName();

    public static final Integer DEFAULT_PORT = 8080;
    private final OnPlaybackReadyListener delegate;

    /**
     * Resting listener: ignores ready signals and passes errors on to delegate.
     */
    private final OnPlaybackReadyListener errorForwarder = new OnPlaybackReadyListener() {
        @Override
        public void onPlaybackReady() {
        }

        @Override
        public void onError() {
            delegate.onError();
        }
    };

    private OnPlaybackReadyListener activeListener = errorForwarder;


    public BaseDownloader() {
        this(null);
    }

    public BaseDownloader(OnPlaybackReadyListener listener) {
        if (listener != null) {
            this.delegate = listener;
        } else {
            this.delegate = new OnPlaybackReadyListener() {
                @Override
                public void onPlaybackReady() {
                }

                @Override
                public void onError() {
                }
            };
        }
    }


    @Override
    public void start() {
        Log.d(TAG, "start");

        activeListener = new ReadyListener();
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");

        activeListener = errorForwarder;
    }


    protected void notifyPlaybackReady() {
        activeListener.onPlaybackReady();
    }


    private class ReadyListener implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            delegate.onPlaybackReady();
            // Switching back after the first forward makes later notifyPlaybackReady calls no-ops
            // until start runs again.
            activeListener = errorForwarder;
        }

        @Override
        public void onError() {
            delegate.onError();
        }
    }
}
