/*
 * Drives one ExoPlayer instance over a single sample source. prepare creates the player and asks
 * the renderer factory for a video renderer, an audio renderer or both. The player itself is
 * prepared only once every renderer slot is filled and a valid surface has arrived through
 * surfaceReady. Surfaces reach the video renderer as MSG_SET_SURFACE messages, and
 * surfaceDestroyed disables that renderer until a later valid surface enables it again. Play and
 * pause each register one command on a MultiSubjectObservable and complete a request task, while
 * player state callbacks register or complete a second task around buffering. seekTo, isPlaying,
 * getPlayWhenReady and getDuration use the player directly, so they need prepare to have run and
 * release not to have run.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

public class ExoPlayerController implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

    public interface IVideoResolutionObserver {
        /**
         * No-op observer used when the constructor receives a null resolution observer, so
         * onVideoSizeChanged can call it without a check.
         */
        IVideoResolutionObserver EMPTY = new IVideoResolutionObserver() {
            @Override
            public void onVideoResolution(int width, int height) {}
        };

        void onVideoResolution(int width, int height);
    }

    public final static String TAG = ExoPlayerController.class.getSimpleName();

    /**
     * These are controller states, separate from ExoPlayer's playback states; pushSurface and
     * pushTrackSelection act only in STATE_READY.
     */
    private static final int STATE_IDLE      = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_READY     = 3;
    /**
     * Task names on pauseResumeObservable: the first marks a play or pause request, and the second
     * tracks whether the player is outside the buffering state.
     */
    private static final String PAUSE_RESUME_REQUESTED_TASK = "pause_resume_requested";
    private static final String READY_FOR_PAUSE_RESUME_TASK = "ready_for_pause_resume";

    private final IVideoResolutionObserver videoResolutionObserver;
    private final IVideoStatusObserver videoStatusObserver;
    /**
     * Holds one slot per renderer kind the factory implements and is sized once in the
     * constructor; createRenderers fills the slots and release clears them.
     */
    private final TrackRenderer[] renderers;
    private final IRendererFactory rendererFactory;
    private final SampleSource sampleSource;
    private final Handler eventHandler;
    private ICanvasHolder canvasHolder;
    /**
     * The default outside listener ignores every event, so onPlayerStateChanged can forward
     * without a null check until setOnPlayerEventListener replaces it.
     */
    private ExoPlayer.Listener playerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        @Override
        public void onPlayWhenReadyCommitted() {}

        @Override
        public void onPlayerError(ExoPlaybackException error) {}
    };
    /**
     * -1 means no video renderer exists, either because the factory cannot make one or because
     * release has run.
     */
    private int videoRendererIndex = -1;
    private int state;
    /**
     * Set once player.prepare has run, so a later valid surface only enables the video renderer
     * again instead of preparing a second time.
     */
    private boolean playerPrepared;
    private ExoPlayer player;
    private final MultiSubjectObservable pauseResumeObservable = new MultiSubjectObservable(true);

    /**
     * Starts playback when the observable completes it; the null check covers completion after
     * release.
     */
    private final ICompletable playCommand = new ICompletable() {
        @Override
        @MainThread
        public void onComplete() {
            if (player != null) {
                Log.d(TAG, "setPlayWhenReady true");
                player.setPlayWhenReady(true);
            }
        }
    };

    private final ICompletable pauseCommand = new ICompletable() {
        @Override
        @MainThread
        public void onComplete() {
            if (player != null) {
                Log.d(TAG, "setPlayWhenReady false");
                player.setPlayWhenReady(false);
            }
        }
    };

    public ExoPlayerController(final SampleSource sampleSource,
                               final IVideoResolutionObserver videoMetadataObserver,
                               final IVideoStatusObserver videoStatusObserver,
                               final IRendererFactory rendererFactory,
                               final Handler eventListener) {
        this.eventHandler = eventListener;
        this.videoResolutionObserver = videoMetadataObserver == null ? IVideoResolutionObserver.EMPTY : videoMetadataObserver;
        this.videoStatusObserver = videoStatusObserver;
        this.rendererFactory = rendererFactory;
        this.sampleSource = sampleSource;
        // Counts renderer kinds. A factory implementing both interfaces gives 2 slots, with video
        // at 0 and audio at 1, and one implementing only the video interface gives 1 slot.
        int numRenderers = 0;
        if (this.rendererFactory instanceof IVideoRendererFactory) ++numRenderers;
        if (this.rendererFactory instanceof IAudioRendererFactory) ++numRenderers;
        renderers = new TrackRenderer[numRenderers];
        state = STATE_IDLE;
    }

    public void prepare()
    {
        Log.d(TAG, "prepare");
        // Build the player and associated objects.
        player = ExoPlayer.Factory.newInstance(renderers.length, 0, 0);
        // The controller registers itself so that buffering changes reach onPlayerStateChanged.
        // createRenderers may then prepare the player at once if a valid surface is already set.
        player.addListener(this);
        createRenderers();
        // Both tasks start registered after prepare; updatePauseResumeCommand and
        // onPlayerStateChanged complete them later.
        pauseResumeObservable.registerTask(PAUSE_RESUME_REQUESTED_TASK);
        pauseResumeObservable.registerTask(READY_FOR_PAUSE_RESUME_TASK);
    }

    @MainThread
    public void resume()
    {
        Log.d(TAG, "resume");
        updatePauseResumeCommand(true);
    }

    @MainThread
    public void pause()
    {
        Log.d(TAG, "pause");
        updatePauseResumeCommand(false);
    }

    @MainThread
    private void updatePauseResumeCommand(final boolean play) {
        Log.d(TAG, "updatePauseResumeCommand," + play);
        // Swaps the commands so only the latest request stays registered: resume removes
        // pauseCommand and adds playCommand, and pause does the reverse.
        pauseResumeObservable.unregister(play ? pauseCommand : playCommand);
        pauseResumeObservable.register(play ? playCommand : pauseCommand);
        // The request task is registered again before it is completed, so every call gives a new
        // completion instead of relying on an earlier one.
        pauseResumeObservable.registerTask(PAUSE_RESUME_REQUESTED_TASK);
        pauseResumeObservable.taskCompleted(PAUSE_RESUME_REQUESTED_TASK);
    }

    @MainThread
    public void release()
    {
        Log.d(TAG, "release");
        // The player is released and set to null so the commands and getCurrentPosition see no
        // player. Clearing the renderer slots makes maybePreparePlayer return early until
        // createRenderers fills them again.
        if (player != null) {
            player.release();
            player = null;
        }
        videoRendererIndex = -1;
        for (int i = 0; i < renderers.length; i++) {
            renderers[i] = null;
        }
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public Handler getEventHandler() {
        return eventHandler;
    }

    private Surface currentSurface() {
        return canvasHolder != null ? canvasHolder.getSurface() : null;
    }

    private void clearSurface() {
        canvasHolder = null;
        pushSurface(true);
    }

    /**
     * Disables the video renderer, then sends it a null surface and waits for the playback
     * thread.
     */
    private void detachSurface() {
        canvasHolder = null;
        // The renderer is disabled before the null surface is sent. The blocking send returns only
        // after the playback thread has handled the message, so the old surface can be torn down
        // afterwards.
        pushTrackSelection(videoRendererIndex, false);
        pushSurface(true);
    }

    private void createRenderers() {
        // If the controller is already in STATE_READY, the current player is stopped before its
        // renderers are replaced.
        if (state == STATE_READY) {
            player.stop();
        }

        // Clearing the flag makes maybePreparePlayer call player.prepare again with the new
        // renderer array.
        playerPrepared = false;
        state = STATE_PREPARING;
        int index = 0;
        if (rendererFactory instanceof IVideoRendererFactory) {
            // The video renderer takes index 0 when present, and the audio renderer takes the next
            // free index.
            videoRendererIndex = index++;
            this.renderers[videoRendererIndex] = ((IVideoRendererFactory) rendererFactory).createVideoRenderer(sampleSource,  this);
        }
        if (rendererFactory instanceof IAudioRendererFactory) {
            renderers[index++] = ((IAudioRendererFactory) rendererFactory).createAudioRenderer(sampleSource,  this);
        }
        state = STATE_READY;
        // Preparation finishes here only if a valid surface was already supplied through
        // surfaceReady; otherwise it waits for that call.
        maybePreparePlayer();
    }

    private void pushSurface(boolean blockForSurfacePush) {
        // Surface pushes made before the renderers exist are dropped; maybePreparePlayer repeats
        // the push once everything is in place.
        if (state != STATE_READY) {
            return;
        }

        if (player == null) {
            Log.w(TAG, "pushSurface: null player");
            return;
        }

        Surface surface = currentSurface();
        TrackRenderer videoRenderer = getVideoRenderer();
        if (videoRenderer != null) {
            // The blocking form waits for the playback thread to apply the surface and is used
            // when removing one; attaching a surface uses the non-blocking form.
            if (blockForSurfacePush) {
                player.blockingSendMessage(
                        videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            } else {
                player.sendMessage(
                        videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        }
    }

    /**
     * Passes infinity to setRendererEnabled as the enabled flag for the renderer at rendererIndex.
     * The call does nothing before STATE_READY or after release.
     */
    private void pushTrackSelection(final int rendererIndex, final boolean infinity) {
        Log.d(TAG, "pushTrackSelection type/state/allow, " + rendererIndex + "," + state + ","+infinity);
        if (state != STATE_READY) {
            return;
        }

        if (player == null) {
            Log.w(TAG, "pushTrackSelection: null player");
            return;
        }

        player.setRendererEnabled(rendererIndex, infinity);
    }

    private void maybePreparePlayer() {
        Log.d(TAG,"maybePreparePlayer");
        Surface surface = null;
        if (canvasHolder != null) {
            surface = canvasHolder.getSurface();
        }
        Log.d(TAG, "surface, " + (surface != null ? surface.toString() : "null"));

        // Any empty slot means createRenderers has not run yet, so preparation waits.
        for (TrackRenderer r : renderers) {
            if (r == null) {
                Log.d(TAG, "maybePreparePlayer: supported renderer not yet constructed");
                return;
            }
        }

        if (surface == null || !surface.isValid()) {
            // Not ready yet
            Log.d(TAG, "maybePreparePlayer: not ready yet");
            return;
        }

        // Initialize the player.
        pushSurface(false);
        // Prepares only once. Surfaces attached later are pushed to the renderer, which is enabled again.
        if (!playerPrepared) {
            // Every renderer is enabled before the single player.prepare call; with both video and
            // audio, indices 0 and 1 are enabled.
            for (int i = 0; i < renderers.length; ++i) {
                pushTrackSelection(i, true);
            }

            Log.d(TAG, "ExoPlayer.prepare");
            player.prepare(renderers);
            playerPrepared = true;
        } else if (videoRendererIndex != -1) {
            pushTrackSelection(videoRendererIndex, true);
        }
    }

    private void reportPlaybackError(Exception e) {
        Log.e(TAG, "Playback failed", e);
    }

    private TrackRenderer getVideoRenderer()
    {
        // Returns null when no video renderer was created or after release.
        return videoRendererIndex != -1 ?  renderers[videoRendererIndex] : null;
    }

    //----------------------------
    // ExoPlayer.Listener interface
    //----------------------------
    public void setOnPlayerEventListener(ExoPlayer.Listener playerListener) {
        // A null listener is ignored, and the previous one is kept.
        if (playerListener != null) this.playerListener = playerListener;
    }

    @Override
    @MainThread
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged playWhenReady/playbackState, " + playWhenReady + "," + playbackState);
        // Entering buffering registers the ready task again. Any other playback state, including
        // idle and ended, completes it.
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            pauseResumeObservable.registerTask(READY_FOR_PAUSE_RESUME_TASK);
        } else {
            pauseResumeObservable.taskCompleted(READY_FOR_PAUSE_RESUME_TASK);
        }

        playerListener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayWhenReadyCommitted() {}

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Playback errors are only logged and are not passed to either observer.
        reportPlaybackError(e);
    }

    //-----------------------------------------------
    // MediaCodecVideoTrackRenderer.EventListener
    //-----------------------------------------------
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "onVideoSizeChanged res w/h, " + width + "," + height);
        // Only width and height are forwarded; the rotation and the pixel aspect ratio are not
        // passed on.
        videoResolutionObserver.onVideoResolution(width, height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // NOOP
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        // Dropped-frame counts are passed straight to the status observer given to the
        // constructor.
        videoStatusObserver.onDroppedFrames(count, elapsed);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // NOOP
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // NOOP
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        // NOOP
    }


    public void surfaceReady(final ICanvasHolder canvasHolder) {
        Log.d(TAG, "surfaceReady");
        // Stores the holder, makes a non-blocking push to any running video renderer, and then
        // lets maybePreparePlayer prepare the player or enable the renderer again.
        this.canvasHolder = canvasHolder;
        pushSurface(false);
        maybePreparePlayer();
    }

    public void surfaceDestroyed() {
        Log.d(TAG, "surfaceDestroyed");
        detachSurface();
    }

    public long getCurrentPosition() {
        // Returns 0 when there is no player, as before prepare or after release.
        long pos = 0;
        if (player == null) {
            Log.w(TAG, "null exoplayer instance");
        } else {
            pos = player.getCurrentPosition();
        }
        return pos;
    }

    public boolean isPlaying() {
        // Counts as playing only in STATE_READY with playWhenReady set, so buffering with
        // playWhenReady true reports false.
        return player.getPlaybackState() == ExoPlayer.STATE_READY && player.getPlayWhenReady();
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public long getDuration() {
        return player.getDuration();
    }
}
