/*
 * Downloads several sessions at once and fills the caller's own Session objects in place.
 * writeBody sends every session's id in list order. onRequestSent reads the reply's sessions array
 * back into those same objects by position and sets priority to report the result.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.workout.Session;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionsGetRequest extends HttpRequest {
    public String account;
    public ArrayList<Session> sessions;

    public SessionsGetRequest(Context context, String account, ArrayList<Session> sessions) {
        this(context);

        this.account = account;
        // The list is kept by reference, and its order decides which reply element fills which
        // Session.
        this.sessions = sessions;
    }

    public SessionsGetRequest(Context context) {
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
            ps.append("\",\"sessionIds\":[");

            // Ids are written comma-separated with no trailing comma. Ids 4, 7 and 9 give
            // "sessionIds":[4,7,9], and an empty list gives [].
            if(sessions.size() > 0) {
                ps.append(String.valueOf(sessions.get(0).sessionId));
                for (int i = 1, len = sessions.size(); i < len; i++) {
                    ps.append(",").append(String.valueOf(sessions.get(i).sessionId));
                }
            }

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
                final int l = jSessions.length();
                // Matching is by index only, so the counts must agree. A different count updates
                // nothing and leaves priority unchanged.
                if(l == sessions.size()){
                    for(int i=0; i < l; i++){
                        sessions.get(i).readJson(jSessions.getJSONObject(i));
                    }
                    priority = 1;
                }
            }
            catch (JSONException e) {
                // A JSON error partway through leaves the earlier sessions already updated.
                priority = 2;
            }
        }
    }
}
