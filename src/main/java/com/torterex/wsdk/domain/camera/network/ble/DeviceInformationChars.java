/*
 * Names the characteristics of the device information service, each parsed once into a UUID when
 * the enum loads. BleServices.DeviceInformation lists all of them.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum DeviceInformationChars implements UuidHolder
{
    Manufacturer(""),
    ModelNumber(""),
    SerialNumber(""),
    SoftwareRevision(""),
    FirmwareRevision(""),
    HardwareRevision(""),
    SystemId("");

    private final UUID mUuid;

    DeviceInformationChars(String uuid)
    {
        this.mUuid = UUID.fromString(uuid);
    }

    @Override
    public UUID getUuid()
    {
        return this.mUuid;
    }
}
