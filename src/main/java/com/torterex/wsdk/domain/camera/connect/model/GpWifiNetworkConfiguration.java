/*
 * Fixed Wi-Fi connection settings produced by the nested Builder: IP address, MAC address, SSID, a
 * disconnection monitor and a camera network detector. The Builder takes its default IP from
 * GpConfiguration's camera address when it is created. SSID and MAC default to empty strings and
 * both monitors to null; build copies the current values into a new instance whose fields are
 * final.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.contract.ICameraNetworkMonitor;

public class GpWifiNetworkConfiguration {

    private final ICameraNetworkMonitor cameraNetworkDetector;
    private final IDisconnectionMonitor disconnectionMonitor;
    private final String macAddress;
    private final String ipAddress;
    private final String ssid;

    private GpWifiNetworkConfiguration(Builder builder) {
        ipAddress = builder.ipAddress;
        macAddress = builder.macAddress;
        disconnectionMonitor = builder.disconnectionMonitor;
        cameraNetworkDetector = builder.cameraNetworkDetector;
        ssid = builder.ssid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public IDisconnectionMonitor getDisconnectionMonitor() {
        return disconnectionMonitor;
    }

    public ICameraNetworkMonitor getCameraNetworkDetector() {
        return cameraNetworkDetector;
    }

    public String getSsid() {
        return ssid;
    }

    public static class Builder {
        /**
         * Read from the GpConfiguration singleton each time a Builder is created.
         */
        private String ipAddress = com.torterex.wsdk.internal.GpConfiguration.getInstance().getCameraIpAddress();
        private IDisconnectionMonitor disconnectionMonitor;
        private ICameraNetworkMonitor cameraNetworkDetector;
        private String ssid = "";
        private String macAddress = "";
        private boolean enabled = false;

        /**
         * A null argument is ignored, so the default IP stays; the SSID and MAC setters, by
         * contrast, store null as given.
         */
        public Builder setIpAddress(String ipAddress) {
            if (ipAddress != null) {
                this.ipAddress = ipAddress;
            }
            return this;
        }

        public Builder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setDisconnectionMonitor(IDisconnectionMonitor disconnectionMonitor) {
            this.disconnectionMonitor = disconnectionMonitor;
            return this;
        }

        public Builder setCameraNetworkDetector(ICameraNetworkMonitor cameraNetworkDetector) {
            this.cameraNetworkDetector = cameraNetworkDetector;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }
        /**
         * Each call makes a new instance from the builder's current values, so a builder can be
         * changed and built again.
         */
        public GpWifiNetworkConfiguration build() {
            return new GpWifiNetworkConfiguration(this);
        }
    }
}
