/*
 * Wraps one result from the Android scanner as a BleDevice2, answering name, address, signal
 * strength and advertising bytes from the held BluetoothDevice and ScanResult. The connectable
 * flag comes from StatusFlagsParser reading the raw scan record. connect opens a GATT connection
 * through BleDevice.connect2 and, on success, packages it with a BleCommandSender and a
 * BleStatusUpdater in a ConnectionResult. cancelConnection closes whatever device connect last
 * created. The object can be sent through a Parcel, and instances compare equal when they wrap the
 * same device.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import com.torterex.wsdk.domain.camera.network.ble.StatusFlagsParser.StatusFlags;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.network.wifi.ConnectionResult;

class BleScanResult implements BleDevice2 {
	private static final String TAG = "BleScanResult";
	
	@Override
	public int describeContents() {
	    return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order matters: the parcel constructor reads the device first and then the scan result.
		dest.writeValue(device);
		dest.writeValue(scanResult);
	}
	
	@Override
	public GpNetworkType getNetworkType() {
		return GpNetworkType.BLE;
	}
	
	
	private Context context;
    private BluetoothDevice device;
    private ScanResult scanResult;
    private BleDevice gattConnection;


    BleScanResult(Context context, ScanResult scanResult) {
    	this.context = context;
        this.device = scanResult.getDevice();
        this.scanResult = scanResult;
    }
    
    /**
     * Only the device and the scan result come back from the parcel; the context is not part of
     * it.
     */
    private BleScanResult(Parcel in) {
    	this.device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
    	this.scanResult = (ScanResult) in.readValue(ScanResult.class.getClassLoader());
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
        return scanResult == null ? BleDevice2.INVALID_RSSI : scanResult.getRssi();
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#getScanRecord()
	 */
    @Override
    public byte[] getScanRecord() {
    	// With no scan result, an empty array is returned instead of null.
    	return scanResult == null ? new byte[0] : scanResult.getScanRecord().getBytes();
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#isConnectable()
	 */
    @Override
    public boolean isConnectable() {
    	StatusFlags flags = StatusFlagsParser.fromStatusBytes(getScanRecord());
        return flags.connectable;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#connect(com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener)
	 */
    @Override
    public ConnectionResult connect(IConnectionListener listener) throws InterruptedException {
        // Initiate gatt connection to the device.
        gattConnection = new BleDevice(context.getApplicationContext(), device, true);
        
        ConnectionResult connectionResult;
        
        // connect2 reports whether the GATT connection came up. On false the caller gets
        // ConnectionResult.EMPTY, but gattConnection still holds the device, so cancelConnection
        // can close it.
        if (!gattConnection.connect2()){
        	Log.w(TAG, "connect(): unable to connect to remote device...");
        	connectionResult = ConnectionResult.EMPTY;
        }
        else {
        
	        connectionResult = new ConnectionResult(
				new BleCommandSender(gattConnection),
				new BleStatusUpdater(context, gattConnection)
	        );
        }
        
        return connectionResult;
    }
    
    /* (non-Javadoc)
	 * @see com.torterex.wsdk.domain.camera.network.ble.BleDevice2#cancelConnection()
	 */
    @Override
    public void cancelConnection() {
    	// The reference is also kept after a successful connect, so this closes a connection
    	// already handed out in a ConnectionResult.
    	if (gattConnection != null) {
    		gattConnection.close();
	        gattConnection = null;
    	}
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleScanResult bleDevice = (BleScanResult) o;

        // Equality looks only at the wrapped device, so two results for the same device with
        // different signal strengths are equal; hashCode follows the same rule.
        if (device != null ? !device.equals(bleDevice.device) : bleDevice.device != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }
    
    public static final Parcelable.Creator<BleScanResult> CREATOR = new Parcelable.Creator<BleScanResult>() {

        @Override
        public BleScanResult createFromParcel(Parcel in) {
            return new BleScanResult(in);
        }

        @Override
        public BleScanResult[] newArray(int size) {
            return new BleScanResult[size];
        }
    };

}
