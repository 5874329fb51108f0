/*
 * Stores a token for the account on the server by posting both values as JSON. A 200 reply sets
 * priority to 1, and nothing else is read from the response.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class StravaTokenSetRequest extends HttpRequest {
    public String account;
    public String stravaToken;

    public StravaTokenSetRequest(Context context, String account, String stravaToken) {
        super(context);

        this.path = "api/v1/tokens_strava_set";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = "";

        this.account = account;
        this.stravaToken = stravaToken;
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"").append(account);
            // Token "t" for account "a" gives {"account":"a","tokenStrava":"t"}. Both values are
            // written between quotes exactly as given.
            ps.append("\",\"tokenStrava\":\"").append(stravaToken);
            ps.append("\"}");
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
            // Other status codes leave priority as it was.
            priority = 1;
        }
    }

}
