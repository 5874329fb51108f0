/*
 * Uploads a batch of sessions in one JSON body and stores the ids the server assigns back into
 * them. writeBody streams each session through writeJsonWithSplitsFile inside a sessions array.
 * onRequestSent copies the returned ids onto the same list by position.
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
import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionsUploadRequest extends HttpRequest {
    public String account;
    public ArrayList<Session> sessions;

    public SessionsUploadRequest(Context context, String account, ArrayList<Session> sessions) {
        super(context);

        this.path = "api/v1/sessions_upload";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.account = account;
        this.sessions = sessions;
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"").append(account);
            ps.append("\",\"sessions\":[");

            if(sessions.size() > 0) {
                // Flushing after each session pushes its JSON to os before the next one is
                // serialized.
                sessions.get(0).writeJsonWithSplitsFile(ps, null);
                ps.flush();
                for (int i = 1, len = sessions.size(); i < len; i++) {
                    // The comma goes before every session after the first, so the array has no
                    // trailing comma.
                    ps.append(",");
                    sessions.get(i).writeJsonWithSplitsFile(ps, null);
                    ps.flush();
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
                if(jObject != null) {
                    final JSONArray jIds = jObject.getJSONArray("sessionIds");
                    if (jIds != null) {
                        int l = jIds.length();
                        // Ids apply by index only when the counts match. Three sessions and
                        // [11,12,13] get 11, 12 and 13 in order, while two ids for three sessions
                        // change nothing.
                        if (l == sessions.size()) {
                            for (int i = 0; i < l; i++) {
                                // getInt reads each id as an int before it is stored in sessionId.
                                sessions.get(i).sessionId = jIds.getInt(i);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }
}
