/*
 * Holds what the pre-Lollipop scan callback supplies for one device (the BluetoothDevice, its
 * signal strength and its raw scan record) and presents it as a BleDevice2. Connectability is read
 * from the scan record by StatusFlagsParser. connect and cancelConnection are synchronized on the
 * instance. connect creates a BleDevice, calls connect2 and wraps a live connection in a
 * ConnectionResult with a command sender and a status updater. Parcel support writes the fields so
 * the private constructor can rebuild them in the same order.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import com.torterex.wsdk.domain.camera.network.ble.StatusFlagsParser.StatusFlags;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

class BleScanResultPreL implements BleDevice2 {
	private static final String TAG = "BleScanResultPreL";

	@Override
	public int describeContents() {
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(device);
		dest.writeInt(rssi);
		// The length is written ahead of the bytes so the reader can size its array; a null record
		// is written as length 0.
		int srLength = scanRecord == null ? 0 : scanRecord.length;
		dest.writeInt(srLength);
		if (srLength > 0) {
			dest.writeByteArray(this.scanRecord);
		}
		
	}
	
	@Override
	public GpNetworkType getNetworkType() {
		return GpNetworkType.BLE;
	}
	
	
	private Context context;
    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    private BleDevice gattConnection;

    
    BleScanResultPreL(Context context, BluetoothDevice device, int rssi, byte[] scanRecord) {
    	this.context = context;
    	this.device = device;
    	this.rssi = rssi;
    	this.scanRecord = scanRecord;
    }

   
    private BleScanResultPreL(Parcel in) {
    	device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
    	rssi = in.readInt();
    	int srLength = in.readInt();
    	// A record written with length 0, including a null one, comes back as an empty array
    	// rather than null; readByteArray fills the array sized here.
    	scanRecord = new byte[srLength];
    	if(srLength > 0) {
    		in.readByteArray(scanRecord);
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getDevice()
	 */
    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getName()
	 */
    @Override
	public String getName() {
        return device == null ? "" : device.getName();
    }   
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getAddress()
	 */
    @Override
    public String getAddress() {
        return device == null ? "" : device.getAddress();
    }

    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getRssi()
	 */
    @Override
    public int getRssi() {
        return rssi;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getScanRecord()
	 */
    @Override
    public byte[] getScanRecord() {
    	// Returns the stored array itself, so changes made by a caller show up here.
    	return scanRecord;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#isConnectable()
	 */
    @Override
    public boolean isConnectable() {
    	StatusFlags flags = StatusFlagsParser.fromStatusBytes(getScanRecord());
        return flags.connectable;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleScanResultPreL bleDevice = (BleScanResultPreL) o;

        // Equality and hashCode use only the device, so repeated scan hits for one device are
        // treated as the same entry.
        if (device != null ? !device.equals(bleDevice.device) : bleDevice.device != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#connect(com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener)
	 */
    @Override
    public synchronized ConnectionResult connect(IConnectionListener listener) throws InterruptedException {
    	
        // Initiate gatt connection to the device.
        gattConnection = new BleDevice(context.getApplicationContext(), device, true);
        
        ConnectionResult connectionResult;
        
        // On failure gattConnection is left set so cancelConnection can close the half-opened
        // device.
        if (!gattConnection.connect2()){
        	Log.w(TAG, "connect(): unable to connect to remote device...");
        	connectionResult = ConnectionResult.EMPTY;
        }
        else {
        
	        // After success the reference is cleared, so a later cancelConnection leaves the
	        // connection owned by the ConnectionResult alone.
	        connectionResult = new ConnectionResult(
				new BleCommandSender(gattConnection),
				new BleStatusUpdater(context, gattConnection)
	        );
	        
	        //the connection result now holds the connection, so release this reference
	        gattConnection = null;
        }
        
        return connectionResult;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#cancelConnection()
	 */
    @Override
    public synchronized void cancelConnection() {
    	// Only a device from a failed connect is still held here, since a successful connect
    	// clears the field.
    	if (gattConnection != null) {
    		gattConnection.close();
	        gattConnection = null;
    	}
    }
    
    
    public static final Parcelable.Creator<BleScanResultPreL> CREATOR = new Parcelable.Creator<BleScanResultPreL>() {

        @Override
        public BleScanResultPreL createFromParcel(Parcel in) {
            return new BleScanResultPreL(in);
        }

        @Override
        public BleScanResultPreL[] newArray(int size) {
            return new BleScanResultPreL[size];
        }
    };

}
