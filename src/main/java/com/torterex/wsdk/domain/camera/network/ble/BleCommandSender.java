/*
 * Turns camera operations into byte payloads for a Bluetooth LE control service, sends them
 * through a BleDevice, and checks the replies. process hands control to the command's execute with
 * this sender as its argument, so the command can use the builders, send methods and checks below.
 * Builders return null for inputs they cannot translate, and callers must check for that before
 * sending. sendCommand writes a payload and collects the notified reply, while updateSetting
 * performs a plain characteristic write. The static parseCameraInfo decodes the camera-info reply
 * into a CameraHardwareInfo.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.util.Log;

import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.domain.camera.operation.setup.model.CameraHardwareInfo;
import com.torterex.wsdk.domain.camera.sender.CommandConfig;
import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class BleCommandSender implements ICameraCommandSender {
    public static final String TAG = "BleCommandSender";

    private static final String SETTING_PREFIX = "/setting/";
    private final BleDevice bleDevice;
    private Set<String> supportedCommands;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    /**
     * Package-private, so instances are created from within this package. The device may be null
     * here; sendCommand and updateSetting then fail rather than send anything.
     */
    BleCommandSender(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public CameraCommandResult process(ICameraCommand command) {
        // This is double dispatch: the command decides which builders and send calls to use on
        // this sender, and its result is returned unchanged.
        return command.execute(this);
    }

    @Override
    public boolean isCommandSupported(String cmd) {
        // Support is decided only by the static BLE command set from CommandConfig, with no
        // per-instance state, so every sender gives the same answer for a given command.
        Set<String> bleSupportedCommands = CommandConfig.getBleSupportedCommands();
        return bleSupportedCommands.contains(cmd);
    }

    @Override
    public void finish() {

    }

    private boolean isByteValue(int value) {
        // Accepts -128 through 127, the range that survives the (byte) casts below without
        // wrapping. A value of 128 fails this check.
        return value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE;
    }

    public byte[] getSettingCommandValue(String id, int value) {
        // Stays Integer.MIN_VALUE when the id lacks the prefix or its suffix is not an integer.
        // That value then fails isByteValue, so such ids produce a null payload rather than an
        // exception. A null id throws NullPointerException at toLowerCase.
        int settingId = Integer.MIN_VALUE;
        // Lowercasing lets an id such as "/SETTING/2" match the lowercase prefix.
        id = id.toLowerCase();
        if (id.startsWith(SETTING_PREFIX)) {
            try {
                // For example, "/setting/2" yields settingId 2.
                settingId = Integer.parseInt(id.substring(SETTING_PREFIX.length()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "getSettingCommandValue: invalid settingId: " + id, e);
            }
        }
        return getSettingsCommandValue(settingId, value);
    }

    public byte[] getSettingsCommandValue(int settingId, int settingValue) {
        byte[] command = null;
        // If either check fails, the method logs the problem and returns null, and callers must
        // not pass that to updateSetting.
        if (!isByteValue(settingId)) {
            Log.e(TAG, "getSettingsCommandValue: invalid settingId: " + settingId);
        } else if (!isByteValue(settingValue)) {
            Log.e(TAG, "getSettingsCommandValue: settingValue out of range " + settingValue );
        } else {
            int byteCount = 1 + 1 + 1 + 1;
            // byte0: byteCount
            // byte1: id
            // byte2: valueCount
            // byte3: value

            command = new byte[byteCount];
            int index = 0;
            // Subtraction binds tighter than &, so this stores byteCount - 1. Worked example:
            // settingId 2 and value 9 give {3, 2, 1, 9}, where the leading 3 counts the bytes
            // after it.
            command[index++] = (byte) (byteCount - 1 & 0xFF);
            command[index++] = (byte) (settingId & 0xFF);
            // The value count is always one, because exactly one value byte follows.
            command[index++] = (byte) (1 & 0xFF);
            command[index] = (byte) (settingValue & 0xFF);
        }
        return command;
    }

    public byte[] getShutterCommand(boolean on) {
        return on ? BleCpCommands.SHUTTER_ON.getCommandBytes() : BleCpCommands.SHUTTER_OFF.getCommandBytes();
    }

    public boolean isSetShutterSuccess(byte[] response) {
        // Success means the reply equals the stored expected bytes, as judged by
        // BleUtils.arraysEqual.
        return BleUtils.arraysEqual(BleCpCommandResponses.SET_SHUTTER_SUCCESS.getValue(), response);
    }

    public byte[] getTagCommand() {
        return BleCpCommands.TAG.getCommandBytes();
    }

    public boolean isTagSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.TAG_SUCCESS.getValue(), response);
    }

    public byte[] getModeGroupCommand(CameraModes.ModeGroup modeGroup) {
        byte[] val = null;
        // A switch on a null enum throws NullPointerException. Any group other than the three
        // listed logs a warning and returns null.
        switch (modeGroup) {
            case Video:
                val = BleCpCommands.MODE_GROUP_VIDEO.getCommandBytes();
                break;
            case Photo:
                val = BleCpCommands.MODE_GROUP_PHOTO.getCommandBytes();
                break;
            case Multishot:
                val = BleCpCommands.MODE_GROUP_MULTISHOT.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getModeGroupValue: unable to translate " + modeGroup);
                break;
        }
        return val;
    }

    public boolean isChangeModeGroupSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.CHANGE_CAMERA_MODE_GROUP_SUCCESS.getValue(), response);
    }

    public byte[] getPowerOffCommand() {
        return BleCpCommands.POWER_OFF_CAMERA.getCommandBytes();
    }

    public boolean isPowerOffSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.POWER_OFF_SUCCESS.getValue(), response);
    }

    public byte[] getSleepCommand() {
        return BleCpCommands.SLEEP.getCommandBytes();
    }

    public boolean isSleepSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.SLEEP_SUCCESS.getValue(), response);
    }

    public byte[] getModeCommand(CameraModes modes) {
        byte[] command = null;
        // Only the nine listed modes have payloads. Any other mode is logged and yields null.
        switch (modes) {
            case Video:
                command = BleCpCommands.MODE_VIDEO_VIDEO.getCommandBytes();
                break;
            case VideoPlusPhoto:
                command = BleCpCommands.MODE_VIDEO_PHOTO.getCommandBytes();
                break;
            case VideoTimeLapse:
                command = BleCpCommands.MODE_VIDEO_TIMELAPSE.getCommandBytes();
                break;
            case Looping:
                command = BleCpCommands.MODE_VIDEO_LOOPING.getCommandBytes();
                break;
            case Photo:
                command = BleCpCommands.MODE_PHOTO_SINGLE.getCommandBytes();
                break;
            case Night:
                command = BleCpCommands.MODE_PHOTO_NIGHT.getCommandBytes();
                break;
            case Burst:
                command = BleCpCommands.MODE_MULTISHOT_BURST.getCommandBytes();
                break;
            case TimeLapse:
                command = BleCpCommands.MODE_MULTISHOT_TIMELAPSE.getCommandBytes();
                break;
            case NightLapse:
                command = BleCpCommands.MODE_MULTISHOT_NIGHTLAPSE.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getModeValue: unable to translate " + modes);
                break;
        }
        return command;
    }

    public boolean isChangeModeSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.CHANGE_CAMERA_MODE_SUCCESS.getValue(), response);
    }

    public byte[] getResetProtuneCommand(CameraModes.ModeGroup modeGroup) {
        byte[] val = null;

        // Each group selects its own reset payload. An unlisted group logs a warning and yields
        // null.
        switch (modeGroup) {
            case Video:
                val = BleCpCommands.VIDEO_PROTUNE_RESET.getCommandBytes();
                break;
            case Photo:
                val = BleCpCommands.PHOTO_PROTUNE_RESET.getCommandBytes();
                break;
            case Multishot:
                val = BleCpCommands.MULTISHOT_VIDEO_PROTUNE_RESET.getCommandBytes();
                break;
            default:
                Log.w(TAG, "getResetProtuneCommandValue: unsupported group " + modeGroup);
        }
        return val;
    }

    /**
     * Pass the same group used to build the reset command, because each group is checked against
     * its own expected reply. An unlisted group always yields false.
     */
    public boolean isResetProtuneSuccess(CameraModes.ModeGroup modeGroup, byte[] response) {
        boolean success = false;

        switch (modeGroup) {
            case Video:
                success = BleUtils.arraysEqual(
                        BleCpCommandResponses.VIDEO_PROTUNE_RESET_SUCCESS.getValue(),
                        response);
                break;
            case Photo:
                success = BleUtils.arraysEqual(
                        BleCpCommandResponses.PHOTO_PROTUNE_RESET_SUCCESS.getValue(),
                        response);
                break;
            case Multishot:
                success = BleUtils.arraysEqual(
                        BleCpCommandResponses.MULTISHOT_PROTUNE_RESET_SUCCESS.getValue(),
                        response);
                break;
            default:
                Log.w(TAG, "getResetProtuneCommandValue: unsupported group " + modeGroup);
        }
        return success;
    }

    public boolean isSetWifiModeSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.SET_WIFI_MODE_SUCCESS.getValue(), response);
    }

    public byte[] getLocateCommand(boolean on) {
        byte[] val = null;
        if (on) {
            val = BleCpCommands.LOCATE_ON.getCommandBytes();
        } else {
            val = BleCpCommands.LOCATE_OFF.getCommandBytes();
        }
        return val;
    }

    public boolean isSetLocateOnSuccess(byte[] response) {
        return BleUtils.arraysEqual(BleCpCommandResponses.SET_LOCATE_ON_SUCCESS.getValue(), response);
    }

    public byte[] getSetDateTimeCommand(Date date) {

        Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The year is stored as an offset from 2000, so 2024 becomes 24. Only years from 2000
        // through 2127 fit the signed byte without wrapping.
        byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        byte month = (byte) (calendar.get(Calendar.MONTH)); // 0-11
        byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        byte hr = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        byte min = (byte) (calendar.get(Calendar.MINUTE));
        byte sec = (byte) (calendar.get(Calendar.SECOND));

        Log.d(TAG, "getSetDateTimeCommandValue(): year=" + year + ", month=" + month + ", day=" + day + ", hr=" + hr + ", min=" + min + ",sec=" + sec);

        // The payload is two leading bytes followed by year, month, day, hour, minute and second,
        // in that order.
        return new byte[]{0x07, 0x00, year, month, day, hr, min, sec};
    }

    // The response is not evaluated; this always reports failure.
    public boolean isSetDateTimeSuccess(byte[] response) {
        return false;
    }

    public CameraCommandResult<byte[]> sendCommandBytes(byte[] cmd) {
        // This is the single-reply form of sendCommand, with multi-notification responses turned
        // off.
        return sendCommand(cmd, false);
    }

    public CameraCommandResult<byte[]> sendCommand(byte[] cmd, boolean allowMultiNotifications) {
        if (bleDevice == null) {
            Log.e(TAG, "sendCommand: BleDevice not set");
            return CameraCommandResult.FAIL;
        }

        BleCommandRequest commandRequest = new BleCommandRequest("COMMAND");
        // The payload goes to the control service's command characteristic, and the reply is
        // expected on its command-response characteristic.
        commandRequest.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.Command.getUuid(),
                GoProCpChars.CommandResponse.getUuid());
        commandRequest.setPayload(cmd);
        // Passed to the request to allow a response spread over several notifications.
        commandRequest.setMultiPacketResponse(allowMultiNotifications);

        // This must return before the request's success flag and result are read below.
        bleDevice.executeRequestAndWait(commandRequest);
        // A null or empty reply counts as failure even when the request itself reports success.
        boolean success = commandRequest.isSuccess() && commandRequest.getResult() != null && commandRequest.getResult().length > 0;
        Log.d(TAG, "sendCameraCommand: success=" + success);

        // Failure returns the shared FAIL constant. Success wraps the raw reply bytes so the
        // matching is...Success check or parseCameraInfo can inspect them.
        return !success ? CameraCommandResult.FAIL : new CameraCommandResult(success, commandRequest.getResult());
    }


    public boolean updateSetting(byte[] setupCommand) {
        if (bleDevice == null) {
            Log.e(TAG, "updateSetting: BleDevice not set");
            return false;
        }

        BleCharacteristicWriteRequest writeRequest = new BleCharacteristicWriteRequest("SET_SETTING");
        // Unlike sendCommand, no reply body is read here. The outcome is only the write request's
        // own success flag. The payload is typically one built by getSettingsCommandValue.
        writeRequest.configure(BleServices.GoProCP.getUuid(), GoProCpChars.SetSetting.getUuid(), setupCommand);

        bleDevice.executeRequestAndWait(writeRequest);
        boolean success = writeRequest.isSuccess();
        Log.d(TAG, "writeCharacteristicAndWait: success= " + success);

        return success;
    }

    public byte[] getCameraInfoCommand() {
        return BleCpCommands.GET_CAMERA_INFO.getCommandBytes();
    }


    public static CameraHardwareInfo parseCameraInfo(byte[] cameraInfoResponse) {

        // The reply must have at least four bytes, and the byte at index 3 must be zero; otherwise
        // parsing stops with null.
        if (cameraInfoResponse == null || cameraInfoResponse.length <= 3
                || cameraInfoResponse[3] != (byte) 0x00) {
            Log.e(TAG, "getCameraInfo: invalid camera info result");
            return null;
        }

        // After each successful readNext, offset and length locate the current field within the
        // same array passed to the BleUtils readers below.
        BlePacketReader reader = new BlePacketReader(cameraInfoResponse, false);

        CameraHardwareInfo.Builder builder = new CameraHardwareInfo.Builder();

        // The fields are read in a fixed order. If any field is missing, the whole parse returns
        // null rather than partial hardware info.
        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse model number");
            return null;
        }
        // The model number is read as an integer, defaulting to -1. The remaining fields are
        // decoded as UTF-8 with an empty-string default.
        builder.setModelNumber(BleUtils.readIntValue(cameraInfoResponse, reader.offset, reader.length, -1, true));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse model name");
            return null;
        }
        builder.setModelName(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse board type");
            return null;
        }
        builder.setBoardType(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse firmware version");
            return null;
        }
        builder.setFirmwareVersion(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse serial number");
            return null;
        }
        builder.setSerialNumber(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse ssid");
            return null;
        }
        builder.setSerialNumber(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        if (!reader.readNext()) {
            Log.w(TAG, "Unable to parse ap mac");
            return null;
        }
        // The builder is built only after all seven fields have been read.
        builder.setWifiMacAddress(BleUtils.decodeUtf8(cameraInfoResponse, reader.offset, reader.length, ""));

        return builder.build();
    }
}
