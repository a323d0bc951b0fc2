/*
 * Mutable holder of camera status values with one getter and one setter per field; setters store
 * whatever they receive without checks or synchronization, and no field is derived from another.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

class CameraStatus {
    /**
     * Int fields without an initializer (mode, level, limit, count) also start at 0 by Java
     * default.
     */
    private int index = 0;
    /**
     * State is the only field that starts non-zero, so a fresh instance reports 1 until setState
     * is called.
     */
    private int state = 1;
    private int volume = 0;
    private int rate = 0;
    private int mode;
    private int timeout = 0;
    private int offset = 0;
    private int level;
    private int flags = 0;
    private int width = 0;
    private int height = 0;
    private int delay = 0;
    /**
     * String fields start empty rather than null, so getters return "" until set; a setter given
     * null makes its getter return null afterwards.
     */
    private String name = "";
    private String label = "";
    private String version = "";
    private String serial = "";
    private String address = "";
    private String hash = "";
    private String ssid = "";
    private String password = "";
    private int bitrate = 0;
    private int duration = 0;
    private int limit;
    private int count;
    private int hint = 0;
    private String model = "";
    private String firmware = "";
    private String token = "";

    public int getFlags() {
        return flags;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        count = value;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int value) {
        limit = value;
    }

    /**
     * Flags are kept as one int; this class defines no bit meanings and does no masking.
     */
    public void setFlags(int value) {
        flags = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getRate() {
        return rate;
    }

    /**
     * No range check is made; negative or out-of-range values are kept and returned unchanged.
     */
    public void setRate(int value) {
        rate = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int value) {
        offset = value;
    }

    /**
     * Overwrites the initial 1; getState then returns the value as given.
     */
    public void setState(int value) {
        state = value;
    }

    public int getState() {
        return state;
    }

    public void setVolume(int value) {
        volume = value;
    }

    public int getVolume() {
        return volume;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int value) {
        hint = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String value) {
        label = value;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String value) {
        serial = value;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        address = value;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String value) {
        hash = value;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String value) {
        ssid = value;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int value) {
        delay = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = value;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int value) {
        bitrate = value;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int value) {
        duration = value;
    }

    public String getModel() {
        return model;
    }

    /**
     * The argument is stored in model, so getModel returns it.
     */
    public void setModel(String prjName) {
        model = prjName;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
