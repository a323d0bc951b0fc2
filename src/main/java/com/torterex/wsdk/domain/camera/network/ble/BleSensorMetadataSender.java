/*
 * Sends sensor setup data to the camera as BleCommandRequest writes, each one waited on through
 * device.executeRequestAndWait before the next step. Every request writes to the SensorData
 * characteristic and expects its reply on SensorDataResponse, so success needs both a good write
 * and a response notification. Two methods build fixed-format commands, a name registration and a
 * metadata record. sendChunkedData splits an arbitrary buffer into a start packet and continuation
 * packets.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import com.torterex.common.Log;

public class BleSensorMetadataSender {
    private static final String TAG = BleSensorMetadataSender.class.getSimpleName();
    public static final char SENSOR_CMD_TYPE = 'L';
    private static final byte NAME_REGISTER_OP = 0x02;
    private static final byte METADATA_WRITE_OP = 0x03;

    /**
     * These limits size each packet: a name of at most 18 characters plus the length and op bytes
     * makes 20 bytes, and likewise 2 + 16 and 1 + 19 for the chunk packets.
     */
    private static final int MAX_NAME_LENGTH = 18;
    private static final int MAX_FIRST_PACKET_PAYLOAD = 16;
    private static final int MAX_CONTINUATION_PAYLOAD = 19;

    private BleDevice device;

    public BleSensorMetadataSender(BleDevice device) {
        this.device = device;
    }

    public boolean registerSensorName(String name) {
        boolean success = false;
        if (null != name) {
            String truncatedName = (name.length() > MAX_NAME_LENGTH)?name.substring(0, MAX_NAME_LENGTH):name;
            char[] cname = truncatedName.toCharArray();
            byte[] requestData = new byte[cname.length+2];
            // The first byte counts the op byte and the name bytes, so "CAM" becomes {4, 0x02,
            // 'C', 'A', 'M'}. Each char is cast to a byte, keeping only its low eight bits.
            requestData[0] = (byte)(cname.length+1);
            requestData[1] = NAME_REGISTER_OP;
            for(int i = 0; i < cname.length ; i++) {
                requestData[i+2] = (byte)cname[i];
            }

            Log.d(TAG,"registerSensorName: requestData= " + BleUtils.toHexString(requestData));
            BleCommandRequest sendSensorData = new BleCommandRequest("SENSOR_METADATA");
            sendSensorData.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.SensorData.getUuid(), GoProCpChars.SensorDataResponse.getUuid());
            sendSensorData.setPayload(requestData);

            device.executeRequestAndWait(sendSensorData);

            success = sendSensorData.isSuccess();

            android.util.Log.d(TAG,"sendSensorData: success= " + success);

            byte[] phyicalAddressBytes = null;

            if(success) {
                phyicalAddressBytes = sendSensorData.getResult();
            }

            // Success is reported only when the request succeeded and produced a response array.
            if (null != phyicalAddressBytes) {
                success = true;
            } else {
                success = false;
            }
        }
        return success;
    }

    public boolean writeSensorMetadata(String name, int configDays, boolean isHex, char delim, int columns) {
        boolean success = false;
        // The name must be exactly four characters; any other length, or null, returns false
        // without sending.
        if (null != name && name.length() == 4) {
            char[] cname = name.toCharArray();
            byte[] requestData = new byte[11];
            // Length byte 10 covers bytes 1 to 10; byte 10 is never assigned and stays 0.
            requestData[0] = (byte)(requestData.length - 1);
            requestData[1] = METADATA_WRITE_OP;
            for(int i = 0; i < 4 ; i++) {
                requestData[i+2] = (byte)cname[i];
            }
            // Each numeric argument is cast to one byte, so only its low eight bits are sent; for
            // example, 300 days becomes 44.
            requestData[6] = (byte)configDays;
            requestData[7] = (byte)(isHex?1:0);
            requestData[8] = (byte)delim;
            requestData[9] = (byte)columns;

            BleCommandRequest sendSensorData = new BleCommandRequest("SENSOR_METADATA");
            sendSensorData.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.SensorData.getUuid(), GoProCpChars.SensorDataResponse.getUuid());
            sendSensorData.setPayload(requestData);

            device.executeRequestAndWait(sendSensorData);

            success = sendSensorData.isSuccess();

            android.util.Log.d(TAG,"sendSensorData: success= " + success);

            byte[] phyicalAddressBytes = null;

            if(success) {
                phyicalAddressBytes = sendSensorData.getResult();
            }

            if (null != phyicalAddressBytes) {
                success = true;
            } else {
                success = false;
            }
        }
        return success;
    }

    // Sends the data split into packets; a failed packet stops the send and returns false.
    public boolean sendChunkedData(byte[] data) {
        // Null or empty data returns false. Otherwise the result is true only if every packet
        // is sent successfully.
        boolean success = true;
        if (null != data && data.length != 0) {
            int bytesSent = 0;
            boolean isFirstPacket = true;
            // Each pass sends one packet and advances bytesSent by the chunk just copied, so 40
            // bytes go out as 16, 19 and 5.
            while (bytesSent < data.length) {
                int remainingBytes = data.length - bytesSent;
                byte[] requestData;
                int chunkSize;

                if (isFirstPacket) {
                    isFirstPacket = false;
                    chunkSize = (remainingBytes <= MAX_FIRST_PACKET_PAYLOAD)?remainingBytes:MAX_FIRST_PACKET_PAYLOAD;
                    requestData = new byte[chunkSize+2];
                    requestData[0] = (byte)0x20; // first packet header, followed by the total length
                    // The second byte holds the total length of all the data, not of this packet.
                    requestData[1] = (byte)data.length;
                    System.arraycopy(data, bytesSent, requestData, 2, chunkSize);
                } else {
                    chunkSize = (remainingBytes <= MAX_CONTINUATION_PAYLOAD)?remainingBytes:MAX_CONTINUATION_PAYLOAD;

                    requestData = new byte[chunkSize+1];
                    requestData[0] = (byte)0x80; // continuation packet header
                    System.arraycopy(data, bytesSent, requestData, 1, chunkSize);
                }

                BleCommandRequest sendSensorData = new BleCommandRequest("SENSOR_METADATA");
                sendSensorData.setUuids(BleServices.GoProCP.getUuid(), GoProCpChars.SensorData.getUuid(), GoProCpChars.SensorDataResponse.getUuid());
                sendSensorData.setPayload(requestData);

                // Each packet is its own request, run to completion before the next is built, so
                // packets reach the camera in order.
                device.executeRequestAndWait(sendSensorData);

                boolean sent = sendSensorData.isSuccess();

                android.util.Log.d(TAG,"sendSensorData: success= " + sent);

                if(sent) {
                    sendSensorData.getResult();
                } else {
                    // A failed packet ends the loop, so later chunks are never sent and the result
                    // is false.
                    success = false;
                    break;
                }

                bytesSent += chunkSize;
            }
        }
        else {
            success = false;
        }
        return success;
    }
}
