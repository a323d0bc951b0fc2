package com.torterex.wsdk.domain.camera.network;

import com.torterex.common.GPTextUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Wake on LAN (WOL) magic packet, sent to the camera over UDP.
 */
public class WolMagicPacket {

    /**
     * The WOL magic packet contains a series of 6 SYNC bytes
     * followed by 16 repetitions of the target machine's MAC address.
     */
    private static final int SYNC_LENGTH = 6;
    private static final int REPETITION_LENGTH = 16;
    private static final int TOTAL_WOL_PACKET_SIZE = SYNC_LENGTH + (REPETITION_LENGTH * 6);

    private final String macAddress;
    private final String ipAddress;
    private final int port;

    /**
     *
     * In order to craft the WOL Magic Packet,
     * we need the Mac address of the target camera, the Ip address,
     * and the port to send the UDP packet to.
     * @param macAddress The mac address of the camera to wake up
     * @param ipAddress The ip address of the camera to wake up
     * @param port The port to send the UDP packet to
     */
    public WolMagicPacket(String macAddress, String ipAddress, int port) {
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Sort out the mac address of the camera,
     * craft the WOL packet, and send it to the camera Wifi IP.
     * @return the mac address octets joined with ':'
     * @throws UnknownHostException if ip address is not found
     * @throws SocketException if UDP can't be created
     * @throws IOException if packet fails sending
     * @throws IllegalArgumentException if mac address, port, not well-formatted
     */
    public String send() throws UnknownHostException, SocketException, IOException, IllegalArgumentException {
        String[] macBytes = MacAddressParser.parseOctets(macAddress);
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(macBytes[i], 16);
        }
        byte[] wolPacket = new byte[TOTAL_WOL_PACKET_SIZE];
        // Put sync bytes in the packet
        for (int i = 0; i < SYNC_LENGTH; i++) {
            wolPacket[i] = (byte) 0xFF;
        }

        // Repeat the MAC address in the packet 16 times
        for (int i = SYNC_LENGTH; i < wolPacket.length; i += bytes.length) {
            System.arraycopy(bytes, 0, wolPacket, i, bytes.length);
        }

        InetAddress address = InetAddress.getByName(ipAddress);
        DatagramPacket packet = new DatagramPacket(wolPacket, wolPacket.length, address, port);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(packet);
        }
        finally {
            if(socket != null) {
                socket.close();
            }
        }

        return GPTextUtil.join(Arrays.asList(macBytes), ":");
    }
}
