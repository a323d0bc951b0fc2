/*
 * Static helpers for the BLE code: a GATT characteristic lookup that returns a sentinel instead of
 * null, and unsigned decoding of integers and UTF-8 text from byte arrays, with defaults for
 * out-of-range reads. It also provides hex dumps, byte-array comparison, property tests and
 * readable names for known UUIDs.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BleUtils {
    private static final String TAG = BleUtils.class.getSimpleName();
    /**
     * Returned in place of null by findCharacteristic and tested by identity.
     */
    public static final BluetoothGattCharacteristic NULL_CHARACTERISTIC = new BluetoothGattCharacteristic(null, 0, 0);

    /**
     * Logs which step failed when the gatt, the service or the characteristic is missing.
     */
    public static BluetoothGattCharacteristic findCharacteristic(final BluetoothGatt gatt, final UUID serviceUuid, final UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = null;

        //1. get service
        if (gatt == null) {
            Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt is null");
            characteristic = NULL_CHARACTERISTIC;
        } else {
            final BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt service is null");
                characteristic = NULL_CHARACTERISTIC;
            } else {
                // 2. get characteristic
                characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    Log.e(TAG, "getServiceCharacterstic: Bluetooth gatt characteristic is null");
                    characteristic = NULL_CHARACTERISTIC;
                }
            }
        }

        return characteristic;
    }


    public static boolean isNullCharacteristic(BluetoothGattCharacteristic characteristic) {
        return (characteristic == null || characteristic == NULL_CHARACTERISTIC) ? true : false;
    }

    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    /**
     * Returns defaultValue for a null array or a range past the end. One byte is read unsigned,
     * two to four bytes are combined in the chosen order, and larger counts return defaultValue.
     * Example: bytes 12 34 give 0x1234 = 4660 big-endian and 0x3412 = 13332 little-endian. A count
     * of zero gives 0, and four bytes with the top bit set give a negative int.
     */
    public static int readIntValue(byte[] value, int offset, int byteCount, int defaultValue, boolean bigEndian) {
        if (value == null || offset >= value.length || byteCount + offset > value.length) {
            return defaultValue;
        }

        if (byteCount == 1) {
            defaultValue = toUnsignedInt(value[offset]);
        } else if (byteCount <= 4) {
            defaultValue = 0;
            if (bigEndian) {
                for (int i = 0; i < byteCount; i++) {
                    defaultValue += (toUnsignedInt(value[offset + i]) << (8 * ((byteCount - 1) - i)));
                }
            } else {
                for (int i = 0; i < byteCount; i++) {
                    defaultValue += (toUnsignedInt(value[offset + i]) << (8 * i));
                }
            }
        }

        return defaultValue;
    }

    /**
     * Reads exactly four bytes as an unsigned value held in a long, so FF FF FF FF gives
     * 4294967295, not -1.
     */
    public static long readLongValue(byte[] value, int offset, long defaultValue, boolean bigEndian) {
        if (value == null || offset + 4 > value.length) {
            return defaultValue;
        } else if (bigEndian) {
            return ((long) toUnsignedInt(value[offset + 0]) << 24) + ((long) toUnsignedInt(value[offset + 1]) << 16) + ((long) toUnsignedInt(value[offset + 2]) << 8) + (long) toUnsignedInt(value[offset + 3]);
        } else {
            return (long) toUnsignedInt(value[offset + 0]) + ((long) toUnsignedInt(value[offset + 1]) << 8) + ((long) toUnsignedInt(value[offset + 2]) << 16) + ((long) toUnsignedInt(value[offset + 3]) << 24);
        }
    }

    /**
     * Returns defaultValue for a null array or a range past the end; otherwise decodes exactly
     * byteCount bytes.
     */
    public static String decodeUtf8(final byte[] data, final int offset, final int byteCount, final String defaultValue) {
        if (data == null || offset + byteCount > data.length) {
            return defaultValue;
        }
        return new String(data, offset, byteCount, StandardCharsets.UTF_8);
    }

    /**
     * Prints two uppercase hex digits per byte. It starts a new line before bytes 0, 16, 32 and so
     * on, and puts a space before each other byte. Example: 18 bytes give a leading newline, 16
     * bytes on the first row and two on the second.
     */
    public static String toHexString(final byte[] bytes) {
        String output;
        if (bytes == null || bytes.length == 0) {
            output = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for(int index = 0; index < bytes.length; ++index) {
                if (index % 16 == 0) {
                    builder.append("\n");
                } else if (index != 0){
                    builder.append(" ");
                }
                builder.append(String.format("%02X", bytes[index]));
            }
            output = builder.toString();
        }
        return output;
    }

    public static boolean arraysEqual(byte[] array1, byte[] array2) {
        if (array1 == array2) return true;
        if (array1 == null || array2 == null) return false;
        if (array1.length != array2.length) return false;

        for (int index = 0; index < array1.length; ++index) {
            if (array1[index] != array2[index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when any bit of property is set in the characteristic's property mask.
     */
    public static boolean hasProperty(BluetoothGattCharacteristic characteristic, int property) {
        return (characteristic.getProperties() & property) > 0;
    }

    public static String serviceNameOf(final UUID serviceUuid) {
        for (BleServices service : BleServices.values()) {
            if (service.getUuid().equals(serviceUuid)) {
                return service.toString();
            }
        }

        return serviceUuid.toString();
    }

    /**
     * Device information names are checked first, then the second enum. The first match wins;
     * otherwise the UUID string is returned.
     */
    public static String characteristicNameOf(final UUID characteristicUuid) {
        for (DeviceInformationChars deviceInfo : DeviceInformationChars.values()) {
            if (deviceInfo.getUuid().equals(characteristicUuid)) {
                return deviceInfo.toString();
            }
        }

        for (GoProAPChars goproApChars : GoProAPChars.values()) {
            if (goproApChars.getUuid().equals(characteristicUuid)) {
                return goproApChars.toString();
            }
        }

        return characteristicUuid.toString();
    }
}
