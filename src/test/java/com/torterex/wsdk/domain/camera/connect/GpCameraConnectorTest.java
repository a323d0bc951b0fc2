package com.torterex.wsdk.domain.camera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.operation.media.MediaResponse;
import com.torterex.wsdk.domain.camera.operation.media.model.CameraMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's camera jobs through GpCameraConnector and GoProCamera, against the camera stand-in
 * (stubs.camera.CameraServer) at the address of the "gopro.ip" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class GpCameraConnectorTest {

    private GoProCamera camera;
    private String statusGuid;

    @Before
    public void connectOnCurrentWifi() throws Exception {
        String ip = System.getProperty("gopro.ip");
        // Only an address starting with "127." is accepted, so without the property every test
        // fails here before it connects.
        assertTrue("gopro.ip must name the camera stand-in on this machine", ip != null && ip.startsWith("127."));
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("d8:96:85:00:00:01");
        // This SSID is what camera.getName() is expected to return in the first test.
        shadowOf(info).setSSID("CAMERA-STANDIN");
        // A COMPLETED supplicant state makes the shadowed WiFi look connected to this network.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        GpConnectionResponse response = new GpCameraConnector(context).connectOnCurrentWiFiNetwork(new IConnectionListener() {
            @Override
            public void onConnectionStatusChanged(int progress) {
            }

            @Override
            public void onWifiPairingNeeded(IWifiPairingHelper helper, int pairingTimeoutSecond) {
                // Any pairing request is cancelled, so the tests expect to connect without
                // pairing.
                helper.cancelPair();
            }
        });
        // The connector's error message becomes the failure text.
        assertTrue(response.getErrorMessage(), response.isSuccess());
        camera = response.getCamera();
        statusGuid = camera.startStatusUpdating();
        // Status reads start asynchronously, so the tests begin only once the camera is ready and
        // its mode is no longer Unknown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.isCameraReady() && camera.getMode() != CameraModes.Unknown;
            }
        });
    }

    @After
    public void finishCamera() {
        // camera is null when @Before failed before the connection succeeded, and then there is
        // nothing to stop.
        if (camera != null) {
            camera.stopStatusUpdating(statusGuid);
            camera.finish();
        }
    }

    @Test
    public void connectOnCurrentWifiReadsTheCameraDefinition() {
        assertEquals("CAMERA-STANDIN", camera.getName());
        assertEquals("HD4.02", camera.getModelString());
        assertTrue(camera.isCameraOn());
    }

    @Test
    public void switchToVideoMode() throws Exception {
        // Switching to Photo first makes the switch to Video a real change, whatever mode earlier
        // tests left behind.
        assertTrue(camera.getControlGateway().changeCameraMode(CameraModes.Photo).isSuccess());
        waitForMode(CameraModes.Photo);

        assertTrue(camera.getControlGateway().changeCameraMode(CameraModes.Video).isSuccess());
        waitForMode(CameraModes.Video);
    }

    @Test
    public void shutterOnAndOffAddsTheVideoToTheMediaListAndItsDownloadUriServesIt() throws Exception {
        assertTrue(camera.getControlGateway().changeCameraMode(CameraModes.Video).isSuccess());
        waitForMode(CameraModes.Video);
        // The card keeps files from earlier tests, so the new video is measured against this
        // count.
        int before = camera.getMediaGateway().getMediaList().getData().getData().size();

        assertTrue(camera.getControlGateway().setShutter(true).isSuccess());
        // Waits until the status shows recording before stopping, so the off command ends a
        // recording that was really running.
        waitForShutter(true);
        assertTrue(camera.getControlGateway().setShutter(false).isSuccess());
        waitForShutter(false);

        MediaResponse<CameraMedia> media = camera.getMediaGateway().getMediaList().getData();
        List<CameraMedia> files = media.getData();
        assertEquals(before + 1, files.size());
        // The new video is taken as the last entry, which holds only while the list is ordered
        // oldest first.
        CameraMedia video = files.get(files.size() - 1);
        assertTrue(video.isVideo());

        Uri uri = camera.getMediaGateway().getVideoDownloadUri(video.getFilePathOnCamera(), true);
        // The expected URI is port 8080, then /videos/DCIM, then the file path, e.g.
        // /videos/DCIM/100GOPRO/GOPR0001.MP4.
        assertEquals("http://" + System.getProperty("gopro.ip") + ":8080/videos/DCIM" + video.getFilePathOnCamera(), uri.toString());
        // The size given in the media list must equal the number of bytes served at that URI.
        assertEquals(video.getHighResFileSize(), download(uri.toString()).length);
    }

    private void waitForMode(final CameraModes mode) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.getMode() == mode;
            }
        });
    }

    private void waitForShutter(final boolean on) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return camera.isShutterOn() == on;
            }
        });
    }

    /** The status poll runs on its own thread, every 500 ms on the stand-in. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 10000 ms. A condition that is already true returns at once,
        // and a timeout fails the test with the message below.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("camera status did not change in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Reads the whole body in 8 KiB chunks; an HTTP error makes getInputStream throw, and the
     * connection is closed in every case.
     */
    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
