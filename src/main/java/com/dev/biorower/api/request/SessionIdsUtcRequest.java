/*
 * Asks the server for up to maxCount session ids with their start times and appends them to
 * sessions as bare Session objects. writeBody sends account and maxCount. onRequestSent turns each
 * reply entry into a Session that carries only its id and its start time in milliseconds.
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

public class SessionIdsUtcRequest extends HttpRequest {
    public String account;
    public int maxCount;
    public ArrayList<Session> sessions;

    /**
     * Protected, so only subclasses or this package create instances. The fields are set directly
     * afterwards, and sessions must be assigned before a reply is parsed.
     */
    protected SessionIdsUtcRequest(Context context) {
        super(context);
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");
        try {
            ps.append("{\"account\":\"").append(account);
            // For maxCount 50 the body is {"account":"a","maxCount":50}.
            ps.append("\",\"maxCount\":").append(String.valueOf(maxCount));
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
            try {
                final JSONObject jObject = (JSONObject)new JSONTokener(responseBody).nextValue();
                if(jObject != null){
                    final JSONArray jIdsUtcs = jObject.getJSONArray("sessionIdsUTCs");
                    if(jIdsUtcs != null){
                        for(int i = 0, l = jIdsUtcs.length(); i < l; i++){
                            final JSONObject jIdUtc = jIdsUtcs.getJSONObject(i);
                            final Session session = new Session(null);
                            session.sessionId = jIdUtc.getLong("sessionID");
                            // UTC seconds times 1000 gives milliseconds, so 7 becomes 7000.
                            session.startTimeMillis = 1000L * jIdUtc.getLong("UTC");
                            // Entries are appended, so sessions already in the list are kept. An
                            // error in one element stops the loop, and earlier entries remain.
                            sessions.add(session);
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }
}
