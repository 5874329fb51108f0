/*
 * Announces this device once per second by broadcasting a DeviceMessage on the given port. The
 * target address, serial and local user come from app settings. In logging mode it announces a
 * demo device with a configurable serial. Otherwise it announces the name stored for the current
 * device mode, and sends nothing while that name is empty.
 */
package com.dev.biorower.comm;

import android.os.Build;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.protocol.message.DeviceMessage;
import com.dev.biorower.protocol.message.Message;

public class DeviceBroadcaster extends BroadcastSender {

    BiorowerApp app;

    public DeviceBroadcaster (BiorowerApp app, int port){
        // 1000L is the delay between broadcasts in milliseconds.
        super(port, 1000L);
        this.app = app;
    }

    /**
     * The ga_broadcast_address setting, by default the limited broadcast address.
     */
    @Override
    public String getAddress(){
        return app.service.settings.getString2("ga_broadcast_address", super.getAddress());
    }

    @Override
    public byte[] nextPayload(){
        Message message;
        if (AppUtils.isLogging) {
            int serial = app.service.settings.getInt2("ga_demo_device_sn", 1000);
            // The status byte is 3 while the group host holds its link to this device, otherwise 2.
            int st = app.service.deviceListener.isSocketLinkActive()?3:2;
            message = new DeviceMessage((byte) 50, serial, (byte)st, "Demo "+serial, (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase(), 2, app.service.settings.getString2("local_user",""));
        }else{
            String name = app.service.settings.getString2(AppUtils.DeviceModeConfig.currentNameKey(), "");
            if ( TextUtils.isEmpty(name) ){
                return null;
            }
            // The serial part of the name is parsed as a long and then cast to int, so a value
            // outside int range wraps. A part that is not a number throws, and the sender loop
            // catches and prints that exception.
            String serial = AppUtils.DeviceNames.serialPart(name);
            int sn = (int)Long.parseLong(serial);
            int st = app.service.deviceListener.isSocketLinkActive()?3:2;
            message = new DeviceMessage((byte)50, sn, (byte)st, name, (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase(), 1, app.service.settings.getString2("local_user",""));
        }
        return message.toBytes();
    }
}
