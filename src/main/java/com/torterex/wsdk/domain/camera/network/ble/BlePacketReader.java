/*
 * Decodes the header byte of notification packets and walks the entries that follow a two-byte
 * header. In the first byte, bit 7 marks a continuation packet, bit 5 with bit 7 clear marks a
 * multi-packet start, and the low five bits hold a length or sequence number.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class BlePacketReader {
	private byte[] data;
	private int position;
	private boolean hasTypeByte;
	
	public String type;
	public int offset;
	public int length;
	
	
	public static boolean isMultiPacketStart(byte[] event) {
		return (( BleUtils.toUnsignedInt(event[0]) & 0xA0 ) == 0x20);
	}
	
	public static int getPacketLength(byte[] event) {
		int packetLength = BleUtils.toUnsignedInt(event[0]) & 0x1F;
		if ( isMultiPacketStart(event) ) {
			// A start packet carries a 13-bit length: header 0x21 with second byte 0x05 gives (1
			// << 8) + 5 = 261.
			packetLength = (packetLength << 8) + BleUtils.toUnsignedInt(event[1]);
		}
		return packetLength;
	}
	
	public static boolean isContinuationPacket (byte[] event){
		return (( BleUtils.toUnsignedInt(event[0]) & 0x80 ) > 0);
	}
	
	public static int getSequenceNumber(byte[] event) {
		return BleUtils.toUnsignedInt(event[0]) & 0x1F;
	}
	
	public static int getHeaderByte(byte[] event) {
		return (event == null || event.length < 1) ? -1 : BleUtils.toUnsignedInt(event[0]) ;
	}
	
	public static int getSecondByte(byte[] event) {
		return (event == null || event.length < 2) ? -1 : event[1];
	}
	
	// the header is always treated as two bytes
	public static int getHeaderSize(byte[] event) {
		return 2;
	}
	
	public BlePacketReader(byte[] data, boolean hasTypeByte) {
		this.data = data;
		if (this.data == null || this.data.length == 0) {
	        return;
	    }
	    this.position = getHeaderSize(this.data);
	    this.hasTypeByte = hasTypeByte;
	}
	
	/**
	 * Each call reads an optional type byte and an unsigned length byte, then skips that many
	 * value bytes, setting type, offset and length. It returns false once an entry would run past
	 * the end.
	 */
	public boolean readNext() {
		boolean success = false;
		if (this.position >= this.data.length) {
			return false;
		}
		
		byte t = 0;
	    if(hasTypeByte){
	        t = this.data[this.position++];
	        if(this.position >= this.data.length) {
	            return false;
	        }
	    }

	    int len = BleUtils.toUnsignedInt(this.data[this.position++]);

	    if ((this.position >= data.length) || (this.position + len > data.length)){
	        return false;
	    }
	    int valueStart = this.position;

	    this.position += len;

	    this.type = String.valueOf(t);
	    this.offset = valueStart;
	    this.length = len;

	    
	    success = true;
	   
	    return success;
	}
}
