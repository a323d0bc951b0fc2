package com.torterex.wsdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ViewAnimator;

import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.setting.GpSettingGateway;
import com.torterex.wsdk.domain.streaming.StreamingPreferences;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IMetaDataConsumer;
import com.torterex.wsdk.domain.streaming.contract.IStreamer;
import com.torterex.wsdk.domain.streaming.contract.OnPlaybackReadyListener;
import com.torterex.wsdk.domain.streaming.downloader.DownloaderFactory;
import com.torterex.wsdk.domain.streaming.player.MediaCodecStreamer;
import com.torterex.wsdk.domain.streaming.player.exoplayer.DefaultRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;
import com.torterex.wsdk.service.PreviewService;

import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * A view that streams and displays the live preview of a camera.
 *
 * <p>Representation of preview, starting, overlay.  Overlay will display a status child
 * such as "Camera Off, Camera Busy, etc" when the overlay is shown or
 * else hidden to disclose the next child.</p>
 */
public class PreviewWindow extends ViewAnimator implements CameraObserver  {
    public static final String TAG = "Preview";
    /**
     * These values are child indices of this ViewAnimator, so they must follow the order of the
     * children inflated from the layout.
     */
    private static final int STATUS_PREVIEW_READY = 0;
    private static final int STATUS_STARTING = 1;
    private static final int STATUS_UNKNOWN = 2;
    private static final int STATUS_CAMERA_BUSY = 3;
    private static final int STATUS_UNSUPPORTED = 4;
    private static final int STATUS_UNSUPPORTED_MODEL = 5;
    private static final int STATUS_SETTINGS_MENU = 6;
    private static final int STATUS_PLAYBACK_MENU = 7;
    /**
     * Indices up to initialChildCount use NEAR and higher ones use FAR, so a newer pending switch
     * only replaces one of its own kind.
     */
    private static final int MSG_SHOW_NEAR_CHILD = 1;
    private static final int MSG_SHOW_FAR_CHILD = 2;
    private static final String TASK_PREVIEW_RESUMED = "preview_task_resumed";
    private static final String TASK_NEEDS_NEW_PLAYER = "preview_needs_new_player";
    private static final String TASK_STREAMER_CREATED = "preview_streamer_created";
    private static final String TASK_CAMERA_ON = "preview_camera_on";
    /**
     * This is the minimum spacing between applied child switches, so short states such as
     * "Starting" stay visible briefly.
     */
    private static final int SWITCH_DELAY_MS = 1000;
    private static final String PLAYER_THREAD_NAME = "gp_create_player";
    /**
     * Judging by the completion comment below, listeners run once every registered task is
     * completed, and re-registering a task blocks them again.
     */
    private final MultiSubjectObservable playerTasks = new MultiSubjectObservable(true);
    private final MultiSubjectObservable previewTasks = new MultiSubjectObservable(true);
    /**
     * This is a single worker, so codec checks and player creation never overlap.
     */
    private ExecutorService playerExecutor = createPlayerExecutor();
    private ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * This holds the last index passed to setDisplayedChild, even if its switch is still queued,
     * and is used to drop repeated requests.
     */
    private int pendingChild = 0; // latest target child index
    private GoProCamera camera;
    private CameraFacade cameraFacade;
    private IStreamer streamer = IStreamer.EMPTY;
    private OnTapListener tapListener;
    private IPreviewTracker tracker = null;
    /**
     * The handler runs on the looper of the thread that builds the view, so switches apply on the
     * UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The index travels in arg1, as set in setDisplayedChild.
            int childIndex = msg.arg1;
            // only show child if not already displayed
            if (getDisplayedChild() != childIndex) {
                Log.d(TAG, "set displayed child: " + childIndex);
                // This goes straight to the ViewAnimator to skip the throttling override and avoid
                // re-queuing.
                applyDisplayedChild(childIndex);
                if (childIndex == STATUS_UNSUPPORTED) {
                    if (tracker != null)
                        tracker.trackPreview("Incompatible settings: " +
                                cameraFacade.getVideoResolutionText() + "/" +
                                cameraFacade.getFrameRateText() + "/" +
                                (camera.isProtuneOn() ? "On" : "Off"));
                }
            }
        }
    };
    private boolean resumed;
    private PlaybackErrorListener playbackErrorListener = new NoOpPlaybackErrorListener();
    private boolean ltpSupported;
    private int aspectRatioStrategy = 3;
    private ICanvasHolder canvasHolder;
    private View progressView;
    private View startingTextView;
    private final String sessionId = UUID.randomUUID().toString();
    private boolean cameraOn;
    private boolean cameraRestarting = false;
    private IVideoRendererFactory rendererFactory;
    private IMetaDataConsumer metaDataConsumer;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    private boolean avcSupported = true;
    /**
     * This runs on the player thread because the codec and UDP checks are kept off the UI thread.
     * The streamer itself is built back on the UI thread.
     */
    private final Callable<Void> createPlayerTask = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            final StreamingPreferences.AvcCodecSupportResult avcCodecSupportResult =
                    new StreamingPreferences.AvcCodecSupportResult() {
                        @Override
                        public void onAvcCodecSupportResult(boolean isSupported) {
                            avcSupported = isSupported;
                            if (!isSupported && tracker != null) {
                                tracker.onJBDeviceWithUnsupportedCodec();
                            }
                        }
                    };
            StreamingPreferences.checkAvcCodecSupported(getContext(), avcCodecSupportResult);
            StreamingPreferences.checkUdpReceiveSupported(getContext());
            final boolean udpSupported = StreamingPreferences.isUdpReceiveSupported(getContext());

            // create the streamer on the main thread, only if the window is still resumed
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "preview, mIsResumed," + resumed);
                    // The window may have been paused while the checks ran. In that case no
                    // streamer is built, and TASK_STREAMER_CREATED stays open.
                    if (resumed == true) {
                        // LTP is used only when both the camera and the device's UDP receive allow
                        // it.
                        createPlayer(ltpSupported && udpSupported);

                        // This completes one of the three preview conditions, so the streamer can
                        // resume once the window is resumed and the camera is on.
                        previewTasks.taskCompleted(TASK_STREAMER_CREATED);
                        updateDisplayedStatus(getPreviewStatusResource());
                    }
                }
            });
            return null;
        }
    };
    private int initialChildCount;

    public PreviewWindow(Context context) {
        this(context, null);
    }

    public PreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.include_preview_window, this, true);

        // make the transitions look better, especially between "Starting..." and "Can't Preview..."
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);

        // This must run before setOnTapListener, which uses the views bound here.
        bindViews();

        // No player is created until onResume completes this task.
        playerTasks.registerTask(TASK_PREVIEW_RESUMED);
        playerTasks.register(new ICompletable() { // all tasks complete: submit player creation to executor
            @Override
            public void onComplete() {
                Log.d(MultiSubjectObservable.TAG, "preview_ CREATE PLAYER");
                playerExecutor.submit(createPlayerTask);
                // This blocks further player creation until setCamera completes the task again, so
                // each camera gets exactly one player build.
                playerTasks.registerTask(TASK_NEEDS_NEW_PLAYER);
            }
        });

        // The streamer resumes only when the window is resumed, a streamer was created and the
        // camera is on. onPause, setCamera or power-off reopen the matching task.
        previewTasks.registerTask(TASK_PREVIEW_RESUMED);
        previewTasks.registerTask(TASK_STREAMER_CREATED);
        previewTasks.registerTask(TASK_CAMERA_ON);
        previewTasks.register(new ICompletable() {
             @Override
             public void onComplete() {
                 // The completion may arrive off the UI thread, and the window may be paused by
                 // the time it runs, so resumed is checked again.
                 post(new Runnable() {
                     @Override
                     public void run() {
                         if (resumed) {
                             resumeStreamer(); // run on main thread
                         }
                     }
                 });
             }
        });

        // This counts the children inflated above, before any are added later, and is the NEAR/FAR
        // boundary.
        initialChildCount = getChildCount();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new player executor is created whenever the previous one was shut down. Detach shuts both
        // executors down, and while they are shut down, setDisplayedChild requests are ignored.
        if (playerExecutor.isShutdown()) {
            playerExecutor = createPlayerExecutor();
        }

        if (taskExecutor.isShutdown()) {
            taskExecutor = Executors.newSingleThreadExecutor();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d(TAG, "preview window detach");
        // shutdownNow interrupts a throttle sleep in progress and drops queued switches.
        playerExecutor.shutdownNow();
        taskExecutor.shutdownNow();
    }

    @Override
    public boolean performClick() {
        // The result is true only if a tap listener consumed the click.
        super.performClick();

        boolean handled = false;
        if (tapListener != null) {
            tapListener.execute();
            handled = true;
        }
        return handled;
    }

    @MainThread
    public void onResume() {
        Log.d(TAG, "onResume");
        // These run before the camera check below, so a missing camera still leaves both task sets
        // marked resumed.
        resumed = true;
        playerTasks.taskCompleted(TASK_PREVIEW_RESUMED);
        previewTasks.taskCompleted(TASK_PREVIEW_RESUMED);

        if (camera == null) {
            throw new IllegalArgumentException("Requires an instance of GoProCamera.  Must call #setCamera before #onResume.");
        }

        // used to determine when we are restarting or Showing Preview
        // must prime this value to true, or else we might paint prematurely
        // from onResume to the first observer callback.
        if (getDisplayedChild() == STATUS_STARTING)
            cameraRestarting = !camera.isCameraReady() || !camera.isBOSSReady();

        // Being registered as an observer is also what updateDisplayedStatus checks before showing
        // the preview child.
        camera.registerObserver(this);
    }

    @MainThread
    public void onPause() {
        Log.d(TAG, "onPause");
        resumed = false;
        // This re-blocks player creation and streamer resume until the next onResume.
        playerTasks.registerTask(TASK_PREVIEW_RESUMED);
        previewTasks.registerTask(TASK_PREVIEW_RESUMED);

        camera.unregisterObserver(this);

        // A pause happens even if the streamer is EMPTY. The preview service is told to stop for
        // this camera.
        streamer.pause(sessionId);
        stopPreviewService(getContext(), camera.getGuid());
    }

    @Override
    public void setDisplayedChild(final int index) {
        // queue up messages to the ui thread, spaced out so display child changes do not follow each other too quickly
        try {
            if (!taskExecutor.isShutdown()) {
                // Repeated requests for the pending index are dropped, but pendingChild is still
                // overwritten.
                if (pendingChild != index) {
                    taskExecutor.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The task sleeps after sending, so queued switches are applied at
                            // least SWITCH_DELAY_MS apart in submission order.
                            int what = index <= initialChildCount ?
                                    MSG_SHOW_NEAR_CHILD : MSG_SHOW_FAR_CHILD;
                            // Only the latest unapplied message of the same kind is kept.
                            handler.removeMessages(what);
                            handler.sendMessage(Message.obtain(handler, what, index, 0));
                            Thread.sleep(SWITCH_DELAY_MS);  // throttle display changes
                            return null;
                        }
                    });
                }
                pendingChild = index;
            }
        } catch (RejectedExecutionException e) {
            // executor was shut down while submitting
        }
    }

    private void applyDisplayedChild(int index) {
        super.setDisplayedChild(index);
    }

    @Override
    public void onDataChanged(EnumSet<CameraFields> changedFields) {
        // NOTE: order matters here !! The evaluation of camera ready state and camera power
        // needs to be evaluated before calculating status (which uses that data).  Do not lump all
        // the post() calls above any intermediary evaluations, such as camera ready.
        if (changedFields.contains(CameraFields.CameraReady)) {
            // This setting is sent every time CameraReady changes while the facade reports the
            // camera ready for preview.
            if (cameraFacade.isCameraReadyForPreview())
                new GpSettingGateway(camera).setSetting("/camera/PV", 2);
            // cameraRestarting is updated here, before the status block below reads it.
            if (camera.isCameraReady()) {
                // BOSS not ready? lets go to waiting status - this is the initial state
                if (!camera.isBOSSReady()) {
                    cameraRestarting = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setDisplayedChild(STATUS_STARTING);
                            Log.i(TAG, "READY displayed child " + getDisplayedChild() + " mFlagCameraRestarting " + cameraRestarting);
                        }
                    });
                } else {
                    cameraRestarting = false;
                }
            }
        }

        // turned camera power on or off
        if (changedFields.contains(CameraFields.CameraPower)) {
            boolean cameraOn = camera.isCameraOn();
            // detect if we go from camera on to off (and vice versa)
            if (this.cameraOn != cameraOn) {
                // Only on/off edges touch TASK_CAMERA_ON, so repeated power reports with the same
                // value change nothing.
                this.cameraOn = cameraOn;
                if (this.cameraOn)
                    previewTasks.taskCompleted(TASK_CAMERA_ON);
                else
                    previewTasks.registerTask(TASK_CAMERA_ON);
            }
        }

        // determine if the displayed status needs to be updated
        if (changedFields.contains(CameraFields.CameraPower) || changedFields.contains(CameraFields.General)
                || changedFields.contains(CameraFields.GeneralExtended) || changedFields.contains(CameraFields.Mode)) {
            // skip updates while the camera is restarting
            if (cameraRestarting == false) {
                // Status updates are posted to the UI thread and suppressed while the camera is
                // restarting.
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplayedStatus(getPreviewStatusResource());
                    }
                });
            }
        }
    }

    /**
     * Sets the aspect ratio strategy.
     * @param aspectRatioStrategy the aspect ratio strategy to use
     */
    @MainThread
    public void setAspectRatioStrategy(int aspectRatioStrategy) {
        // The stored strategy is handed only to streamers built later in createPlayer, not to the
        // current one.
        this.aspectRatioStrategy = aspectRatioStrategy;

        // force a layout pass with a 4:3 height
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = getWidth();
                // The height is 3/4 of the current width. For example, a width of 1080 gives 810.
                lp.height = (int) ((lp.width * 3) / 4.0);
                setLayoutParams(lp);
            }
        });
    }

    public void matchLayoutAndPositioning(final ViewGroup viewGroup) {
        // work with a single listener and drop the previous (if applicable)
        removeLayoutAndPositioningListener();
        // The surface view is looked up once, when the listener is created.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final View previewSurface = findViewById(R.id.surface_preview);

            @Override
            public void onGlobalLayout() {
                // get size and position of matching view
                View matchingView = getDisplayedChild() == STATUS_PREVIEW_READY ?
                        previewSurface : PreviewWindow.this;

                // The given group follows the video surface while the preview child shows, and
                // otherwise follows the whole window.
                ViewGroup.LayoutParams lp = viewGroup.getLayoutParams();
                lp.width = matchingView.getWidth();
                lp.height = matchingView.getHeight();
                viewGroup.setLayoutParams(lp);

                viewGroup.setX(matchingView.getX());
                viewGroup.setY(matchingView.getY());
            }
        };

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void removeLayoutAndPositioningListener() {
        if (layoutListener != null) {
            try {
                // This throws IllegalStateException when the observer is no longer alive. The
                // field is kept either way.
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } catch (IllegalStateException e) {
                // not attached
            }
        }
    }

    /**
     * Sets used camera.
     * @param camera a camera instance to control.
     */
    public void setCamera(GoProCamera camera) {
        setCamera(camera, null);
    }

    /** Sets used camera.
     * @param camera a camera instance to control.
     * @param rendererFactory an instance of {@link IVideoRendererFactory}. It defines video renderer used to render
     *                        decoded video samples. May be null. It this case {@link DefaultRendererFactory} would be used by default.
     */
    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory) {
        setCamera(camera, rendererFactory, null);
    }

    public void setCamera(GoProCamera camera, @Nullable IVideoRendererFactory rendererFactory, @Nullable IMetaDataConsumer metaDataConsumer) {
        // Preview resume waits for a streamer built for this camera. A new player is allowed once
        // the window is resumed.
        previewTasks.registerTask(TASK_STREAMER_CREATED);
        playerTasks.taskCompleted(TASK_NEEDS_NEW_PLAYER);
        this.camera = camera;
        cameraFacade = new CameraFacade(getContext(), this.camera);

        // A null factory falls back to DefaultRendererFactory.
        this.rendererFactory = rendererFactory == null ? new DefaultRendererFactory(getContext()) : rendererFactory;
        this.metaDataConsumer = metaDataConsumer;
        // This is read once here and combined with UDP support when the player is built.
        ltpSupported = camera.isLtpSupported();
    }

    /**
     * Sets on tap listener, triggered on a single tap on the window.
     * @param onTapListener an instance of {@link OnTapListener} to trigger. May be null.
     */
    public void setOnTapListener(OnTapListener onTapListener) {
        tapListener = onTapListener;
        // The listener is also set on the status children so taps on them reach tapListener.
        OnTouchListener touchListener = createTouchListener();

        // traps the clicks and forwards them to listener
        setOnTouchListener(touchListener);
        startingTextView.setOnTouchListener(touchListener);
        progressView.setOnTouchListener(touchListener);
    }

    /**
     * Sets the Playback Error Listener
     * @param onPlaybackError the Playback Error Listener to trigger. A null value
     *                  keeps the current listener
     */
    public void setOnPlaybackError(PlaybackErrorListener onPlaybackError) {
        if (onPlaybackError != null)
            playbackErrorListener = onPlaybackError;
    }

    public void setPreviewTracker(IPreviewTracker tracker) {
        this.tracker = tracker;
    }

    private void createPlayer(boolean ltpSignal) {
        Log.i(TAG, "createPlayer");
        // tear down existing streamer if applying for a new one
        streamer.teardown();
        // The reference is reset before building, so if AVC is unsupported the window ends with
        // EMPTY and the status reports UNSUPPORTED rather than STARTING.
        streamer = IStreamer.EMPTY;

        if (avcSupported == false) {
            Log.w(TAG, "AVC not supported, empty streamer");

        } else {
            IDownloader downloader = DownloaderFactory.createNetworkDownloader(ltpSignal, camera.getIpAddress(), new PlaybackReady());
            streamer = new MediaCodecStreamer.Builder()
                    .setDownloader(downloader)
                    .setUseLtp(ltpSignal)
                    .setRendererFactory(rendererFactory)
                    .setContainerView(this)
                    .setCanvasHolder(canvasHolder)
                    .setBufferingThresholdUs(camera.getPreviewStreamBufferingThresholdUs())
                    .setMetaDataConsumer(metaDataConsumer)
                    .build();

            streamer.setAspectRatioStrategy(aspectRatioStrategy);
        }
    }

    private void bindViews() {
        progressView = findViewById(R.id.progress_starting_preview);
        startingTextView = findViewById(R.id.txt_starting_preview);

        // support TextureView or a subclass view
        canvasHolder = new TextureCanvasHolder(((TextureView)findViewById(R.id.surface_preview)));
    }

    /**
     * The preview child is shown only while observing the camera, that is, between onResume and
     * onPause. Other statuses always go through.
     */
    private void updateDisplayedStatus(int childIndex) {
        // preview if live and camera is being observed, otherwise display camera can't preview status
        if (childIndex != STATUS_PREVIEW_READY || camera.isObserver(this)) {
            setDisplayedChild(childIndex);
        }
    }

    @MainThread
    private void resumeStreamer() {
        // The preview service is started with the same camera guid that onPause stops.
        streamer.resume(sessionId);
        startPreviewService(getContext(), camera.getGuid());
    }

    @SuppressWarnings("UnusedDeclaration")
    private void showStartingDelayed() {
        // used when waiting for camera to ready up before starting preview
        // or when transitioning from "camera cant preview" to starting
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getDisplayedChild() != STATUS_PREVIEW_READY) {
                    Log.d(TAG, "changing display to 'starting preview'");
                    setDisplayedChild(STATUS_STARTING);
                }
            }
        }, 500);
    }

    private void startPreviewService(Context context, String cameraGuid) {
        // Start and stop both go through startService. Only the op-code extra differs.
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra("extra_op_code", 1);
        intent.putExtra("extra_guid", cameraGuid);
        context.startService(intent);
    }

    private void stopPreviewService(Context context, String cameraGuid) {
        Intent intent = new Intent(context, PreviewService.class);
        intent.putExtra("extra_op_code", 2);
        intent.putExtra("extra_guid", cameraGuid);
        context.startService(intent);
    }

    private int getPreviewStatusResource() {
        // Checks run in priority order, and the first match wins. A detached camera whose model is
        // not 1, and a powered-off camera, both stay UNKNOWN.
        int state = STATUS_UNKNOWN;
        if (!camera.isCameraAttached()) {
            if (camera.getModel() == 1)
                state = STATUS_UNSUPPORTED_MODEL;
        } else if (!camera.isCameraOn()){
            // Unknown status (black screen)
            if (tracker != null)
                tracker.trackPreview("Camera power off");
        } else if (cameraFacade.isCameraBusy()) {
            // Camera sharing / Camera busy
            state = STATUS_CAMERA_BUSY;
        } else if (camera.getMode() == CameraModes.Settings) {
            // Camera cannot preview
            state = STATUS_SETTINGS_MENU;
        } else if (camera.getMode() == CameraModes.Playback) {
            // Camera cannot preview
            state = STATUS_PLAYBACK_MENU;
        } else if (isPreviewNotSupported()) {
            state = STATUS_UNSUPPORTED;
        } else if (streamer == IStreamer.EMPTY) {
            // Starting preview stream
            state = STATUS_STARTING;
        } else {
            // Show Preview
            state = STATUS_PREVIEW_READY;
        }

        return state;
    }

    /**
     * Executors can be recreated after shutdown on reattach, so this is a factory method.
     */
    private static ExecutorService createPlayerExecutor() {
        return Executors.newSingleThreadExecutor(new PlayerThreadFactory());
    }

    private static class PlayerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, PLAYER_THREAD_NAME);
        }
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            // Each call builds its own detector. Single taps are routed through performClick so
            // the tap listener and accessibility click follow the same path.
            GestureDetector gestureDetector = new GestureDetector(
                    getContext(), new TapGestureListener(new OnTapListener() {
                        @Override
                        public void execute() {
                            performClick();
                        }
                    }));

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
    }

    public boolean isPreviewNotSupported() {
        // Preview needs availability, camera support, either UDP receive or HLS, and AVC decoding.
        return
            !camera.isPreviewAvailable() ||
            !camera.isPreviewSupported() ||
            // We support preview only if
            // * UDP receive is supported or
            // * camera supports HLS
            (!StreamingPreferences.isUdpReceiveSupported(getContext())
                    && !camera.isHlsSupported()) ||
            avcSupported == false;
    }

    /**
     * Simple callback used to inform preview tracker events
     */
    public interface IPreviewTracker {
        void trackPreview(String action);

        /**
         * Detects when a preview attempt cannot start due to unsupported media codec
         */
        void onJBDeviceWithUnsupportedCodec();
    }

    /**
     * The listener is handed to the downloader. The readiness switch is posted so it runs on the
     * UI thread.
     */
    protected class PlaybackReady implements OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            // switch to "preview" state
            post(new Runnable() {
                @Override
                public void run() {
                    if (getDisplayedChild() != STATUS_PREVIEW_READY) {
                        Log.d(TAG, "playback ready, update child index");
                        setDisplayedChild(STATUS_PREVIEW_READY);
                    } else {
                        Log.d(TAG, "playback ready, already showing");
                    }
                }
            });
        }

        @Override
        public void onError() {
            // Errors are forwarded directly on the reporting thread, not posted.
            playbackErrorListener.onPlaybackError();
        }
    }

    /**
     * This is the default listener, so errors can be forwarded without null checks.
     */
    private class NoOpPlaybackErrorListener implements PlaybackErrorListener {
        @Override
        public void onPlaybackError() {}
    }

    /**
     * Listener interface for clicks on entire window
     */
    public static interface OnTapListener {
        public void execute();
    }

    /**
     * Listener interface for errors during playback
     */
    public interface PlaybackErrorListener {
        public void onPlaybackError();
    }

    /**
     * Custom OnGestureListener purposed for tap gestures.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private OnTapListener tapListener;

        public TapGestureListener(OnTapListener listener) {
            tapListener = listener;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true for down events makes the detector track the gesture, which it needs
            // before it can report taps.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only after the double-tap timeout, so double taps never trigger the
            // listener.
            if (tapListener != null) {
                tapListener.execute();
            }
            return true;
        }
    }
}
