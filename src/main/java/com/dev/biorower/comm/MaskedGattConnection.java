/*
 * GATT connection that keeps the top bit of frame byte 0 and puts a 7-bit wrapping sequence count
 * in the low bits.
 */
package com.dev.biorower.comm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class MaskedGattConnection extends GattConnection {
    public MaskedGattConnection(Context context, BluetoothDevice device){
        super(context, device);
    }

    @Override
    public void nextSequence(){
        writeBuffer[0] = (byte)(0x80&writeBuffer[0]|(0x7F&(sequence++)));
    }
}
