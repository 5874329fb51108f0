/*
 * Keeps a static registry of ProtocolCommand entries keyed by a byte type code. registerDevices
 * fills it from string resources, and entries are then looked up by code or by label. Both lookups
 * return null until registerDevices has run.
 */
package com.dev.biorower.connection;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.util.KeyedList;

import java.util.Iterator;

public class DeviceTypes {

    /**
     * Shared by every caller; holds entries added by registerDevices.
     */
    protected static KeyedList<Byte, ProtocolCommand> types = new KeyedList<>();

    public static ProtocolCommand findByType(final byte type) {
        return types.getByKey(type);
    }

    /**
     * Linear scan over all entries; the first entry whose label equals the name wins.
     */
    public static ProtocolCommand findByName(final String name) {
        ProtocolCommand type;
        Iterator<ProtocolCommand> iter = types.iterator();
        while (iter.hasNext()) {
            type = iter.next();
            if (type.label.equals(name))
                return type;
        }
        return null;
    }


    public static void registerDevices(Context context) {
        Resources res = context.getResources();
        // Each call appends entries, so calling this again adds them again.
        types.add(new ProtocolCommand((byte) 50, res.getString(R.string.DevTypeBiorowerSCV1_Name), res.getString(R.string.DevTypeBiorowerSCV1_FullName), Integer.MIN_VALUE, Integer.MAX_VALUE, 49610, 47805));
        types.add(new ProtocolCommand((byte) 121, res.getString(R.string.DevTypeHRSensor_Name), res.getString(R.string.DevTypeHRSensor_FullName), 0, Integer.MAX_VALUE, 0, 0));
    }

}
