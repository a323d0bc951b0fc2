/*
 * Mutable holder of legacy camera state. Setters fill it while replies are parsed, and getters
 * read it back. It holds no logic beyond storing values, and each field keeps its Java default (0,
 * false or null) until it is set.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import java.util.Map;

/**
 * What a legacy camera reports in its camera/cv, camera/se and camera/sx replies.
 */
public class CamFields {

    private int protocol;
    private int model;
    /**
     * Firmware version kept as text; it is null until setVersion is called.
     */
    private String version;
    private String camname;
    /**
     * setSettingsBag stores the given map reference without copying it, and getSettingsBag returns
     * that same map, so a change to it on either side shows in both.
     */
    private Map<String, Number> settingsBag;
    /**
     * The raw mode number as reported; nothing here maps it to named modes.
     */
    private int mode;
    private boolean locateOn;
    private int photosAvailable;
    private int photosOncard;
    private int videoAvailable;
    private int videoOncard;
    /**
     * Kept as a primitive long, though the setter accepts a boxed Long.
     */
    private long playbackPos;
    private boolean shutterOn;
    private boolean cameraBusy;
    private boolean protuneDefault;

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCamname(String camname) {
        this.camname = camname;
    }

    /**
     * Returns the stored map itself, or null before setSettingsBag is called.
     */
    public Map<String, Number> getSettingsBag() {
        return settingsBag;
    }

    public void setSettingsBag(Map<String, Number> settingsBag) {
        this.settingsBag = settingsBag;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isLocateOn() {
        return locateOn;
    }

    public void setLocateOn(boolean locateOn) {
        this.locateOn = locateOn;
    }

    public int getPhotosAvailable() {
        return photosAvailable;
    }

    public void setPhotosAvailable(int photosAvailable) {
        this.photosAvailable = photosAvailable;
    }

    public int getPhotosOncard() {
        return photosOncard;
    }

    public void setPhotosOncard(int photosOncard) {
        this.photosOncard = photosOncard;
    }

    public int getVideoAvailable() {
        return videoAvailable;
    }

    public void setVideoAvailable(int videoAvailable) {
        this.videoAvailable = videoAvailable;
    }

    public int getVideoOncard() {
        return videoOncard;
    }

    public void setVideoOncard(int videoOncard) {
        this.videoOncard = videoOncard;
    }

    public long getPlaybackPos() {
        return playbackPos;
    }

    /**
     * Accepts null so that a missing position can be passed straight in; null stores 0, so after
     * setPlaybackPos(null) getPlaybackPos() returns 0.
     */
    public void setPlaybackPos(Long playbackPos) {
        this.playbackPos = playbackPos == null ? 0 : playbackPos;
    }

    public boolean isShutterOn() {
        return shutterOn;
    }

    public void setShutterOn(boolean shutterOn) {
        this.shutterOn = shutterOn;
    }

    public void setCameraBusy(boolean cameraBusy) {
        this.cameraBusy = cameraBusy;
    }

    public boolean isProtuneDefault() {
        return protuneDefault;
    }

    public void setProtuneDefault(boolean protuneDefault) {
        this.protuneDefault = protuneDefault;
    }
}
