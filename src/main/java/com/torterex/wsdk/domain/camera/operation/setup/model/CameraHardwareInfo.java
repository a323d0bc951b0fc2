/*
 * Holds a camera's identity and access point details taken from a JSON info response. newInstance
 * parses the stream with Gson into a GsonCameraInfoResponse and copies its info fields into a
 * Builder. build() then passes the Builder to the private constructor, which copies every value
 * into public final fields that the getters also return. The instance never changes after
 * construction; only the Wi-Fi firmware version is derived rather than copied.
 */
package com.torterex.wsdk.domain.camera.operation.setup.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.domain.camera.setting.GsonCameraInfoResponse;

import java.io.InputStream;
import java.io.InputStreamReader;

public class CameraHardwareInfo {
    public final String ApMacAddress;
    public final String WifiFirmwareVersion;
    public final String ApSsid;
    /**
     * In instances from newInstance this is true only when the JSON field
     * ap_has_default_credentials holds exactly the string "1".
     */
    public final boolean IsDefaultCredentials;
    public final String SerialNumber;
    public final String ModelName;
    /**
     * Primitive int, so a Builder whose setModelNumber was never called yields 0.
     */
    public final int ModelNumber;
    public final String BoardType;
    public final String FirmwareVersion;

    public int getModelNumber() {
        return ModelNumber;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public String getWifiMacAddress() {
        return ApMacAddress;
    }

    public String getWifiFirmwareVersion() {
        return WifiFirmwareVersion;
    }

    public String getSsid() {
        return ApSsid;
    }

    public boolean isDefaultCredentials() {
        return IsDefaultCredentials;
    }

    public String getSerial() {
        return SerialNumber;
    }

    /**
     * Reads the camera info JSON from the stream and closes the reader, and with it the stream,
     * once parsing ends, also when it throws. No Wi-Fi firmware version is set here, so the result
     * always falls back to FirmwareVersion for it.
     */
    public static CameraHardwareInfo newInstance(InputStream gsonInfoInputStream) {
        InputStreamReader reader = new InputStreamReader(gsonInfoInputStream);
        GsonCameraInfoResponse cameraInfoResponse;
        try {
            cameraInfoResponse = new Gson().fromJson(reader, GsonCameraInfoResponse.class);
        } finally {
            GPStreamUtil.closeQuietly(reader);
        }

        CameraHardwareInfo.Builder builder = new CameraHardwareInfo.Builder();
        builder.setModelNumber(cameraInfoResponse.info.model_number);
        builder.setModelName(cameraInfoResponse.info.model_name);
        builder.setFirmwareVersion(cameraInfoResponse.info.firmware_version);
        builder.setSerialNumber(cameraInfoResponse.info.serial_number);
        builder.setBoardType(cameraInfoResponse.info.board_type);
        builder.setWifiMacAddress(cameraInfoResponse.info.ap_mac);
        builder.setSsid(cameraInfoResponse.info.ap_ssid);
        // "1".equals(...) is null-safe: a missing field gives false, and so do "0", "true" or any
        // other text.
        builder.setDefaultCredentials("1".equals(cameraInfoResponse.info.ap_has_default_credentials));
        return builder.build();
    }

    private CameraHardwareInfo(CameraHardwareInfo.Builder builder) {
        ModelNumber = builder.modelNumber;
        ModelName = builder.modelName;
        FirmwareVersion = builder.firmwareVersion;
        // TextUtils.isEmpty treats null and "" alike. For example, an unset wifiFirmwareVersion
        // with firmwareVersion "A1" gives "A1". If both are empty, the field takes whatever
        // FirmwareVersion holds.
        WifiFirmwareVersion = TextUtils.isEmpty(builder.wifiFirmwareVersion) ? FirmwareVersion : builder.wifiFirmwareVersion;
        SerialNumber = builder.serialNumber;
        BoardType = builder.boardType;
        ApMacAddress = builder.wifiMacAddress;
        ApSsid = builder.ssid;
        IsDefaultCredentials = builder.defaultCredentials;
    }

    /**
     * Fields start at Java defaults (null, 0 and false), so build() works with any subset of
     * setters called. Each setter returns the same Builder so calls can be chained.
     */
    public static class Builder {
        private String wifiFirmwareVersion;
        private String modelName;
        private String serialNumber;
        private int modelNumber;
        private String firmwareVersion;
        private String ssid;
        private String wifiMacAddress;
        private boolean defaultCredentials;
        private String boardType;

        public Builder setModelNumber(int modelNumber) {
            this.modelNumber = modelNumber;
            return this;
        }

        public Builder setModelName(String name) {
            this.modelName = name;
            return this;
        }

        public Builder setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
            return this;
        }

        /**
         * This is the only way to give the Wi-Fi firmware its own version. Leaving it unset or
         * empty makes the constructor fall back to the main firmware version.
         */
        public Builder setWifiFirmwareVersion(String firmwareVersion) {
            this.wifiFirmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder setBoardType(String boardType) {
            this.boardType = boardType;
            return this;
        }

        public Builder setWifiMacAddress(String wifiMacAddress) {
            this.wifiMacAddress = wifiMacAddress;
            return this;
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setDefaultCredentials(boolean defaultCredentials) {
            this.defaultCredentials = defaultCredentials;
            return this;
        }

        /**
         * Each call makes a new instance from the Builder's current values. Later setter calls on
         * the same Builder do not change instances already built.
         */
        public CameraHardwareInfo build() {
            return new CameraHardwareInfo(this);
        }
    }
}
