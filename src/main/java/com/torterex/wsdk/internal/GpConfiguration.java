package com.torterex.wsdk.internal;

/**
 * SDK-wide settings. The camera's address is the camera's own (10.5.5.9) unless the system property
 * "gopro.ip" names another, such as a camera stand-in on this machine.
 */
public final class GpConfiguration {

    private static final GpConfiguration INSTANCE = new GpConfiguration();

    public static GpConfiguration getInstance() {
        return INSTANCE;
    }

    private GpConfiguration() {
    }

    public String getCameraIpAddress() {
        return System.getProperty("gopro.ip", "10.5.5.9");
    }

    /**
     * The live preview (streaming) is not part of this build, so preview commands are not sent.
     */
    public boolean isCameraVideoStreamingDisabled() {
        return true;
    }
}
