package com.torterex.wsdk.domain.camera.network.ble;

import java.util.UUID;

public enum GoProCpChars  implements UuidHolder
{
    //"Command Request"
    Command(""),

    //"Command Response"
    CommandResponse(""),

    //"Setting Request"
    SetSetting(""),

    //"Setting Response"
    SetSettingResponse(""),

    //"Query Request"
    QueryRequest(""),

    //"Query Response"
    QueryResponse(""),

    //"Sensor Data"
    SensorData(""),

    //"Sensor Data Response"
    SensorDataResponse("");

    private final UUID mUuid;

    GoProCpChars(String uuid)
    {
        this.mUuid = UUID.fromString(uuid);
    }

    @Override
    public UUID getUuid()
    {
        return this.mUuid;
    }
}
