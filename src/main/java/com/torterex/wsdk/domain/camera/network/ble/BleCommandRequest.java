package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Sends a payload to one characteristic and collects the reply from the notify characteristic. The
 * reply is either a single packet whose first byte is dropped, or several packets reassembled up
 * to the length announced in the first one.
 */
public class BleCommandRequest extends BleRequest<byte[]> {
	private final static String TAG2 = BleCommandRequest.class.getSimpleName();
	
	protected byte[] payload;
	protected ByteArrayOutputStream responseStream;
	protected int expectedLength;
	protected boolean firstPacketReceived;
	protected boolean keepPartialResponse; // if true, incomplete binary packet data will be returned.
	
	/**
	 * A null notifyUuid makes the request complete on the write callback with an empty result, and
	 * all notifications are ignored.
	 */
	protected UUID serviceUuid, characteristicUuid, notifyUuid;
	protected boolean multiPacketResponse;
	
	public BleCommandRequest(String name) {
		super(name);
	}

	public void setUuids(UUID serviceUuid, UUID characteristicUuid, UUID notifyUuid) {
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.notifyUuid = notifyUuid;
	}
	
	public void setMultiPacketResponse(boolean multiPacket) {
		this.multiPacketResponse = multiPacket;
	}
	
	public void setPayload(byte[] data) {
		this.payload = data;
	}
		
	public void setKeepPartialResponse(boolean keepPartialResponse) {
		this.keepPartialResponse = keepPartialResponse;
	}
	
	/**
	 * Writes the payload to the configured characteristic.
	 */
	@Override
	public void process() {
		// initialize the response stream in case of multipacket response
		if (multiPacketResponse) {
			// A fresh stream for each process() call, so bytes from an earlier run never count
			// toward expectedLength. It stays null for single-packet requests, which finish()
			// relies on.
			responseStream = new ByteArrayOutputStream();
		}
		
		BluetoothGattCharacteristic characteristic = BleUtils.findCharacteristic(gatt, serviceUuid, characteristicUuid);
		if (BleUtils.isNullCharacteristic(characteristic)) {
			Log.e(TAG2, logPrefix + "process: UUID=" + characteristicUuid + ": characteristic not found.");
			finish(false);
		} else {
			//set payload value
			characteristic.setValue(payload);
			
			// write to the characteristic
			boolean ok = gatt.writeCharacteristic(characteristic);
			if (!ok) {
				Log.e(TAG2, logPrefix +  "process: UUID=" + characteristic.getUuid() + ": error writing command request characteristic");
				finish(false);
			}
			
			Log.d(TAG2, logPrefix + "process: UUID=" + characteristic.getUuid() +  ": finished. Waiting for result...");
		}
	}
	
	/**
	 * Handles the write result for the command characteristic; writes to other characteristics are ignored.
	 */
	@Override
	public synchronized void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, int status) {
		// Have we finished?
		if (finished) {
			Log.e(TAG2,logPrefix + "onCharacteristicWrite: request already completed..Ignoring all other events...");
		} else if (this.characteristicUuid.equals(characteristicUuid)) {
			Log.d(TAG2,logPrefix + "onCharacteristicWrite: UUID=" + characteristicUuid + ": status=" + status);
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				finish(false);
				return;
			}
			
			//if we are not yet waiting for notifications, complete the request here.
			if(this.notifyUuid == null) {
				// Write-only requests end here with an empty, non-null result.
				finish(true, new byte[0]);
			}
		}
	}
	
	/**
	 * Handles notifications carrying the command response.
	 */
	@Override
	public synchronized void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		
		//if we are not yet waiting for notifications, ignore and get out now.
		if(this.notifyUuid == null) {
			Log.d(TAG2,"onCharacteristicChanged: notify UUID not configured..Ignoring characteristic changed");
			return;
		} 
		
		// if request failed, get out now.
		if (this.failed) {
			// Checked before finished, so a notification after a failed request reaches
			// finish(false) again instead of being ignored.
			Log.e(TAG2,logPrefix + "onCharacteristicChanged: UUID=" + characteristicUuid + ": error writing query request!");
			finish(false);
			return;
		}
		
		// if request has already finished, ignore everything and get out now
		if (this.finished) {
			Log.d(TAG2,logPrefix + "onCharacteristicChanged: UUID=" + characteristicUuid + ":request already completed..Ignoring all other events...");
			return;
		}
			
		// fail if not expected notify characteristic
		if (this.notifyUuid.equals(characteristicUuid) == false) {
			finish(false);
			return;
		}
		
		// The mode comes only from setMultiPacketResponse, not from the packet itself.
		if (multiPacketResponse) {
			handleMultiPacketResponse(value);
		} else {
			handleSinglePacketResponse(value);
		}
	}
	
	private void handleSinglePacketResponse(byte[] value) {
		Log.d(TAG2,logPrefix + "handleSinglePacketResponse: response length=" + (value==null?0:value.length));
		// The packet needs at least the one leading byte that gets stripped; a 3-byte packet
		// yields a 2-byte result.
		if (value == null || value.length < 1) {
			Log.e(TAG2,logPrefix + "handleSinglePacketResponse: empty response packet");
			finish(false);
			return;
		}
		// value contains a single packet that has the results.
		// we need to discard the value[0] byte and create a new byte array starting from index 1 to value's size
		finish(true, Arrays.copyOfRange(value, 1, value.length));
	}
	
	/*
	 * If a command has a multipacket response, we handle the data directly here. 
	 *
	 * This requires us to assemble multipackets as they arrive, and then finish the request with the assembled byte[].
	 */	
	private void handleMultiPacketResponse(byte[] data) {
		// need to assemble the results array if command has a multi-packet response. Need to peel off the header bytes.
		
		cancelTimeout();
		
		// The timeout was cancelled above and is rescheduled only while bytes are still missing,
		// so it limits the gap between packets, not the whole transfer.
		if (data == null || data.length < 1) {
			Log.e(TAG2,logPrefix + "handleMultipacketResponse: empty packet");
			finish(false);
			return;
		}
		
		if (!firstPacketReceived) {
			// A start packet spreads its length over two header bytes, so it must be at least two
			// bytes long.
			if (BlePacketReader.isMultiPacketStart(data) && data.length < 2) {
				Log.e(TAG2,logPrefix + "handleMultipacketResponse: first packet format error");
				finish(false);
				return;
			}
			// Example: header 0x21 0x05 is a start packet expecting (0x01 << 8) + 5 = 261 bytes. A
			// first packet that is not a start packet uses only the low five bits of its one
			// header byte.
			expectedLength = BlePacketReader.getPacketLength(data);
			
			Log.d(TAG2,logPrefix + "handleMultiPacketResponse: Total packetLength= " + expectedLength + ", Processing first packet....");
			
			// get the number of bytes to skip from the data and add the relevant portion of the data buffer from that point onwards
			int offset = ( BlePacketReader.isMultiPacketStart(data) )? 2:1;
			// Header bytes are not stored: 2 are skipped for a start packet, 1 otherwise.
			responseStream.write(data, offset, data.length-offset);
			
			firstPacketReceived = true;
			Log.d(TAG2,logPrefix + "handleMultiPacketResponse: received first packet: length = " + (data==null?0:data.length));
		} else {
			// Every later packet must have bit 7 of its header set. Only its single header byte is
			// dropped.
			if (BlePacketReader.isContinuationPacket(data) == false) {
				Log.e(TAG2,logPrefix + "handleMultipacketResponse: continuation packet format error");
				// if this is unexpected, then bail
				finish(false);
				return;
			}
			
			// if we're here it means this is a continuation packet. skip the 0th byte and write everything else
			responseStream.write(data, 1, data.length-1);
		}
		
		// check if the received number of bytes matches the length announced in the first packet
		int numReceivedBytes = responseStream.size();
		// Only payload bytes count toward expectedLength. Receiving more than announced fails the
		// request rather than truncating.
		if (numReceivedBytes == expectedLength) {
			Log.d(TAG2,logPrefix + "handleMultipacketResponse: multipacket response completed");
			finish(true, responseStream.toByteArray());
		} else if( numReceivedBytes > expectedLength) {
			Log.e(TAG2,logPrefix + "handleMultipacketResponse: Received " + numReceivedBytes + "bytes, but was expecting only " + expectedLength);
			finish(false);
		} else {
			Log.d(TAG2, logPrefix + "handleMultipacketResponse: data length " + numReceivedBytes + ", waiting for " + (expectedLength-numReceivedBytes) + " more bytes");
			scheduleTimeout();
		}
	}
	

	@Override
	protected synchronized void finish(boolean success, byte[] response) {
		//try closing the stream if available, ignore any errors.
		if (responseStream != null) {
			// Closing a ByteArrayOutputStream keeps its contents, so toByteArray below still
			// works.
			try {
				responseStream.close();
			} catch(IOException e) {
				Log.d(TAG2,logPrefix + "finish(): error closing response stream", e);
			}
			
			//if operation failed after partial results, override the response with what had been received so far.
			if (!success && keepPartialResponse) {
				// The partial bytes replace the given response only on failure, and only for
				// multi-packet requests, since the stream is null otherwise.
				response = responseStream.toByteArray();
			} 
		}

		//call the superclass
		super.finish(success, response);
	}
}
