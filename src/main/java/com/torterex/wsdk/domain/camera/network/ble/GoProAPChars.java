/*
 * Holds the access-point characteristic UUIDs, parsed when the enum loads. CameraApController
 * reads or writes SSID, Password, Switch and State through them.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum GoProAPChars implements UuidHolder
{
    SSID(""),
    Password(""),
    Switch(""),
    State(""),
    HttpPass("");

    private final UUID mUuid;

    GoProAPChars(String uuid)
    {
        this.mUuid = UUID.fromString(uuid);
    }

    @Override
    public UUID getUuid()
    {
        return this.mUuid;
    }
}
