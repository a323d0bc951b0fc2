package com.torterex.wsdk.domain.camera.constants;

public final class CameraSettingOptionEnum {

    private CameraSettingOptionEnum() {
    }

    /**
     * The label key of one option of a setting: "settingId_optionValue".
     */
    public static String createKey(String settingId, int optionValue) {
        return settingId == null ? null : settingId + "_" + optionValue;
    }
}
