/*
 * Downloads one session by id and rebuilds it as a Session object. writeBody sends the account
 * with a one-element sessionIds array. onRequestSent reads the matching sessions array back into
 * the session field and uses priority to report the outcome.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.workout.Session;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionGetRequest extends HttpRequest {
    public String account;
    public long sessionId;
    public Session session;

    /**
     * Chains to the other constructor for endpoint and headers, then sets the values writeBody
     * sends. session stays null until a reply is parsed.
     */
    public SessionGetRequest(Context context, String account, long sessionId) {
        this(context);

        this.account = account;
        this.sessionId = sessionId;
        session = null;
    }

    public SessionGetRequest(Context context) {
        super(context);

        this.path = "api/v1/sessions_get";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = "";
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"").append(account);
            // For sessionId 42 the body is {"account":"a","sessionIds":[42]}.
            ps.append("\",\"sessionIds\":[").append(String.valueOf(sessionId));
            ps.append("]}");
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
            try {
                final JSONObject jObject = (JSONObject)new JSONTokener(responseBody).nextValue();
                final JSONArray jSessions = jObject.getJSONArray("sessions");
                // Exactly one result is required. Any other count leaves session null and priority
                // unchanged.
                if(jSessions.length() == 1){
                    session = new Session(null);
                    session.readJson(jSessions.getJSONObject(0));
                    // 1 marks a successful parse.
                    priority = 1;
                }
            }
            catch (JSONException e) {
                // Only JSON errors set priority to 2. If readJson threw, session is already
                // assigned but only partly read.
                priority = 2;
            }
        }
    }
}
