/*
 * POSTs an email address to ask for a password reset. prepare builds the body only when base
 * preparation succeeds and the address is non-empty. A 200 reply sets priority 1 and a 403 sets
 * 10; other codes leave it unchanged.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.firmware.HttpRequest;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ResetPasswordRequest extends HttpRequest {
    protected String email;

    public ResetPasswordRequest(Context context, String email) {
        super(context);

        query = "api/v1/reset";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.email = email;
    }

    @Override
    public boolean prepare() {
        boolean success = super.prepare();
        if (!success || TextUtils.isEmpty(email))
            return false;

        body = ("{\"emailAddress\":" + JSONObject.quote(email) + "}").getBytes();
        return true;
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            priority = 1;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            priority = 10;
        }
    }

    public String getEmail() {
        return email;
    }

}
