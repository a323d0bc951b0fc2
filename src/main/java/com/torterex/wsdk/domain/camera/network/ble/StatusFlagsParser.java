/*
 * Turns one status byte, normally the one at offset 28 of a status array, into StatusFlags.
 * StatusFlags exposes the byte's three low bits as booleans, as powerOn and connectable, and as a
 * single mode code.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class StatusFlagsParser
{
    public static class StatusFlags
    {
        public static final int MODE_UNDEFINED = -1;
        public static final int ALL_BITS = 7;
        public static final int BITS_2_AND_1 = 3;
        public static final int BIT_2_ONLY = 2;
        public static final int BIT_1_ONLY = 1;
        public static final int NO_BITS = 0;
        /**
         * Defaults to -1, which survives only when bit 4 is set without both lower bits.
         */
        public int mode = -1;
        public boolean bit4Set;
        public boolean bit2Set;
        public boolean bit1Set;
        public boolean powerOn;
        public boolean connectable;

        private StatusFlags(byte flags)
        {
            // Only the low three bits count. For example, (byte)0xFF still sets all three, because
            // the masked int stays positive.
            this.bit4Set = (flags & 0x4) > 0;
            this.bit2Set = (flags & 0x2) > 0;
            this.bit1Set = (flags & 0x1) > 0;
            // bit 1: the camera is powered on; bit 2: it accepts a connection
            this.powerOn = this.bit1Set;
            this.connectable = this.bit2Set;

            // When defined, mode equals the bit sum: 0x7 gives 7 and 0x3 gives 3, but 0x5 or 0x4
            // give MODE_UNDEFINED.
            if(this.bit4Set)
            {
                if(this.bit2Set && this.bit1Set)
                {
                    this.mode = ALL_BITS;
                }
                else
                {
                    this.mode = MODE_UNDEFINED;
                }
            }
            else if(this.bit2Set)
            {
                if(this.bit1Set)
                {
                    this.mode = BITS_2_AND_1;
                }
                else
                {
                    this.mode = BIT_2_ONLY;
                }
            }
            else
            {
                if(this.bit1Set)
                {
                    this.mode = BIT_1_ONLY;
                }
                else
                {
                    this.mode = NO_BITS;
                }
            }
        }
    }

    public static  StatusFlags fromStatusBytes(byte[] bytes)
    {
        // A null array, or one of 28 bytes or fewer, yields the same result as a zero byte: all
        // booleans false and mode NO_BITS.
        StatusFlags flags;
        // The status flags are stored at byte offset 28
        if(bytes == null || bytes.length <= 28)
        {
            //Assume that the status is NO BITS
            flags = new StatusFlags((byte)0x0);
        }
        else
        {
            flags = fromStatusByte(bytes[28]);
        }

        return flags;
    }

    /**
     * Builds flags directly from one byte, with no offset handling.
     */
    public static StatusFlags fromStatusByte(byte statusByte)
    {
        return new StatusFlags(statusByte);
    }
}
