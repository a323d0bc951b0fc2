package com.torterex.wsdk.domain.camera;

import android.content.Context;

import com.torterex.wsdk.domain.camera.constants.CameraSettingEnum;
import com.torterex.wsdk.domain.camera.network.wifi.LegacySettingParser;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each setting-list method builds a new LegacySettingParser from the camera's current model and
 * version. Nothing is cached between calls.
 */
public class SettingHelper
{

    private final GoProCamera camera;
    private final Context context;

    public SettingHelper(Context context, GoProCamera camera)
    {
        this.camera = camera;
        this.context = context;
    }

    /**
     * check if Photo Plus Video is available
     */
    public boolean isPhotoPlusVideoEnabled(List<SettingBlackList> blackLists)
    {
        return isPhotoPlusVideoEnabled(this.camera);
    }

    /**
     * Check if Photo Plus Video Enabled
     * If its setting value is > 0, and we also don't have black lists that would exclude it, then we say it is enabled
     */
    public static boolean isPhotoPlusVideoEnabled(GoProCamera camera)
    {
        // Enabled only when setting "7" is above 0 and no active black list covers "camera/PN".
        // The blackLists argument of the instance overload is not read; the camera's own lists are
        // used.
        return (camera.getSettingSelectedValue(CameraSettingEnum.VIDEO_PIV) > 0) && isSettingAllowed(camera, "camera/PN");
    }

    /**
     * check if continuous shot is available
     */
    public boolean isContinuousShotEnabled(List<SettingBlackList> blackLists)
    {
        return isContinuousShotEnabled(this.camera);
    }

    /**
     * Check if Continuous Shot is enabled
     * If continuous shot has been enabled (ie, its setting value > 0), and we also don't have black lists that would exclude it, then we say we have continuous shot enabled
     */
    public static boolean isContinuousShotEnabled(GoProCamera camera)
    {
        // Same rule as above, using setting "18" and the location "camera/CS".
        return (camera.getSettingSelectedValue(CameraSettingEnum.PHOTO_CONTINUOUS_RATE) > 0) && isSettingAllowed(camera, "camera/CS");
    }

    /**
     * Helper method for checking if the given setting is allowed
     */
    private static boolean isSettingAllowed(GoProCamera camera, String settingLocation)
    {
        // Allowed unless a black list both affects this location and is valid for the camera's
        // current extended settings. The first such list decides; an empty list of black lists
        // allows the setting.
        boolean isAllowed = true;
        final HashMap<String, Number> extendedSettings = camera.getExtendedSettings();
        for (final SettingBlackList list : camera.getSettingBlackLists())
        {
            if (list.isAffecting(settingLocation) && list.isValidFor(extendedSettings))
            {
                isAllowed = false;
                break;
            }
        }
        return isAllowed;
    }

    public Map<SettingSection, ArrayList<GoProSetting>> getSettingSections()
    {
        return new LegacySettingParser(context, camera.getModel(), camera.getCameraVersionObj()).getSettingSections();
    }

    public Collection<GoProSetting> getSettingFlatList(Map<SettingSection, ArrayList<GoProSetting>> settingSections)
    {
        return new LegacySettingParser(context, camera.getModel(), camera.getCameraVersionObj()).getSettingFlatList(settingSections);
    }

    public ArrayList<SettingBlackList> getBlackLists()
    {
        return new LegacySettingParser(context, camera.getModel(), camera.getCameraVersionObj()).getBlackLists();
    }
}
