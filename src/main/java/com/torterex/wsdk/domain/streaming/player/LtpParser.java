/*
 * Decodes a fixed 12-byte big-endian datagram header into a reusable Header, advancing the buffer
 * past it so the payload follows.
 */
package com.torterex.wsdk.domain.streaming.player;

import java.nio.ByteBuffer;

public class LtpParser {
	private static final String TAG = LtpParser.class.getSimpleName();

	public static class Header {
		public int version;
		public int payloadType;
		public boolean endOfFrame;
		public boolean endOfGop;
		public int segmentNumber;
		public long segmentSize;
		public int datagramNumber;
		public int payloadSize;
	}

	private static int versionMask = 0x03;
	private static int payloadTypeMask = 0x0F;
	public static final int BYTEMASK = 0xff;
	
	public static void parseHeader(ByteBuffer bb, Header h) {
		// Clearing first keeps both flags false for version 0 headers, where they are not read.
		resetHeader(h);
		
		int b1 = readUnsignedByte(bb);
		h.version = (b1 >> 6) & versionMask;
		// First byte bits: 7-6 version, 5-2 payload type, 1 end of frame, 0 end of GOP; for
		// example, 0x4B gives version 1, type 2 and both flags set.
		h.payloadType = (b1 >> 2) & payloadTypeMask;
		if(h.version > 0) {
			h.endOfFrame = ((b1 >> 1) & 0x1) > 0;
			h.endOfGop = (b1 & 0x1) > 0;
		}
		// Skips two bytes without reading them.
		bb.get();
		bb.get();
		h.segmentNumber = readUnsignedByte(bb);
		// Reads four bytes as an unsigned value into a long, so sizes of 2^31 and above stay
		// positive.
		h.segmentSize = readUnsignedInt(bb);
		h.datagramNumber = readUnsignedShort(bb);
		h.payloadSize = readUnsignedShort(bb);
	}

	private static void resetHeader(Header h) {
		h.version = 0;
		h.payloadType = 0;
		h.endOfFrame = false;
		h.endOfGop = false;
		h.segmentNumber = 0;
		h.segmentSize = 0;
		h.datagramNumber = 0;
		h.payloadSize = 0;
	}

	static int readUnsignedByte(ByteBuffer bb) {
		return bb.get() & BYTEMASK;
	}

	static int readUnsignedShort(ByteBuffer bb) {
		return ((bb.get() & BYTEMASK) << 8) | (bb.get() & BYTEMASK);
	}

	static long readUnsignedInt(ByteBuffer bb) {
		return ((long)(bb.get() & BYTEMASK) << 24) |
				((bb.get() & BYTEMASK) << 16) | 
				((bb.get() & BYTEMASK) << 8)  |
				 (bb.get() & BYTEMASK);
	}
}
