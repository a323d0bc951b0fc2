/*
 * Reads values in order from a byte array through one cursor that every read advances, so callers
 * must read fields in the order they were written. Multi-byte values are big-endian, and reading
 * past the end throws from the array access.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import java.nio.ByteBuffer;

class ByteReader {
    private byte[] data;
    private int position = 0;
    private ByteBuffer buffer;
    private static final byte NULL_BYTE = 0;
    public static int DEFAULT_VALUE = 0;
    public static int DEFAULT_SIZE = 2;

    public ByteReader(byte[] data) {
        // A null array becomes empty, so the first read then throws.
        this.data = data == null ? new byte[0] : data;
    }

    public byte readSafeByte() {
        return data == null ? 1 : readByte();
    }

    public boolean readBoolean() {
        // True only when the byte is zero; any other value gives false.
        return readByte() == NULL_BYTE;
    }

    public String readString() {
        // The length prefix is one unsigned byte, so a string holds at most 255 bytes; a zero
        // prefix consumes only that byte.
        int length = readByte() & 0xFF;
        return length == 0 ? "" : readFixedString(length);
    }

    public String readFixedString(int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, position, buffer, 0, length);
        String value = new String(buffer);
        position += length;

        return value;
    }

    public long readLong() {
        buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        // Four zero bytes fill the high half, so the result is an unsigned 32-bit value: FF FF FF
        // FF gives 4294967295.
        padBuffer(buffer, (Long.SIZE / Byte.SIZE) - 4);
        buffer.put(readByte());
        buffer.put(readByte());
        buffer.put(readByte());
        buffer.put(readByte());

        return buffer.getLong(0);
    }

    public int readUnsignedShort() {
        // Big-endian: 0x01 then 0x02 gives 258.
        return (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    public short readShort() {
        buffer = ByteBuffer.allocate(Short.SIZE / Byte.SIZE);
        // One zero high byte precedes the read byte, so the result is 0 to 255.
        padBuffer(buffer, (Short.SIZE / Byte.SIZE) - 1);
        buffer.put(readByte());

        return buffer.getShort(0);
    }

    public byte readByte() {
        return data[position++];
    }

    private void padBuffer(ByteBuffer buffer, int length) {
        for (int i = 0; i < length; i++) {
            buffer.put(NULL_BYTE);
        }
    }

    public int getPosition() {
        return position;
    }
}
