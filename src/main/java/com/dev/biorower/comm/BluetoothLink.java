/*
 * Link over a Bluetooth CallbackConnection. connect() starts a StreamReader that forwards received
 * bytes and a ThrottledSender that reports sent messages, and both route through LinkBase's
 * listener. The constructor registers the link as the transport's disconnect listener, so a
 * dropped transport reaches the link listener as onClosed. The other methods look through the
 * transport, unwrapping a ThreadedGattConnection to its inner GattConnection, to pass on bond
 * changes, swap the disconnect listener and read the device address and name.
 */
package com.dev.biorower.comm;

import android.bluetooth.BluetoothDevice;

public class BluetoothLink extends LinkBase implements DisconnectListener {
    public BluetoothLink(CallbackConnection transport){
        super(transport);
        transport.setDisconnectListener(this);
    }

    @Override
    public void onDisconnected(){
        notifyDisconnected();
    }

    /**
     * Bond changes reach the GattConnection whether it is held directly or wrapped. A
     * BleConnection gets them through its own method, and any other transport type ignores them.
     */
    public void onBondStateChanged(BluetoothDevice device, int bond_state, int prev_state){
        if ( transport != null ) {
            GattConnection ble_conn;
            if ( transport instanceof GattConnection ) {
                ble_conn = (GattConnection) transport;
            }else if ( transport instanceof ThreadedGattConnection ) {
                ble_conn = ((ThreadedGattConnection)transport).connection;
            }else{
                if ( transport instanceof BleConnection ){
                    ((BleConnection)transport).onBondStateChanged(device,bond_state, prev_state);
                }
                return;
            }
            ble_conn.onBondStateChanged(device, bond_state, prev_state);
        }
    }
    /**
     * Only GATT transports, plain or wrapped, get the new listener, and it replaces this link's
     * own registration. Any other transport type keeps its current listener.
     */
    public void attachTransport(DisconnectListener listener){
        if ( transport != null ){
            if ( transport instanceof GattConnection ){
                ((GattConnection)transport).setDisconnectListener(listener);
            }else if ( transport instanceof ThreadedGattConnection ){
                ((ThreadedGattConnection)transport).setDisconnectListener(listener);
            }
        }
    }

    public String getAddress(){

        BluetoothDevice t = null;
        if ( transport != null ) {
            GattConnection ble_conn = null;
            if ( transport instanceof GattConnection ) {
                ble_conn = (GattConnection) transport;
                t = ble_conn.device;
            }else if ( transport instanceof ThreadedGattConnection ) {
                ble_conn = ((ThreadedGattConnection)transport).connection;
                t = ble_conn.device;
            }else if ( transport instanceof BleConnection ){
                t = ((BleConnection)transport).device;
            }
        }
        // An unrecognised transport type or a null device gives the empty string instead of null,
        // and getName below follows the same rule.
        return (t != null)? t.getAddress() : "";
    }
    public String getName(){

        BluetoothDevice t = null;
        if ( transport != null ) {
            GattConnection ble_conn = null;
            if ( transport instanceof GattConnection ) {
                ble_conn = (GattConnection) transport;
                t = ble_conn.device;
            }else if ( transport instanceof ThreadedGattConnection ) {
                ble_conn = ((ThreadedGattConnection)transport).connection;
                t = ble_conn.device;
            }else if ( transport instanceof BleConnection ){
                t = ((BleConnection)transport).device;
            }
        }
        return (t != null)? t.getName() : "";
    }

    @Override
    public synchronized boolean connect(){
        // A new reader and sender are built only when both fields are null, so a repeated
        // connect() returns false without touching the transport.
        if ( reader == null && session == null ) {
            if ( transport.connect() ){
                this.reader = new StreamReader(transport, this.buffer){
                    @Override
                    public boolean handleData(byte[] data, int offs, int len){
                        return dispatchBytes(data, offs, len);
                    }

                    @Override
                    public void restart(){
                        notifyDisconnected();
                    }
                };

                this.session = new ThrottledSender(transport){
                    @Override
                    public void onSent(Object message){
                        dispatchMessage(message);
                    }

                    @Override
                    public void restart(){
                        notifyDisconnected();
                    }
                };
                return true;
            }
        }
        return false;
    }


}
