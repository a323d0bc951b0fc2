/*
 * Records sessions through the RecordingSession helper with two video sources. With a back-facing
 * phone camera registered, starting a session adds one video named after the race ID and sequence
 * 0, and it stays through the save. With faked Wi-Fi connection data, the camera toggle opens the
 * action-camera scanner, and connecting waits until the camera is ready in video mode. Recording
 * then turns its shutter on and stops it after the save. Polling through RecordingSession.waitFor
 * keeps the asynchronous camera steps in order.
 */
package com.dalnevan.trackattack.fragment;

import android.content.Context;
import android.hardware.Camera;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.remote.RM_RaceVideo;
import com.dalnevan.trackattack.recording.RecordingSession;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingFragmentTest {

    @After
    public void destroyServices() {
        // Tears down the services after each test so that none from one session carries into the
        // next.
        RecordingSession.destroyServices();
    }

    @Test
    public void sessionFilmedWithThePhoneCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A registered back-facing camera gives the session a phone camera to film with.
        ShadowCamera.addCameraInfo(0, back);
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.drive(1);
        session.pressStartStop();
        RM_Race race = session.service.getRace();
        assertEquals(1, race.getVideos().size());
        RM_RaceVideo video = race.getVideos().get(0);
        // The video URL is built as the race ID followed by "_0.mp4", and the video starts at the
        // race start time.
        assertEquals(race.getRaceID() + "_0.mp4", video.getVideoUrl());
        assertEquals(video.getVideoStarted(), race.getStartedOn());

        session.drive(10);
        RM_Race saved = session.stopAndSave();
        assertNotNull(saved.getCompletedOn());
        assertEquals(1, saved.getVideos().size());
        // The saved video keeps sequence number 0.
        assertEquals(Integer.valueOf(0), saved.getVideos().get(0).getSeq());
    }

    @Test
    public void sessionFilmedWithTheActionCamera() {
        Context context = TrackAttackApp.getInstance();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("d8:96:85:00:00:01");
        shadowOf(info).setSSID("CAMERA-STANDIN");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The shadowed WifiManager reports a completed connection with this BSSID and SSID, which
        // the scanner's connect-current button uses.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        final RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.pick(R.id.btn_toggle_cam, 0); // GoPro: none known yet, so the scanner opens
        GoProDiscoveryDialogFragment scanner = (GoProDiscoveryDialogFragment) session.activity.getSupportFragmentManager().findFragmentByTag(GoProDiscoveryDialogFragment.TAG);
        scanner.getDialog().findViewById(R.id.btn_gopro_connect_current).performClick();
        // Blocks until the active camera exists, reports ready and is in video mode.
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GoProCamera camera = camera();
                return camera != null && camera.isCameraReady() && camera.getMode() == CameraModes.Video;
            }
        });
        session.pick(R.id.btn_toggle_cam, 0); // the known camera again: connected at once, no not-connected label
        View notConnected = session.activity.findViewById(R.id.txt_gopro_not_connected);
        assertEquals(View.GONE, notConnected.getVisibility());

        session.drive(1);
        session.pressStartStop();
        // Recording starts asynchronously: the test waits for the shutter to be on and for the
        // race to hold exactly one video.
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera().isShutterOn() && session.service.getRace().getVideos().size() == 1;
            }
        });
        session.drive(10);
        RM_Race saved = session.stopAndSave();
        // After the save, the test waits until the camera shutter is off.
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !camera().isShutterOn();
            }
        });
        // The activity is paused once the camera has stopped.
        session.controller.pause();
        assertEquals(1, saved.getVideos().size());
        assertNotNull(saved.getVideos().get(0).getVideoStarted());
    }

    /**
     * Returns the camera for the app's active GUID, or null while no camera is active, which the
     * wait conditions above rely on.
     */
    private static GoProCamera camera() {
        String guid = TrackAttackApp.getInstance().getActiveGoProGuid();
        return guid == null ? null : CameraCollection.getInstance().get(guid);
    }
}
