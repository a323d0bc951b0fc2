package com.torterex.wsdk.domain.camera.network.wifi;

/**
 * The 15 status bytes of a legacy camera's bacpac/se reply, in order. Field 1 is the battery
 * level, 2 the Wi-Fi level, 3 whether the camera is attached, 4 whether it is on, 5 whether it
 * is ready and 6 whether its BOSS is ready; the others are kept as read.
 */
public class BacPacStatus {

    private final short[] fields = new short[16];

    public void setStatusField1(short value) { fields[1] = value; }
    public void setStatusField2(short value) { fields[2] = value; }
    public void setStatusField3(short value) { fields[3] = value; }
    public void setStatusField4(short value) { fields[4] = value; }
    public void setStatusField5(short value) { fields[5] = value; }
    public void setStatusField6(short value) { fields[6] = value; }
    public void setStatusField7(short value) { fields[7] = value; }
    public void setStatusField8(short value) { fields[8] = value; }
    public void setStatusField9(short value) { fields[9] = value; }
    public void setStatusField10(short value) { fields[10] = value; }
    public void setStatusField11(short value) { fields[11] = value; }
    public void setStatusField12(short value) { fields[12] = value; }
    public void setStatusField13(short value) { fields[13] = value; }
    public void setStatusField14(short value) { fields[14] = value; }
    public void setStatusField15(short value) { fields[15] = value; }

    public int getBatteryLevel() {
        return fields[1];
    }

    public int getWifiLevel() {
        return fields[2];
    }

    public boolean isCameraAttached() {
        return fields[3] != 0;
    }

    public boolean isCameraOn() {
        return fields[4] != 0;
    }

    public boolean isCameraReady() {
        return fields[5] != 0;
    }

    public boolean isBossReady() {
        return fields[6] != 0;
    }
}
