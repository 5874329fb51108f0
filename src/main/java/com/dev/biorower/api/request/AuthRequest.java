/*
 * Builds a POST that sends a stored authentication token as JSON and, on a 200 reply, reads back
 * the account it belongs to. prepare adds the body only after base preparation succeeds and a
 * token is present. onRequestSent parses the reply and keeps the account only when the echoed
 * token equals the one sent, so getAccount returns "" in every other case.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.firmware.HttpRequest;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthRequest extends HttpRequest {
    protected String account;
    protected String authToken;

    public AuthRequest(Context context, String token) {
        super(context);

        query = "api/v1/auths";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        // account starts empty, so callers read "" until a matching reply is parsed.
        account = "";
        authToken = token;
    }

    @Override
    public boolean prepare() {
        boolean success = super.prepare();
        // A null or empty token fails preparation, so no request is built without one.
        if (!success || TextUtils.isEmpty(authToken))
            return false;

        body = ("{\"authenticationToken\":\"" + authToken + "\"}").getBytes();
        return true;
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jo = (JSONObject) new JSONTokener(responseBody).nextValue();
                String authToken0 = jo.getString("authenticationToken");
                // A reply carrying a different token leaves account unchanged.
                if (authToken0.equals(authToken)) {
                    account = jo.getString("account");
                }
            } catch (JSONException e) {
                // getString throws when a key is missing, so a 200 reply without either key, or
                // with malformed JSON, ends here with priority 2.
                priority = 2;
            }
        }
    }

    public String getAccount() {
        return account;
    }
}
