/*
 * Holds one known or scanned Bluetooth device with its connection key, address, signal strength
 * and scan flags; the two constructors differ only in taking the address from a BluetoothDevice or
 * from a string.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;

import com.dev.biorower.connection.ConnectionKey;

public class DeviceEntry {
	public int retries=2;
	public ConnectionKey scanResult=null;
	public String address="";
    public BluetoothDevice bluetoothDevice=null;
	public int 
		rssi=-1;
	public long timestamp=0;
	public int priority=-1;
	public String name="";
    public boolean scanned=false;

	public DeviceEntry(){   }

    public DeviceEntry(ConnectionKey scanResult,int rssi,BluetoothDevice device){
       this(); this.scanResult=scanResult;
       // getAddress is called on device, so device must not be null here.
       address=device.getAddress();
        bluetoothDevice=device;
        this.rssi=rssi;
   }

   public DeviceEntry(ConnectionKey scanResult,int rssi,String address){
       this(); this.scanResult=scanResult;
       this.address=address;
       this.rssi=rssi;
    }
}
