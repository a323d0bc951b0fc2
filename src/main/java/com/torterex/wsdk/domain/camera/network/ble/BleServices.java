/*
 * Describes each BLE service by its UUID and the characteristics it exposes, taken from the
 * matching characteristic enum's values(). A service lookup therefore also yields every
 * characteristic UUID under that service.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum BleServices
{
    Unknown("", new UuidHolder[] {}),
    GoProAP("",  GoProAPChars.values()),
    GoProCP("",  GoProCpChars.values()),
    DeviceInformation("", DeviceInformationChars.values());

    private final UUID mUuid;
    private final UuidHolder[] mCharacteristics;

    <T extends UuidHolder> BleServices(String uuid, T[] characteristics)
    {
        this.mUuid = UUID.fromString(uuid);
        this.mCharacteristics = characteristics;
    }

    public UUID getUuid()
    {
        return this.mUuid;
    }

    public UuidHolder[] getCharacteristics()
    {
        return this.mCharacteristics;
    }
}
