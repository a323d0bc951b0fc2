package com.torterex.wsdk.domain.camera.network;

import java.util.Locale;

public final class MacAddressParser {

    private MacAddressParser() {
    }

    /**
     * The six octets of a MAC address written with ':' or '-' or without separators, each as two
     * lower-case hex digits.
     * @throws IllegalArgumentException if it is no MAC address
     */
    public static String[] splitMacAddress(String macAddress) {
        if (macAddress == null) throw new IllegalArgumentException("no mac address");
        String hex = macAddress.trim().toLowerCase(Locale.ENGLISH);
        String[] parts = hex.contains(":") || hex.contains("-") ? hex.split("[:-]") : splitPairs(hex);
        if (parts.length != 6) throw new IllegalArgumentException("not a mac address: " + macAddress);
        for (int i = 0; i < 6; i++) {
            if (!parts[i].matches("[0-9a-f]{1,2}")) {
                throw new IllegalArgumentException("not a mac address: " + macAddress);
            }
            if (parts[i].length() == 1) parts[i] = "0" + parts[i];
        }
        return parts;
    }

    /**
     * The six octets for a Wake-on-LAN packet, each parseable with Integer.parseInt(octet, 16).
     * @throws IllegalArgumentException if it is no MAC address
     */
    public static String[] parseOctets(String macAddress) {
        return splitMacAddress(macAddress);
    }

    private static String[] splitPairs(String hex) {
        if (hex.length() != 12) return new String[0];
        String[] parts = new String[6];
        for (int i = 0; i < 6; i++) {
            parts[i] = hex.substring(2 * i, 2 * i + 2);
        }
        return parts;
    }
}
