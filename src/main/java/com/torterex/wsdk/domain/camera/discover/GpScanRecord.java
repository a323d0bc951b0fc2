/*
 * Parcelable value object describing one discovered camera: a key, display name, network type,
 * signal strength and a Bundle of string or boolean extras. Identity rests on the key alone:
 * equals, hashCode and isSameDevice compare only keys, so records with the same key but different
 * types or names count as the same device. writeToParcel and the private Parcel constructor must
 * keep the same field order.
 */
package com.torterex.wsdk.domain.camera.discover;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringDef;

import com.torterex.wsdk.domain.camera.GpNetworkType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * represents the key (mac address), a human readable string and network type of the scan
 * record.
 */
public class GpScanRecord implements Parcelable {

    public static final String EXTRA_WIFI_SSID = "extra_wifi_ssid";

    public static final String EXTRA_BLE_MACADDRESS = "ble_mac_address";
    public static final String EXTRA_BLE_CAMERA_IS_PAIRING = "extra_ble_camera_is_pairing";

    /**
     * Source-retained, so it only drives lint checks on the extra-key arguments and has no runtime
     * effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            EXTRA_WIFI_SSID,
    })
    public @interface ExtraKey { }

    /**
     * Rebuilds records through the private Parcel constructor; the protected helpers are the hooks
     * that the two interface methods call.
     */
    public static final Parcelable.Creator<GpScanRecord> CREATOR = new Creator<GpScanRecord>() {

        @Override
        public GpScanRecord createFromParcel(Parcel source) {
            return parseRecord(source);
        }

        @Override
        public GpScanRecord[] newArray(int size) {
            return newRecordArray(size);
        }

        protected GpScanRecord parseRecord(Parcel source) {
            return new GpScanRecord(source);
        }

        protected GpScanRecord[] newRecordArray(int size) {
            return new GpScanRecord[size];
        }
    };

    private String key;

    private String displayName;

    private final GpNetworkType type;

    private int signalStrength;

    private Bundle extras;

    /**
     * A null key is rejected because equals and hashCode dereference it; displayName and type may
     * be null.
     */
    public GpScanRecord(String key, String displayName, GpNetworkType type) {
        if (key == null) {
            throw new IllegalArgumentException("key can't be null");
        }
        this.type = type;
        this.key = key;
        this.displayName = displayName;
        this.extras = new Bundle();
    }

    /**
     * Reads must mirror writeToParcel exactly: string, string, int, serializable, bundle. Any
     * reordering shifts every later field.
     */
    private GpScanRecord(Parcel p) {
        key = p.readString();
        displayName = p.readString();
        signalStrength = p.readInt();
        type = (GpNetworkType) p.readSerializable();
        extras = p.readBundle();
    }

    public void setSignalStrength(int signal) {
        this.signalStrength = signal;
    }

    public void putExtra(@ExtraKey String key, String value) {
        extras.putString(key, value);
    }

    public void putExtra(@ExtraKey String key, boolean value) {
        extras.putBoolean(key, value);
    }

    public String getExtra(@ExtraKey String key) {
        return extras.getString(key);
    }

    /**
     * Returns defaultValue both when the key is absent and when reading throws.
     */
    public boolean getBooleanExtra(@ExtraKey String key, boolean defaultValue) {
        try {
            return extras.getBoolean(key, defaultValue);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public GpNetworkType getType() {
        return type;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Unlike equals, this ignores the runtime class and only compares keys.
     */
    public boolean isSameDevice(GpScanRecord other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }
        return getKey().equals(other.getKey());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(displayName);
        out.writeInt(signalStrength);
        out.writeSerializable(type);
        out.writeBundle(extras);
    }

    /**
     * The getClass check makes a subclass instance never equal to a base instance, even with the
     * same key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GpScanRecord record = (GpScanRecord) o;

        return key.equals(record.key);

    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

}
