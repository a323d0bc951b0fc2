/*
 * Records race video with a device camera as a chain of segment files. getCamera opens the camera
 * at the index argument and centers its preview in the container. startRecording opens the first
 * segment through startNextVideoFragment and copies that segment's start time onto the race. It
 * also schedules a timer that rolls to a new segment when the current file passes
 * MAX_VIDEO_FILE_SIZE_BYTES. Start, stop, free and the timer task all synchronize on the fragment,
 * so a segment switch cannot overlap a stop or a release. onPause releases everything, and
 * onResume reopens the camera.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.recording.RaceRecordingService;
import com.dalnevan.trackattack.views.CameraPreview;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class VideoRecordingFragmentInternal extends VideoRecordingFragment {

    /**
     * Argument key for the device camera index; getCameraIndex falls back to 0.
     */
    public static final String CAMERA_IDX = "cam_idx";

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private CameraPreview mPreview;
    private ViewGroup cameraPreviewContainer;
    /**
     * Holds the current timer. Its task compares itself to this field, so a task from a cancelled
     * or replaced timer exits.
     */
    private Timer sizeChecker;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recording_internal, container, false);

        cameraPreviewContainer = (ViewGroup) root.findViewById(R.id.camera_preview);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On first attach onCreateView has not run, so the container is null and the camera is
        // opened in onResume instead.
        if (mCamera == null && cameraPreviewContainer != null) {
            getCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        freeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCamera == null && cameraPreviewContainer != null) {
            getCamera();
        }
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            // Recorder errors are only logged; recording is not stopped.
            Timber.e("MEDIA ERROR: " + what + "-" + extra);
        }
    };

    private void startNextVideoFragment(RM_Race currentRace) {

        Timber.i("NEXT VIDEO FRAGMENT REQUESTED!");

        // The previous segment is closed only while the service runs. A failed stop is swallowed
        // so the next segment is still built.
        if(RaceRecordingService.isRuning() && mMediaRecorder != null){
            try {

                mMediaRecorder.stop();
            } catch (Exception e) {
                //swallow MediaRecorder stop error
                // assume something went horribly wrong with the file, 0byte file etc... continue with building a new video segment
            }
            CameraPreview.releaseMediaRecorder(mMediaRecorder, mCamera);
            mMediaRecorder = null;
        }

        // The new seq is one past the last entry. For example, an empty list gives 0, and a last
        // seq of 4 gives 5.
        RM_RaceVideo currentRmRaceVideo = currentRace.getVideos().isEmpty() ? null : currentRace.getVideos().get(currentRace.getVideos().size() - 1);
        RM_RaceVideo vid = RM_RaceVideo.create(currentRace, currentRmRaceVideo == null ? 0 : currentRmRaceVideo.getSeq() + 1);
        currentRace.getVideos().add(vid);

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setOnErrorListener(errorListener);

        // A failed prepare drops the new segment. A failed start is logged and rethrown.
        boolean reslt = mPreview.prepareVideoRecorder(mMediaRecorder, mCamera, mPreview, vid, getCameraIndex());
        // Removing the last entry drops vid, which was added above. The null recorder tells
        // startRecording to skip the timer and the race times.
        if (!reslt) {
            Timber.e("prepare-error");
            CameraPreview.releaseMediaRecorder(mMediaRecorder, mCamera);
            mMediaRecorder = null;
            currentRace.getVideos().remove(currentRace.getVideos().size() - 1);
            return;
        }
        try {
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            Timber.e(e, "start-error: Preview created: " + reslt);
            throw e;
        }

        // The start time is stamped only after start succeeds, and then the race is saved.
        vid.setVideoStarted(new Date());
        LocalDataAccess.update(currentRace);
    }

    @Override
    protected synchronized void startRecording() {
        // This requires the recording service to be running, since getRunningInstance is used
        // without a check.
        startNextVideoFragment(RaceRecordingService.getRunningInstance().getRace());
        // A null recorder means prepare failed, so no timer is scheduled and the race times are
        // left unchanged.
        if (mMediaRecorder == null) return;

        // Sample that the video has been started at this time.
        RaceRecordingService.getRunningInstance().getRace().setVideoStartedOn(RaceRecordingService.getRunningInstance().getRace().getVideos().get(0).getVideoStarted());

        // Update race start to the video start
        RaceRecordingService.getRunningInstance().getRace().setStartedOn(RaceRecordingService.getRunningInstance().getRace().getVideoStartedOn());

        // The first size check runs after 10 s and then every 5 s. Each file over the limit starts
        // a new segment.
        final Timer timer = new Timer();
        sizeChecker = timer;
        sizeChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (VideoRecordingFragmentInternal.this) {
                    // A task from an older timer stops here, so it never rolls a segment for a
                    // stopped or restarted recording.
                    if (sizeChecker != timer) return;
                    if (mPreview != null) {
                        long fileSize = mPreview.getCurrentFileSize();
                        if (fileSize > MAX_VIDEO_FILE_SIZE_BYTES) {
                            Timber.i("Video file too large size:" + fileSize +" max:" + MAX_VIDEO_FILE_SIZE_BYTES);
                            // This runs on the timer's background thread while holding the
                            // fragment lock.
                            startNextVideoFragment(RaceRecordingService.getRunningInstance().getRace());
                        }
                    }
                }
            }
        }, 10000, 5000);
    }

    @Override
    public synchronized void stopRecording() {
        // The timer is cancelled first, so no segment roll can start during the stop.
        if (sizeChecker != null) sizeChecker.cancel();
        sizeChecker = null;

        if (mMediaRecorder != null) {
            // stop recording and release camera
            try {
                mMediaRecorder.stop();  // stop the recording
            } catch (Exception e) {
                //swallow MediaRecorder stop error
            }
            // The completion time is set only when a recorder was active.
            RaceRecordingService.getRunningInstance().getRace().setCompletedOn(new Date());
            CameraPreview.releaseMediaRecorder(mMediaRecorder, mCamera);
            mMediaRecorder = null;
        } else {
            // Make sure we have a camera instance for camera preview...
            if (mCamera == null) getCamera();
        }

    }

    @Override
    public synchronized void freeCamera() {
        if (sizeChecker != null) sizeChecker.cancel();
        sizeChecker = null;

        // This requires onCreateView to have run; otherwise the container is null.
        cameraPreviewContainer.removeAllViews();

        if (mMediaRecorder != null) {
            // The recorder is released before the camera, as in stopRecording.
            CameraPreview.releaseMediaRecorder(mMediaRecorder, mCamera);
        }
        if (mCamera != null) {
            CameraPreview.releaseCamera(mCamera);
        }

        mCamera = null;
        mMediaRecorder = null;
    }

    private int getCameraIndex() {
        // This requires fragment arguments to be set.
        return getArguments().getInt(CAMERA_IDX, 0);
    }

    private void getCamera() {
        mCamera = CameraPreview.getCameraInstance(getCameraIndex(), getActivity());
        mPreview = new CameraPreview(getActivity(), mCamera);

        // Old views are cleared so the container holds exactly one preview.
        cameraPreviewContainer.removeAllViews();
        cameraPreviewContainer.addView(mPreview);

        // center the preview in its container
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
        // The cast above assumes the container hands out RelativeLayout parameters.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mPreview.setLayoutParams(layoutParams);
    }
}
