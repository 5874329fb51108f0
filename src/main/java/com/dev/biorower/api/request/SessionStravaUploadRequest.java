/*
 * Records on the server the upload flag for one session by sending account, session id and a
 * boolean. A 200 reply sets priority to 1, and nothing else is read from the response.
 * SessionTpUploadRequest reuses all of this except the path.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class SessionStravaUploadRequest extends HttpRequest {
    public String  account;
    public long    sessionId;
    public boolean uploaded;

    public SessionStravaUploadRequest(Context context, String account, long sessionId, boolean uploaded) {
        super(context);

        this.path = "api/v1/sessions_set_3rdp_ul_strava";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = "";

        this.account = account;
        this.sessionId = sessionId;
        this.uploaded = uploaded;
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"").append(account);
            ps.append("\",\"ID\":").append(String.valueOf(sessionId));
            // Id 42 flagged true gives {"account":"a","ID":42,"uploaded":true}. The flag is a JSON
            // boolean, not a string.
            ps.append(",\"uploaded\":").append(uploaded ? "true" : "false");
            ps.append("}");
            ps.flush();
        }
        catch (Exception e) {
        }
        finally {
            ps.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();

        if(responseCode == 200){
            // Any other status leaves priority at its prior value.
            priority = 1;
        }
    }
}
