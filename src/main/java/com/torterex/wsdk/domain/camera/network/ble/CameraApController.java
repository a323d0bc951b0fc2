package com.torterex.wsdk.domain.camera.network.ble;

import com.torterex.common.Log;

import java.util.UUID;

/**
 * A specialized class for controlling the settings for the GoProAPChars over BLE
 */
public class CameraApController {

    private static final String TAG = CameraApController.class.getSimpleName();
    private static final byte RESTART_SWITCH_VALUE = 4;
    private static final int SSID_POLL_DELAY_MS = 1500;
    private static final int MAX_QUERY_RETRIES = 10; // Max Retries of 15 seconds in total
    private static final String PASSWORD_REQUEST_NAME = "";
    private static final String SSID_LOG_SEPARATOR = "";


    /**
     * Perform a blocking operation to request the current SSID of the camera
     *
     * @return The current name of the SSID this sends on Wifi conneciton
     */
    public String getApSsid(BleDevice bleDevice)
    {
        BleCharacteristicReadRequest getRequest = new BleCharacteristicReadRequest("getApSsid");
        getRequest.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.SSID.getUuid());
        bleDevice.executeRequestAndWait(getRequest);
        String result = "";

        byte[] data = getRequest.getResult();
        if (data != null && data.length != 0) {
            return new String(data);
        }

        return result;
    }

    /**
     * Perform a blocking operation to request the the current password of the
     * camera to authenticate wifi connections
     *
     * @return The current password of the SSID this sends on Wifi conneciton
     */
    public String getApPassword(BleDevice bleDevice)
    {
        BleCharacteristicReadRequest getRequest = new BleCharacteristicReadRequest(PASSWORD_REQUEST_NAME);
        getRequest.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.Password.getUuid());

        bleDevice.executeRequestAndWait(getRequest);
        String result = "";

        byte[] data = getRequest.getResult();
        if (data != null && data.length != 0) {
            return new String(data);
        }

        return result;
    }

    /**
     * Synchronously sets the ssid and password for Wifi connections
     *
     * @param ssid            The desired name of the SSID to be accepted for network connections
     * @param password        The desired password used for authenticating on Wifi connection
     * @param restartRequired True if the AP should be restarted after writing the new values
     * @param verifySsid      True if this command should read back the SSID b4 returning
     * @return True if successful
     */
    public boolean setApSsid(BleDevice bleDevice, String ssid, String password, boolean restartRequired, boolean verifySsid) {
        int queryCount = 0;
        boolean success = false;
        if (ssid == null || ssid.length() == 0) {
            return success;
        }

        Log.d(TAG, "setApSsid: sssid=" + ssid);

        BleCommandRequest writeRequest = new BleCommandRequest("setApSsid");
        writeRequest.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.SSID.getUuid(), (UUID) null);
        writeRequest.setPayload(ssid.getBytes());
        bleDevice.executeRequestAndWait(writeRequest);
        if (!writeRequest.isSuccess()) {
            Log.d(TAG, "setApSsid: writing ssid...failed");
            return success;
        } else {
            Log.d(TAG, "setApSsid: writing ssid...success");
        }

        //Write the password
        writeRequest = new BleCommandRequest("setApSsid");
        writeRequest.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.Password.getUuid(), (UUID) null);
        writeRequest.setPayload(password.getBytes());
        bleDevice.executeRequestAndWait(writeRequest);
        if (!writeRequest.isSuccess()) {
            Log.d(TAG, "setApSsid: writing password...failed");
            return success;
        } else {
            Log.d(TAG, "setApSsid: writing password...success");
        }

        if (!restartRequired) {
            Log.d(TAG, "setApSsid: restartImmediately=false...Not restarting AP....");
            return true;
        }


        //Delay before writing 4
        try {
            Thread.sleep(4000);
        }
        catch (Throwable e) {
            // ignored
        }

        //Restart the AP via command 4
        writeRequest = new BleCommandRequest("Write 4 to Switch ");
        writeRequest.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.Switch.getUuid(), (UUID) null);
        writeRequest.setPayload(new byte[]{RESTART_SWITCH_VALUE});
        bleDevice.executeRequestAndWait(writeRequest);
        if (!writeRequest.isSuccess()) {
            Log.d(TAG, "setApSsid: writing 4...failed");
            return success;
        } else {
            Log.d(TAG, "setApSsid:  command 4...success");
        }

        if (!verifySsid) {
            return true;
        }

        String curSsid = null;


        //Poll till the SSID is changed
        while (!ssid.equals(curSsid) && queryCount < MAX_QUERY_RETRIES) {
            Log.d(TAG, "Waiting for SSID changes to take affect: query retry = " + queryCount);
            try {
                Thread.sleep(SSID_POLL_DELAY_MS);
            }
            catch (Throwable e) {
                // ignored
            }
            curSsid = getApSsid(bleDevice);
            queryCount++;
        }

        if (ssid.equals(curSsid)) {
            success = true;
        } else {
            Log.e(TAG, "Unable to set AP ssid and pwd");
        }

        return success;
    }

    /**
     * Synchronously tells the camera to take appropriate actions on it's ability to serve up information over WiFi connections
     *
     * @param enable True if it's ok to allow WiFi connections, false if not.
     * @return True if successful
     */
    public boolean setApState(BleDevice bleDevice, boolean enable) {
        BleCommandRequest request = new BleCommandRequest("setApState");
        request.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.Switch.getUuid(), (UUID) null);

        byte enableByte = 0;

        if (!enable) {
            enableByte = 0;
        } else {
            enableByte = 1;
        }

        request.setPayload(new byte[]{enableByte});

        bleDevice.executeRequestAndWait(request);
        return request.isSuccess();
    }


    /**
     * Requests the current state of WiFi operation on the camera
     *
     * @return WiFi state on the camera, or -1 if it could not be read
     */
    public int getApState(BleDevice bleDevice)
    {
        BleCharacteristicReadRequest request = new BleCharacteristicReadRequest("getApState");
        request.setUuids(BleServices.GoProAP.getUuid(), GoProAPChars.State.getUuid());
        bleDevice.executeRequestAndWait(request);
        int result = -1;

        byte[] data = request.getResult();
        if (data != null && data.length != 0) {
            result = (int) data[0];
        }

        return result;
    }
}
