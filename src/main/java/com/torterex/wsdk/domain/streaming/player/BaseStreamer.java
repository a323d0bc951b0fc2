/*
 * Base for streamers that ties playback to a caller guid and scales the view to the video size.
 * Only a pause with the guid of the latest resume reaches the subclass pause. setSurface must run
 * first, since it builds the aspect handlers from the container and canvas view. Size changes go
 * through scheduleAspectUpdate, which posts to a static Handler and waits for the canvas surface
 * before updateAspectRatio runs.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.aspectRatio.AspectRatioHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitHeightHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.FitWidthHandler;
import com.torterex.wsdk.domain.streaming.aspectRatio.LandscapeToggleHandler;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;

abstract class BaseStreamer implements IStreamer {
    public static final String TAG = BaseStreamer.class.getSimpleName();

    /**
     * Shared by every instance; new Handler() binds to the Looper of the thread that first loads
     * this class, so aspect updates run there.
     */
    protected static final Handler handler = new Handler();

    protected final boolean useLtp;

    protected View surfaceContainer;
    protected ICanvasHolder canvasHolder;
    protected int aspectRatioStrategy;
    private SparseArray<AspectRatioHandler> aspectRatioHandlers = new SparseArray<>();
    private String listeningGuid = "";
    private AspectUpdater aspectUpdater = new AspectUpdater();

    public BaseStreamer(boolean useLtp) {
        this.useLtp = useLtp;
    }

    @Override
    public final void resume(String guid) {
        listeningGuid = guid;
        Log.d(TAG, "resume mOnlyListeningTo " + listeningGuid.substring(0, 4));
        resume();
    }

    protected abstract void resume();

    @Override
    public final void pause(String guid) {
        Log.d(TAG, "pause guid/mOnlyListeningTo," + guid + "," + listeningGuid);
        // TextUtils.equals also matches two nulls; resume("A") followed by pause("B") leaves
        // playback running.
        if (TextUtils.equals(listeningGuid, guid)) {
            pause();
        }
    }

    protected abstract void pause();

    @Override
    public void setAspectRatioStrategy(int strategyConstant) {
        this.aspectRatioStrategy = strategyConstant;
    }

    public synchronized void setSurface(final View view, final ICanvasHolder canvasHolder) {
        this.surfaceContainer = view;
        this.canvasHolder = canvasHolder;
        // The handlers keep references to the views, so they are rebuilt on every surface change.
        initAspectStrategies();
    }

    public ICanvasHolder getCanvasHolder() {
        return canvasHolder;
    }

    protected void updateAspectRatio(int w, int h) {
        Log.i(TAG, "updateAspectRatio w/h, " + w + "," + h);

        // An unknown strategy constant, or an empty map after a setSurface with null views, gives
        // null and the update is dropped.
        AspectRatioHandler aspectRatioHandler = aspectRatioHandlers.get(aspectRatioStrategy);
        if (aspectRatioHandler == null) {
            Log.w(TAG, "null aspectRatio");
            return;
        }

        aspectRatioHandler.setDimensions(w, h);
        aspectRatioHandler.onVideoSizeChanged();
    }

    protected void scheduleAspectUpdate(int w, int h) {
        aspectUpdater.set(w, h);
        handler.post(aspectUpdater);
    }

    private void initAspectStrategies() {
        Log.d(TAG, "initAspectStrategies");
        // Cleared first so that a setSurface with a missing view leaves no handlers bound to the
        // old views.
        aspectRatioHandlers.clear();
        if (surfaceContainer != null && canvasHolder != null && canvasHolder.getView() != null) {
            aspectRatioHandlers.put(2,
                                    new FitHeightHandler(surfaceContainer, canvasHolder.getView()));
            aspectRatioHandlers.put(1,
                                    new FitWidthHandler(surfaceContainer, canvasHolder.getView()));
            aspectRatioHandlers.put(3,
                                    new LandscapeToggleHandler(surfaceContainer, canvasHolder.getView()));
            // Constants 0 and 3 each get their own LandscapeToggleHandler instance.
            aspectRatioHandlers.put(0,
                                    new LandscapeToggleHandler(surfaceContainer, canvasHolder.getView()));
        }
    }

    /**
     * One instance serves every schedule; set overwrites the size and restarts the count, so a
     * second post before the first runs makes both runs use the latest size.
     */
    private class AspectUpdater implements Runnable {
        private int width;
        private int height;
        private int retries;

        public void set(int width, int height) {
            this.width = width;
            this.height = height;
            this.retries = 0;
        }

        @Override
        public void run() {
            // Trace: each run on a surface that is not ready raises retries, and a run that leaves
            // it at 1 to 9 reposts; the run that makes it 10 stops, giving at most ten runs over
            // about 90 ms of delay.
            if (canvasHolder.isSurfaceReady()) {
                updateAspectRatio(width, height);
            } else if (++retries < 10) {
                handler.postDelayed(BaseStreamer.this.aspectUpdater, 10);
            }
        }
    }
}
