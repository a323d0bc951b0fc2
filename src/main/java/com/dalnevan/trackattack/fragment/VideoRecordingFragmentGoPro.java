/*
 * Connects the race screen to an external camera chosen through the app's active camera id, then
 * drives it during a race. onAttach and onResume look up that camera and connect to it. Connecting
 * starts status updates, registers this fragment as observer, builds a facade, switches the camera
 * to video mode and shows its label. With no active camera, a discovery dialog opens and a local
 * broadcast receiver waits for a found camera, then reconnects. Start and stop press the shutter
 * on a background thread. After a race, saveVideos downloads the first video into the race folder.
 * onPause frees the camera and unregisters the receiver.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.CameraObserver;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraModelStrings;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.RaceActivity;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.recording.RaceRecordingService;
import com.dalnevan.trackattack.utils.DownloadManagerUtils;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;

public class VideoRecordingFragmentGoPro extends VideoRecordingFragment implements CameraObserver {


    /**
     * Argument key read in showScanDialog and handed to the discovery dialog factory; it defaults
     * to false when absent.
     */
    public static final String ARG_FORCE_CONNECT_CURRENT = "force_connect_current";
    private View mRootView;
    /**
     * Token returned by startStatusUpdating; freeCamera needs it to stop status updates, and it is
     * null while not connected.
     */
    private String mRequesterGuid;
    /**
     * Non-null only after doConnectCamera has connected. doConnectCamera will not reconnect while
     * it is set, and startRecording will not press the shutter without it.
     */
    private CameraFacade mCameraFacade;
    private GoProCamera mCamera;
    /**
     * Stops a second discovery dialog; tapping the not-connected label clears it so the dialog can
     * be opened again.
     */
    private boolean isScannerDialogShown = false;
    /**
     * Set by saveVideos; while true, freeCamera leaves the camera, facade and token in place.
     */
    private boolean isDownloadStarted = false;
    /**
     * Lets showScanDialog register the receiver once; onPause clears it after unregistering.
     */
    private boolean isReceiverRegistered = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_recording_gopro, container, false);
        mRootView.findViewById(R.id.txt_gopro_not_connected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first is what lets showScanDialog open the dialog again.
                isScannerDialogShown = false;
                showScanDialog();
            }
        });

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach and onResume look up and connect. A second doConnectCamera call with a
        // facade already set only updates the label visibility.
        if (mCamera == null) {
            getCamera();
        }

        doConnectCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        freeCamera();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(goproConnectedReceiver);
            isReceiverRegistered = false;
        } catch (Exception e) {
            // swallow if has not been registered yet
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCamera == null) {
            getCamera();
        }

        doConnectCamera();
    }

    private void getCamera() {
        // With no active camera id, the scan dialog opens and mCamera stays null, so
        // doConnectCamera only shows the not-connected label.
        if (TrackAttackApp.getInstance().getActiveGoProGuid() == null) {
            showScanDialog();
        } else {
            mCamera = CameraCollection.getInstance().get(TrackAttackApp.getInstance().getActiveGoProGuid());
        }
    }

    @Override
    protected void startRecording() {
        // A null facade means doConnectCamera never connected, so a toast is shown and no shutter
        // call is made.
        if (mCamera == null || mCameraFacade == null) {
            Toast.makeText(getActivity(), R.string.gorpo_start_recording_error_not_connected, Toast.LENGTH_SHORT).show();
        } else {
            // The facade reports whether the shutter can be pressed before the background shutter
            // call is made.
            if (!mCameraFacade.isShutterAvailable()) {
                Toast.makeText(getActivity(), R.string.gorpo_start_recording_error_shutter_not_available, Toast.LENGTH_SHORT).show();
            } else {
                shutter(true);
            }
        }
    }

    @Override
    public void stopRecording() {
        // When not connected there is nothing to stop, so the call does nothing.
        if (mCamera == null || mCameraFacade == null) {
            // not nec
        } else {
            shutter(false);
        }
    }

    @Override
    public void freeCamera() {

        // While a download runs, nothing is released, so the camera passed to the download in
        // saveVideos keeps its observer and status updates.
        if(! isDownloadStarted){

            // The observer is removed only when a token exists, which means doConnectCamera did
            // run.
            if (mRequesterGuid != null && mCamera != null) {
                mCamera.stopStatusUpdating(mRequesterGuid);
                mCamera.unregisterObserver(this);
            }

            // Clearing the facade lets the next doConnectCamera connect again.
            mCamera = null;
            mCameraFacade = null;
            mRequesterGuid = null;
        }
    }

    @Override
    public void saveVideos(){

        super.saveVideos();

        // download the race's first video

        if(race == null || mCamera == null || race.getVideos().size() == 0){
            // A missing race, a missing camera or an empty video list each report a download
            // error, and isDownloadStarted stays false.
            DownloadManagerUtils.onDownloadVideoError(getActivity().getApplicationContext());
            return;
        }

        // Set before the download starts, so a following onPause keeps the camera.
        isDownloadStarted = true;


        // Only the first video entry, index 0, is downloaded.
        RM_RaceVideo vid = race.getVideos().get(0);

        // The folder comes from the video's race id and is created if it is missing.
        File mediaStorageDir = FileDataAccess.getRaceFolder(vid.getRaceID());

        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        String name = race.getRaceID() + "_" + vid.getSeq();
        // The file name is the race id, an underscore and the video seq. For example, race R1 with
        // seq 0 gives R1_0.mp4 in the race folder.
        String targetFile = new File(mediaStorageDir.getPath() + File.separator + name + ".mp4").getAbsolutePath();


        DownloadManagerUtils.startVideoDownload(getActivity().getApplicationContext(), mCamera, race, new File(targetFile), null);

    }

    private void doConnectCamera() {
        // The full connect runs only when a camera was found and no facade exists yet. Otherwise
        // the not-connected label is shown only while no facade exists.
        if (mCamera != null && mCameraFacade == null) {

            if(mRootView != null){
                mRootView.findViewById(R.id.txt_gopro_not_connected).setVisibility(View.GONE);
            }

            // The token is kept so freeCamera can stop these updates.
            mRequesterGuid = mCamera.startStatusUpdating();
            mCamera.registerObserver(this);
            mCameraFacade = new CameraFacade(getActivity(), mCamera);
            // This reads mCamera and the facade, so it must run after both are set.
            ensureVideoMode();
            displayGoProLabel();
        } else {
            if(mRootView != null){
                mRootView.findViewById(R.id.txt_gopro_not_connected).setVisibility(mCameraFacade == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Status changes are ignored; the video mode is checked only after ensureVideoMode's switch.
     */
    @Override
    public void onDataChanged(EnumSet<CameraFields> enumSet) {
    }

    private void displayGoProLabel() {
        if (getActivity() instanceof RaceActivity) {
            // For example, the label reads "<model display name> [<camera name>]". It is set only
            // when the host is a RaceActivity that has a recording view holder.
            String label = CameraModelStrings.toDisplayString(mCamera.getModelString()) +
                    " [" + mCamera.getName() + "]";
            if (((RaceActivity) getActivity()).getRaceRecordingViewHolder() != null) {
                ((RaceActivity) getActivity()).getRaceRecordingViewHolder().setCameraLabel(label);
            }
        }
    }

    /**
     * Fires when discovery finds a camera. It drops any current connection, reads the active
     * camera id again and reconnects.
     */
    private BroadcastReceiver goproConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mCamera != null) {
                freeCamera();
            }

            getCamera();
            doConnectCamera();
        }
    };

    private void showScanDialog() {
        // The flags stop a second dialog and a second receiver registration. onPause unregisters
        // the receiver and swallows the error if it was never registered.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(goproConnectedReceiver, new IntentFilter("com.trackattack.gopro.found"));
            isReceiverRegistered = true;
        }
        if (!isScannerDialogShown) {
            // This needs fragment arguments to be set; the force flag defaults to false.
            GoProDiscoveryDialogFragment.createInstance(getArguments().getBoolean(ARG_FORCE_CONNECT_CURRENT, false)).
                    show(getSherlockActivity().getSupportFragmentManager(), "scanner");
            isScannerDialogShown = true;
        }
    }

    private void ensureVideoMode() {
        // The camera is captured locally so the background work uses this instance even if
        // freeCamera clears mCamera first.
        final GoProCamera camera = mCamera;
        // No switch is made when the camera is already in video mode. Otherwise the mode change
        // runs on a background thread and the result is checked on the UI thread.
        if (camera != null && camera.getMode() != CameraModes.Video) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    camera.getControlGateway().changeCameraMode(CameraModes.Video);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The mode is read again, and a toast warns if it is still not video. The
                    // warning is skipped when the facade was cleared in the meantime.
                    checkVideoModeAndFireWarningIfNeeded();
                    mRootView.findViewById(R.id.txt_gopro_not_connected).setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    private void checkVideoModeAndFireWarningIfNeeded() {
        if (mCameraFacade != null &&
                !CameraModes.Video.name().equals(mCamera.getMode().name())) {
            Toast.makeText(getActivity(), R.string.gorpo_not_video_mode_warn, Toast.LENGTH_SHORT).show();
        }
    }

    private void shutter(final boolean shutter) {
        // The camera is captured locally, as in ensureVideoMode.
        final GoProCamera camera = mCamera;
        if (camera != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aVoid) {
                    camera.getControlGateway().setShutter(shutter);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Only after a start, and only while the recording service runs, a new video
                    // entry is added. Its seq is one past the last entry: an empty list gives 0,
                    // and a last seq of 2 gives 3. The entry is stamped with the current time and
                    // the race is saved.
                    if (shutter && RaceRecordingService.isRuning()) {
                        RM_Race currentRace = RaceRecordingService.getRunningInstance().getRace();
                        if (currentRace != null) {
                            RM_RaceVideo currentRmRaceVideo = currentRace.getVideos().isEmpty() ? null : currentRace.getVideos().get(currentRace.getVideos().size() - 1);
                            RM_RaceVideo vid = RM_RaceVideo.create(currentRace, currentRmRaceVideo == null ? 0 : currentRmRaceVideo.getSeq() + 1);
                            currentRace.getVideos().add(vid);
                            vid.setVideoStarted(new Date());
                            LocalDataAccess.update(currentRace);
                        }
                    }
                }
            }.execute();
        }
    }
}
