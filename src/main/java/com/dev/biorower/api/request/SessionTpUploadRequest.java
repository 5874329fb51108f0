/*
 * Sends the same body and gets the same reply handling as SessionStravaUploadRequest, only to a
 * different endpoint path.
 */
package com.dev.biorower.api.request;

import android.content.Context;

public class SessionTpUploadRequest extends SessionStravaUploadRequest {
    public SessionTpUploadRequest(Context context, String account, long sessionId, boolean uploaded) {
        super(context, account, sessionId, uploaded);

        this.path = "api/v1/sessions_set_3rdp_ul_tp";
    }
}
