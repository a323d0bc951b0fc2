/*
 * Puts the preview of a camera opened by getCameraInstance on a SurfaceView, attaching it when the
 * surface appears and restarting it when the size changes. prepareVideoRecorder unlocks the
 * camera, hands it to a MediaRecorder with the preferred camcorder profile and this surface, and
 * remembers the output file so getCurrentFileSize can report its growth. releaseMediaRecorder
 * gives the camera back to the app, and releaseCamera frees it. The caller owns the camera and
 * recorder and passes them to the static helpers.
 */
package com.dalnevan.trackattack.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.utils.PreferenceStorage;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Shows the camera preview and sets up the MediaRecorder that films one video segment into the
 * race folder ("<raceId>_<seq>.mp4").
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera camera;
	/**
	 * The last prepared segment; its size reads 0 before any segment is prepared.
	 */
	private File currentFile;

	public CameraPreview(Context ctx, Camera cam) {
		super(ctx);
		camera = cam;
		getHolder().addCallback(this);
	}

	/**
	 * Returns null when the camera is missing or taken.
	 */
	public static Camera getCameraInstance(int idx, Activity activity) {
		Camera camera;
		try {
			camera = Camera.open(idx);
		} catch (Exception e) {
			Timber.e(e, "Camera " + idx + " is not available");
			return null;
		}
		// A failure to set orientation is only logged; the opened camera is still returned.
		try {
			camera.setDisplayOrientation(getDisplayOrientation(idx, activity));
		} catch (RuntimeException e) {
			Timber.e(e, "Camera " + idx + " orientation not set");
		}
		return camera;
	}

	private static int getDisplayOrientation(int idx, Activity activity) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(idx, info);
		// Display rotation constants run from 0 to 3, so multiplying by 90 gives degrees.
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored. For example, a sensor orientation of 270 with the
			// display at 90 gives (360 - 0) % 360 = 0. A back camera at orientation 90 with the
			// display at 0 gives 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	public boolean prepareVideoRecorder(MediaRecorder recorder, Camera cam, CameraPreview preview, RM_RaceVideo video, int camIdx) {
		try {
			// The camera must be unlocked before MediaRecorder can use it, and sources must be set
			// before the profile or output format.
			cam.unlock();
			recorder.setCamera(cam);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			CamcorderProfile profile = CamcorderProfile.get(camIdx, PreferenceStorage.getVideoQualityProfile(getContext()));
			if (profile != null) {
				recorder.setProfile(profile);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}
			// For example, race id R with segment seq 2 is written to R_2.mp4 in R's race folder.
			currentFile = new File(FileDataAccess.getRaceFolder(video.getRaceID()), video.getRaceID() + "_" + video.getSeq() + ".mp4");
			recorder.setOutputFile(currentFile.getAbsolutePath());
			recorder.setPreviewDisplay(preview.getHolder().getSurface());
			recorder.prepare();
			return true;
		} catch (Exception e) {
			// Any set-up error is logged and reported as false.
			Timber.e(e, "Video recorder set-up failed");
			return false;
		}
	}

	public long getCurrentFileSize() {
		return currentFile == null ? 0 : currentFile.length();
	}

	public static void releaseMediaRecorder(MediaRecorder recorder, Camera cam) {
		if (recorder != null) {
			// The recorder is reset before release, and lock hands the camera back to the app
			// after recording.
			recorder.reset();
			recorder.release();
		}
		if (cam != null) {
			cam.lock();
		}
	}

	public static void releaseCamera(Camera cam) {
		if (cam != null) {
			// The preview is stopped before the camera is released.
			cam.stopPreview();
			cam.release();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Timber.e(e, "Camera preview failed");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Skipped when there is no camera or the surface does not exist yet.
		if (camera == null || holder.getSurface() == null) {
			return;
		}
		try {
			// The preview is stopped before the display is changed and started again afterwards.
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Timber.e(e, "Camera preview restart failed");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the fragment releases the camera
	}
}
