/*
 * Fetches one page of the account's recent sessions and turns each one into a WorkoutFileInfo
 * ready for display. The constructor fixes the endpoint and stores account, offset and pageSize.
 * writeBody then streams those values as a JSON object. onRequestSent parses the reply's
 * sessionsRecentList array into recentSessions and adds a formatted date and time to every entry.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.AppUtils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecentSessionsRequest extends HttpRequest {
    public String account;
    public int offset;
    public int pageSize;
    /**
     * Starts empty and is only appended to, one entry per element of the reply array, in reply
     * order.
     */
    public ArrayList<WorkoutFileInfo> recentSessions;

    public RecentSessionsRequest(Context context, String account, int offset, int pageSize) {
        super(context);

        this.path = "api/v1/sessions_recent_list";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = "";

        this.account = account;
        this.offset = offset;
        this.pageSize = pageSize;

        this.recentSessions = new ArrayList<WorkoutFileInfo>();
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            // The body is built by hand. Account "a", offset 20 and pageSize 10 give
            // {"account":"a","offset":20,"pageSize":10}, with the numbers written bare and the
            // account inside quotes.
            ps.append("{\"account\":\"").append(account);
            ps.append("\",\"offset\":").append(String.valueOf(offset));
            ps.append(",\"pageSize\":").append(String.valueOf(pageSize));
            ps.append("}");
            ps.flush();
        }
        catch (Exception e) {
        }
        finally {
            // Closing the PrintStream also closes os, so nothing more can be written to the
            // request body after this.
            ps.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();

        // Any other status leaves recentSessions empty.
        if(responseCode == 200) {
            try {
                final JSONObject jObject = (JSONObject) new JSONTokener(responseBody).nextValue();
                if (jObject != null) {
                    final JSONArray jSessions = jObject.getJSONArray("sessionsRecentList");
                    if(jSessions != null) {
                        int l = jSessions.length();

                        // Large screens get the full month name and others the short form. Both
                        // formatters use the device's default time zone.
                        final SimpleDateFormat sdf0 = new SimpleDateFormat(AppUtils.ScreenSize.isLarge ? "MMMM d, yyyy" : "MMM d, yyyy");
                        final SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");

                        for (int i = 0; i < l; i++) {
                            final JSONObject jSession = jSessions.getJSONObject(i);
                            final WorkoutFileInfo session = new WorkoutFileInfo();

                            session.fileHash = jSession.getLong("ID");
                            session.fileName = jSession.getString("name");
                            session.comment = jSession.getString("description");
                            session.tag = jSession.getString("date");
                            // The server sends seconds, and multiplying by 1000 gives the
                            // milliseconds the formatters expect, so 5 becomes 5000.
                            session.timestamp = jSession.getLong("UTC") * 1000;//utc time
                            session.distance = jSession.getDouble("dist");
                            session.duration = jSession.getDouble("time");
                            session.powerAvg = jSession.getDouble("pwr_avg");
                            session.hrAvg = jSession.getDouble("hr_avg");
                            session.uploadedToStrava = jSession.getInt("ul_strava") != 0;
                            session.uploadedToTrainingPeaks = jSession.getInt("ul_tp") != 0;

                            // The long millisecond value is formatted as that instant.
                            session.dateText = sdf0.format(session.timestamp);
                            session.timeText = sdf1.format(session.timestamp);

                            // A missing key or wrong type in any element throws into the catch
                            // below and ends the loop. Elements already added stay in the list.
                            recentSessions.add(session);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
