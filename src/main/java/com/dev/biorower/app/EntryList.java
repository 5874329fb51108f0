/*
 * A list of discovered DeviceEntry objects with linear lookups and in-place removals; each lookup
 * returns the first entry that fits, or null when none does.
 */
package com.dev.biorower.app;

import android.text.TextUtils;

import com.dev.biorower.connection.ConnectionKey;

import java.util.ArrayList;

public class EntryList extends ArrayList<DeviceEntry> {



    public DeviceEntry findByMatcher(ConnectionKey matcher) {
        for (DeviceEntry device : this) {
            if (device.scanResult.matches(matcher)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Compares key against each entry's address field.
     */
    public DeviceEntry findByName(String key) {
        for (DeviceEntry device : this) {
            if (device.address.equals(key)) {
                return device;
            }
        }
        return null;
    }


    public boolean removeByType(byte type) {
        boolean modified = false;
        // Walks from the end so each remove(i) shifts only entries already visited, and no entry
        // is skipped.
        for (int i = this.size() - 1; i >= 0; i--) {
            DeviceEntry device = this.get(i);
            if (device.scanResult.protocol.matches(type)) {
                this.remove(i);
                modified = true;
            }
        }
        return modified;
    }


    /**
     * Removes entries the same backward way as removeByType, but keeps an entry whose address
     * equals key.
     */
    public boolean removeByTypeExcept(byte type, String key) {
        boolean modified = false;
        for (int i = this.size() - 1; i >= 0; i--) {
            DeviceEntry device = this.get(i);
            if (!device.scanResult.protocol.matches(type))
                continue;
            if (device.address.equals(key))
                continue;
            this.remove(i);
            modified = true;
        }
        return modified;
    }

    public DeviceEntry findByHash(String targetName) {
        for (DeviceEntry device : this) {
            // Entries with a null or empty name are skipped, so an empty target never matches.
            if (!TextUtils.isEmpty(device.name) && device.name.equals(targetName))
                return device;
        }
        return null;
    }
}
