/*
 * Fixed values for the LTP stream: default port, payload type codes, header size, transport
 * packets per datagram and maximum segment size.
 */
package com.torterex.wsdk.domain.streaming;

public class LtpConstants {
    /**
     * StreamingPreferences runs its loopback UDP test on this port plus one.
     */
    public static final int DEFAULT_LTP_PORT = 8554;

    public static final int PAYLOAD_TYPE_AUDIO = 0;
    public static final int PAYLOAD_TYPE_IDR_FRAME = 1;
    public static final int PAYLOAD_TYPE_I_FRAME = 2;
    public static final int PAYLOAD_TYPE_P_FRAME = 3;
    public static final int PAYLOAD_TYPE_METADATA = 4;

    public static final int LTP_HEADER_SIZE = 12;
    public static final int LTP_NUM_TS_PACKETS_PER_DATAGRAM = 7;
    public static final int DEFAULT_SEGMENT_SIZE_MAX = 75200;
}
