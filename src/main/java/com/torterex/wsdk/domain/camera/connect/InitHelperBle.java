/*
 * Reads a camera's definition over BLE. It first parses the camera info reply, then downloads the
 * gzip-compressed settings JSON and passes the decompressed stream to CameraDefinitionHelper to
 * build a CameraDefinition. Every request writes to the Command characteristic of the
 * control-point service and reads its reply from CommandResponse, blocking in
 * executeRequestAndWait. Failures do not throw: they give empty bytes, a partly filled CameraInfo,
 * or the CameraDefinition.EMPTY sentinel. The download is retried up to MAX_ATTEMPTS times.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.util.Log;

import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCpCommands;
import com.torterex.wsdk.domain.camera.network.ble.BleServices;
import com.torterex.wsdk.domain.camera.network.ble.GoProCpChars;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleDevice;
import com.torterex.wsdk.domain.camera.network.ble.BleUtils;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandRequest;
import com.torterex.wsdk.domain.camera.network.ble.BleRecoveryCommandRequest;
import com.torterex.wsdk.domain.camera.network.ble.BlePacketReader;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.util.zip.GZIPInputStream;

public class InitHelperBle {
    public static final String TAG = InitHelperBle.class.getSimpleName();
    private static final boolean VERBOSE = false;

    /**
     * Upper bound on settings downloads in downloadCameraDefinition; the loop stops sooner once a
     * non-EMPTY definition is built.
     */
    private static final int MAX_ATTEMPTS = 3;
    private final Context context;
    private final ILabelLookup labelLookup;
    private final CameraDefinitionHelper definitionHelper;

    public InitHelperBle(Context context, ILabelLookup labelLookup) {
        this.context = context;
        this.labelLookup = labelLookup;
        this.definitionHelper = new CameraDefinitionHelper();
    }

    /**
     * Blocks until the GET_JSON request finishes. It returns the raw result on success and
     * CameraDefinitionHelper.EMPTY_BYTES on failure, so callers should test the length.
     */
    byte[] getSettingsJson(BleDevice bleDevice) {
        BleCommandRequest request = new BleCommandRequest("GET_JSON");
        request.setKeepPartialResponse(true);
        // The command goes out on the Command characteristic and the reply is collected from
        // CommandResponse.
        request.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.Command.getUuid(), GoProCpChars.CommandResponse.getUuid());
        request.setMultiPacketResponse(true);
        request.setPayload(BleCpCommands.GET_JSON.getCommandBytes());
        bleDevice.executeRequestAndWait(request);

        byte[] bytes;
        if (!request.isSuccess()) {
            Log.e(TAG, "getSettingsJson: error getting JSON settings");
            bytes = CameraDefinitionHelper.EMPTY_BYTES;
        } else {
            bytes = request.getResult();
        }
        return bytes;
    }

    /**
     * Same flow as getSettingsJson, but it uses a BleRecoveryCommandRequest set up with the
     * GET_JSON_VERSION bytes and a marker byte as its recovery command. This is the variant
     * downloadCameraDefinition calls.
     */
    byte[] getSettingsJsonWithVersion(BleDevice bleDevice) {
        BleRecoveryCommandRequest request = new BleRecoveryCommandRequest("GET_JSON");
        request.setRecoveryCommand(BleCpCommands.GET_JSON_VERSION.getCommandBytes(), (byte) 0x3A);
        request.setKeepPartialResponse(true);
        request.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.Command.getUuid(), GoProCpChars.CommandResponse.getUuid());
        request.setMultiPacketResponse(true);
        request.setPayload(BleCpCommands.GET_JSON.getCommandBytes());
        bleDevice.executeRequestAndWait(request);

        byte[] bytes;
        if (!request.isSuccess()) {
            Log.e(TAG, "getSettingsJson: error getting JSON settings");
            bytes = CameraDefinitionHelper.EMPTY_BYTES;
        } else {
            bytes = request.getResult();
        }
        return bytes;
    }


    /**
     * Sends GET_CAMERA_INFO and walks the reply with BlePacketReader, which gives each field's
     * offset and length. The fields are read in this order: model number, model name (skipped),
     * board type, firmware version, serial number, SSID, AP MAC and the default-credentials flag.
     * Parsing stops at the first field that cannot be read and returns the object with the earlier
     * fields filled. A failed request or rejected reply returns a blank CameraInfo, never null.
     */
    GsonSettingModels.CameraInfo getCameraInfo(BleDevice bleDevice) {
        GsonSettingModels.CameraInfo mGsonCameraInfo = new GsonSettingModels.CameraInfo();

        BleCommandRequest request = new BleCommandRequest("GET_CAMERA_INFO");
        request.setKeepPartialResponse(true);
        request.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.Command.getUuid(), GoProCpChars.CommandResponse.getUuid());
        request.setMultiPacketResponse(true);
        request.setPayload(BleCpCommands.GET_CAMERA_INFO.getCommandBytes());
        bleDevice.executeRequestAndWait(request);

        if (!request.isSuccess()) {
            Log.e(TAG, "getCameraInfo: error getting camera info");
        } else {
            final byte[] result = request.getResult();
            Log.d(TAG, BleUtils.toHexString(result));
            // A reply is rejected when it is null, is two bytes or shorter, or has a nonzero
            // second byte.
            if (result == null || (result.length <= 2) || (result[1] != 0)) {
                Log.e(TAG, "getCameraInfo: invalid camera info result");
            } else {
                final BlePacketReader reader = new BlePacketReader(result, false);

                if (reader.readNext()) {
                    // An unreadable model number becomes -1.
                    mGsonCameraInfo.model_number = BleUtils.readIntValue(result, reader.offset, reader.length, -1, true);
                } else {
                    Log.w(TAG, "Unable to parse model number");
                    return mGsonCameraInfo;
                }
                // The model name still has to be read so that the reader moves on to the board
                // type.
                if (reader.readNext()) {
                    // model name is skipped
                } else {
                    Log.w(TAG, "Unable to parse model name");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    mGsonCameraInfo.board_type = BleUtils.decodeUtf8(result, reader.offset, reader.length, "");
                } else {
                    Log.w(TAG, "Unable to parse board type");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    mGsonCameraInfo.firmware_version = BleUtils.decodeUtf8(result, reader.offset, reader.length, "");
                } else {
                    Log.w(TAG, "Unable to parse firmware version");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    mGsonCameraInfo.serial_number = BleUtils.decodeUtf8(result, reader.offset, reader.length, "");
                } else {
                    Log.w(TAG, "Unable to parse serial number");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    mGsonCameraInfo.ap_ssid = BleUtils.decodeUtf8(result, reader.offset, reader.length, "");
                } else {
                    Log.w(TAG, "Unable to parse ssid");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    mGsonCameraInfo.ap_mac = BleUtils.decodeUtf8(result, reader.offset, reader.length, "");
                } else {
                    Log.w(TAG, "Unable to parse ap mac");
                    return mGsonCameraInfo;
                }
                if (reader.readNext()) {
                    // The flag is stored as a decimal string: a value of 1 becomes "1", and an
                    // unreadable value falls back to 0, which becomes "0".
                    final int hasDefaults = BleUtils.readIntValue(result, reader.offset, reader.length, 0, true);
                    mGsonCameraInfo.ap_has_default_credentials = String.valueOf(hasDefaults);
                } else {
                    Log.w(TAG, "Unable to parse ap has default credentials");
                    return mGsonCameraInfo;
                }
            }
        }

        return mGsonCameraInfo;
    }

    /**
     * Takes the device from the sender and runs the full download on it.
     */
    public CameraDefinition fetchCameraDefinition(BleCommandSender bleCommandSender) {
        BleDevice device = bleCommandSender.getBleDevice();
        return downloadCameraDefinition(device);
    }

    CameraDefinition downloadCameraDefinition(BleDevice device) {

        // Camera info is read once, before the loop, and reused on every attempt.
        GsonSettingModels.CameraInfo cameraInfo = getCameraInfo(device);

        int attempts = MAX_ATTEMPTS;
        CameraDefinition definition = CameraDefinition.EMPTY;

        GZIPInputStream inMemGzipStream = null;
        // EMPTY is compared by identity. Example with 3 attempts: if the first two fail and the
        // third succeeds, getSettingsJsonWithVersion is called three times. If all three fail,
        // EMPTY is returned.
        while ((definition == CameraDefinition.EMPTY) && (attempts > 0)) {
            Log.d(TAG, "Attempting to download JSON....");
            byte[] zippedSettingsJson = getSettingsJsonWithVersion(device);

            // the settings JSON arrives gzip-compressed
            if(zippedSettingsJson == null || zippedSettingsJson.length == 0) {
                Log.e(TAG, "fetchCameraDefinition: error getting settings JSON (zipped)");
            } else {
                try {
                    inMemGzipStream = definitionHelper.openUncompressedStream(zippedSettingsJson, 2);
                    definition = definitionHelper.createCameraDefinition(context, inMemGzipStream, labelLookup, cameraInfo);
                } catch (Throwable ex) {
                    Log.e(TAG, "Error loading and creating camera definition", ex);
                    definition = CameraDefinition.EMPTY;
                }
                // The stream is closed after every attempt that had bytes, whether or not parsing
                // succeeded.
                GPStreamUtil.closeQuietly(inMemGzipStream);
            }
            // An empty or failed download also uses up one attempt.
            attempts--;
        }

        return definition;
    }
}
