/*
 * Sets the camera's clock from a Date over HTTP, a legacy sender or BLE. The constructor encodes
 * the date once into six percent-prefixed hex fields, which the HTTP and legacy paths both send
 * unchanged. The Date itself is kept for BLE, where the sender builds its own request and the
 * reply is checked with isSetDateTimeSuccess.
 */
package com.torterex.wsdk.domain.camera.operation.setup;

import com.torterex.wsdk.domain.camera.ParameterFlag;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class SetDateTimeCommand extends CameraCommandBase {

    private static final String DATE_TIME_PATH = "/command/setup/date_time";
    /**
     * Each "%%" is a literal percent sign, so each of the six fields becomes "%" plus two
     * lowercase hex digits.
     */
    private static final String DATE_FORMAT = "%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x";
    private final String dateString;
    private final Date date;

    public SetDateTimeCommand(Date dateTime) {
        // The time is encoded when the command is built, not when it is executed.
        this.dateString = formatDateTime(dateTime);
        date = dateTime;
    }

    @Override
    public String getCommandKey() {
        return "GPCAMERA_SET_DATE_AND_TIME_ID";
    }

    @Override
    public CameraCommandResult execute(GpControlHttpCommandSender sender) {
        final boolean result = sender.sendCommand(DATE_TIME_PATH, dateString);
        return new CameraCommandResult<>(result);
    }

    @Override
    public CameraCommandResult execute(LegacyCameraCommandSender sender) {
        final boolean result = sender.sendCommand("camera/TM", dateString, ParameterFlag.FLAG_NONE);
        return new CameraCommandResult<>(result);
    }

    private String formatDateTime(Date date) {
        // Calendar.getInstance uses the default time zone, so the fields are local wall-clock
        // values.
        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // The "yy" pattern keeps the last two digits of the year, which are then parsed back to an
        // int for hex formatting.
        final SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.US);
        final String year = sdf.format(c.getTime());

        // MONTH is zero-based, hence the +1, and HOUR_OF_DAY runs 0 to 23; for example, 13:05:30
        // ends the string with "%0d%05%1e".
        return String.format(DATE_FORMAT, Integer.parseInt(year), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    @Override
    public CameraCommandResult execute(BleCommandSender sender) {
        final byte[] requestBytes = sender.getSetDateTimeCommand(date);
        CameraCommandResult result;
        // A null request from the sender gives FAIL without sending.
        if (requestBytes == null) {
            result = CameraCommandResult.FAIL;
        } else {
            final CameraCommandResult response = sender.sendCommandBytes(requestBytes);
            // Success needs both a successful send and a reply that isSetDateTimeSuccess accepts;
            // the response object itself is returned when both hold.
            result = response.isSuccess() && sender.isSetDateTimeSuccess((byte[]) response.getData()) ? response : CameraCommandResult.FAIL;
        }
        return result;
    }
}
