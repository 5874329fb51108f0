/*
 * Reads a held UserAccount: hasName and hasAddress test stravaToken and tpToken for non-empty
 * text, while isNotFailed and isReady compare accountType with 5 and 3.
 */
package com.dev.biorower.app;

import android.text.TextUtils;

public class DeviceStatusChecker {
    public UserAccount status;
    public DeviceStatusChecker(UserAccount status) {
        this.status = status;
    }
    public boolean hasName() {
        return !TextUtils.isEmpty(status.stravaToken);
    }
    public boolean hasAddress() {
        return !TextUtils.isEmpty(status.tpToken);
    }
    public boolean isNotFailed() {
        return status.accountType != 5;
    }
    public boolean isReady() {
        return status.accountType <= 3;
    }
}
