/*
 * Feeds handwritten settings JSON to CameraDefinitionHelper and checks the CameraDefinition it
 * builds: the commands kept for WiFi, the modes, and the camera info. JSON without an info block
 * must throw NeedsRetryException. Each JSON is the version and schema_version fields followed by
 * INFO and BODY. Only the schema version and the presence of INFO change between tests.
 */
package com.torterex.wsdk.domain.camera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

/**
 * The camera's settings JSON (GET :8080/gp/gpControl) as the connect job reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDefinitionHelperTest {

    /**
     * Ends with a comma because BODY follows it. The "1" in ap_has_default_credentials is what
     * makes isDefaultCredentials() true in the first test.
     */
    private static final String INFO = "\"info\":{\"model_number\":13,\"firmware_version\":\"HD4.02.05.00.00\","
            + "\"ap_ssid\":\"CAM1\",\"ap_mac\":\"d89685000001\",\"ap_has_default_credentials\":\"1\"},";

    /**
     * Holds one mode (value 0, setting 68 with options 0 and 1) and two commands: shutter for WiFi
     * only and locate for BLE only. The closing brace ends the root object.
     */
    private static final String BODY = "\"modes\":[{\"value\":0,\"settings\":[{\"id\":68,\"options\":[{\"value\":0},{\"value\":1}]}]}],"
            + "\"commands\":[{\"key\":\"GPCAMERA_SHUTTER\",\"url\":\"/command/shutter\",\"network_types\":[\"wifi\"]},"
            + "{\"key\":\"GPCAMERA_LOCATE\",\"url\":\"/command/locate\",\"network_types\":[\"ble\"]}],"
            + "\"display_hints\":[],\"filters\":[],\"services\":{}}";

    private static CameraDefinition parse(String json) throws Exception {
        // Passes the app context, the JSON as UTF-8 bytes, an empty label lookup and null as the
        // last argument.
        return new CameraDefinitionHelper().createCameraDefinition(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), ILabelLookup.EMPTY, null);
    }

    @Test
    public void definitionKeepsWifiCommandsAndModesOfTheCamera() throws Exception {
        CameraDefinition definition = parse("{\"version\":4.0,\"schema_version\":2.0," + INFO + BODY);

        Set<String> wifi = definition.getSupportedCommands(GpNetworkType.WIFI);
        assertTrue(wifi.contains("GPCAMERA_SHUTTER"));
        // LOCAL_WIFI is not in BODY, so the helper is expected to add it to the WiFi commands
        // itself.
        assertTrue(wifi.contains("LOCAL_WIFI"));
        assertFalse(wifi.contains("GPCAMERA_LOCATE"));
        // Mode 0 with sub-mode options 0 and 1 is expected to give exactly Video and
        // VideoTimeLapse.
        assertEquals(EnumSet.of(CameraModes.Video, CameraModes.VideoTimeLapse), definition.getModes());
        assertEquals("CAM1", definition.getCameraInfo().getSsid());
        assertTrue(definition.getCameraInfo().isDefaultCredentials());
    }

    @Test(expected = CameraDefinitionHelper.NeedsRetryException.class)
    public void settingsWithoutInfoAskForAnotherFetch() throws Exception {
        parse("{\"version\":4.0,\"schema_version\":2.0," + BODY);
    }

    @Test
    public void beforeSchema2EveryCommandIsAWifiCommand() throws Exception {
        Set<String> wifi = parse("{\"version\":4.0,\"schema_version\":1.0," + INFO + BODY)
                .getSupportedCommands(GpNetworkType.WIFI);

        // Below schema 2 the BLE-only locate command counts as WiFi too, and
        // GPCAMERA_CHANGE_SETTING, which is absent from BODY, is added as well.
        assertTrue(wifi.contains("GPCAMERA_LOCATE"));
        assertTrue(wifi.contains("GPCAMERA_CHANGE_SETTING"));
    }
}
