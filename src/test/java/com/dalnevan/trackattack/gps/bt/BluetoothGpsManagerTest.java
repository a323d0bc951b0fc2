/*
 * Tests the Bluetooth NMEA GPS path of the recording screen under Robolectric. A paired device is
 * set up on the shadow adapter, and the GPS source is switched through the picker dialog. NMEA
 * text written to the shadow socket's input feeder must then end up as saved fixes. A second test
 * makes connecting fail and expects a fallback to the internal GPS with a toast. The static
 * BluetoothGpsManager.currentSocket is read by the test and reset by pairedGps before each run,
 * and the services are destroyed after each test.
 */
package com.dalnevan.trackattack.gps.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.data.TrackMode;
import com.dalnevan.trackattack.data.datastore.LocationStore;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.gps.GpsWrapperState;
import com.dalnevan.trackattack.gps.GpsWrapperType;
import com.dalnevan.trackattack.recording.RecordingReadinessStatus;
import com.dalnevan.trackattack.recording.RecordingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsManagerTest {

    @After
    public void destroyServices() {
        RecordingSession.destroyServices();
    }

    @Test
    public void sessionFromBluetoothNmeaSource() throws IOException {
        pairedGps();

        final RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        // Item 1 of the GPS switch dialog is taken here; the assertion below expects it to give
        // the Bluetooth wrapper.
        session.pick(R.id.btn_switch_gps, 1);
        // The connection comes up asynchronously, so this polls for both a socket and the
        // CONNECTED state before anything is written.
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothGpsManager.currentSocket != null
                        && session.service.getCurrentGpsWrapper().getCurrentState() == GpsWrapperState.CONNECTED;
            }
        });
        assertEquals(GpsWrapperType.BT, session.service.getCurrentGpsWrapper().getType());
        OutputStream socket = shadowOf(BluetoothGpsManager.currentSocket).getInputStreamFeeder();

        // Fix 0 goes in before start so that the service has a fix and can report READY; it is not
        // part of the recording.
        send(socket, 0);
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.service.canStartRecording(false) == RecordingReadinessStatus.READY;
            }
        });
        session.pressStartStop();
        for (int i = 1; i <= 5; i++) {
            send(socket, i);
        }
        RecordingSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only fixes 1 to 5 sent after start count, so the store holds five points.
                return session.service.getLocationStore().totalPoints() == 5;
            }
        });
        RM_Race saved = session.stopAndSave();

        LocationStore fixes = new LocationStore(saved);
        fixes.load();
        assertEquals(5, fixes.totalPoints());
        // Fix 5 has latitude 4807.068, that is 48 + 7.068 / 60 = 48.1178, which is 48.1173 +
        // 0.0005.
        assertEquals(48.1173 + 0.0001 * 5, fixes.last().getLatitude(), 1e-6);
        // RMC speed is 11.5 knots; 11.5 * 1852 m / 3600 s is about 5.92 m/s.
        assertEquals(11.5 * 1852 / 3600, fixes.last().getSpeed(), 0.01);
    }

    @Test
    public void unreachableDeviceFallsBackToInternalGps() throws IOException {
        pairedGps().createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // every connect fails
        RecordingSession session = RecordingSession.open(TrackMode.FUN_RUN, null, 100);
        session.pick(R.id.btn_switch_gps, 1);
        // Right after picking, the wrapper is still Bluetooth; the switch to internal comes only
        // once the connect has failed.
        assertEquals(GpsWrapperType.BT, session.service.getCurrentGpsWrapper().getType());
        RecordingSession.waitFor(() -> session.service.getCurrentGpsWrapper().getType() == GpsWrapperType.INTERNAL);
        assertEquals("Bluetooth GPS connection failed. Fallback to internal GPS.", ShadowToast.getTextOfLatestToast());
    }

    private static BluetoothDevice pairedGps() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice gps = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(gps).setName("NMEA GPS");
        shadowOf(adapter).setBondedDevices(Collections.singleton(gps));
        // Cleared so that the wait in the first test cannot see a socket left over from an earlier
        // test.
        BluetoothGpsManager.currentSocket = null;
        return gps;
    }

    /** One GGA and one RMC of the same second, the i-th fix going north. */
    private static void send(OutputStream socket, int i) throws IOException {
        // Each fix gets its own second, e.g. 123503.00 for i = 3, so the GGA and RMC of one call
        // share a time.
        String time = String.format(Locale.US, "1235%02d.00", i);
        // The latitude is in ddmm.mmm form, and %08.3f keeps eight characters, e.g. 4807.044 for i
        // = 1.
        String lat = String.format(Locale.US, "%08.3f", 4807.038 + 0.006 * i);
        socket.write((sentence("GPGGA," + time + "," + lat + ",N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
                + sentence("GPRMC," + time + ",A," + lat + ",N,01131.000,E,011.5,000.0,171226,003.1,W")).getBytes("US-ASCII"));
        socket.flush();
    }

    /**
     * Checksum is the XOR of every character between '$' and '*', written as two upper-case hex
     * digits, with CRLF after it.
     */
    private static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }
}
