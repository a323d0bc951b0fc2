/*
 * Describes a command identified by a key, with input length limits, a validation pattern and the
 * network types it may be sent over. Visibility, widget type and display name come from the base
 * class.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public class GpCommand extends GpCommandBase {
    private int maxLength;
    private int minLength;
    private String validationRegex;
    /**
     * Starts empty, which isNetworkTypeSupported reads as Wi-Fi only until setNetworkTypes
     * supplies a list.
     */
    private GpNetworkType[] networkTypes = new GpNetworkType[0];
    private final String key;

    public GpCommand(final String key, final String displayName) {
        super(displayName);
        this.key = key;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public void notifyVisibilityChanged() {
        for (ISettingObserver observer : mObservers) {
        }
    }

    public String getKey() {
        return key;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getValidationRegex() {
        return validationRegex;
    }

    public void setValidationRegex(String validationRegex) {
        this.validationRegex = validationRegex;
    }

    public GpNetworkType[] getNetworkTypes() {
        return networkTypes;
    }

    public boolean isNetworkTypeSupported(GpNetworkType networkType) {
        // A null or empty list allows only WIFI; otherwise the type must appear in the list, so a
        // list without WIFI rules Wi-Fi out.
        if (networkTypes == null || networkTypes.length == 0) {
            // if there is no list then only a Wifi connection is supported
            return networkType == GpNetworkType.WIFI;
        }
        for (GpNetworkType knownType : networkTypes) {
            if (knownType == networkType) {
                return true;
            }
        }
        return false;
    }

    public void setNetworkTypes(GpNetworkType[] networkTypes) {
        this.networkTypes = networkTypes;
    }
}
