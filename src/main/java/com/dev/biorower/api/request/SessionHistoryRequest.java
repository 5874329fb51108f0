/*
 * Requests grouped workout history for an account and loads it into a WorkoutSeries bound to a
 * listener. The constructor stores the range, the group and a formatted start time. writeBody
 * sends them as JSON. onRequestSent builds history from the reply's historydata object.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.WorkoutSeries;
import com.dev.biorower.form.items.ModuleManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SessionHistoryRequest extends HttpRequest {
    public String account;
    public String rangeType;
    public ModuleManager historyListener;
    public WorkoutSeries history;
    public String groupType;
    public String dateStart;

    public SessionHistoryRequest(Context context, String account, String rangeType, String groupType, Calendar dateStart, ModuleManager listener) {
        this(context);

        this.account = account;
        this.rangeType = rangeType;
        this.groupType = groupType;

        // A null dateStart leaves the field null.
        if(dateStart != null){
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // The Calendar's own zone is not used. Its instant is formatted in the device's
            // default zone, with the offset written by Z, for example +0100.
            sdf.setTimeZone(TimeZone.getDefault());

            final Date date = dateStart.getTime();
            final String dateRes = sdf.format(date);
            this.dateStart = dateRes;

        }

        this.historyListener = listener;
        history = null;
    }
    public SessionHistoryRequest(Context context) {
        super(context);

        this.path = "api/v1/sessions_history";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");
        try {
            // With groupType "week" the body reads {"account":"a","rangeType": "r","groupType":
            // "week","dateStart": "..."}. With an empty or null groupType, groupType is left out
            // and dateStart is sent as an empty string.
            ps.append("{\"account\":\"" + account + "\",\"rangeType\": \"" + rangeType);
            if (!TextUtils.isEmpty(groupType)) {
                ps.append("\",\"groupType\": \"" + groupType + "\",\"dateStart\": \"" + dateStart + "\"}");
            }else{
                ps.append("\",\"dateStart\": \"" + "" + "\"}");
            }


            ps.flush();

        }
        catch (Exception ignored) {
        }
        finally {
            ps.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if(responseCode == 200){
            // history is created before parsing. On a 200 the caller therefore always gets a
            // WorkoutSeries, even if the reply cannot be read. On other codes history stays null.
            history = new WorkoutSeries(historyListener);
            try {
                final JSONObject jObject = (JSONObject)new JSONTokener(responseBody).nextValue();
                if(jObject != null){
                    final JSONObject jData = jObject.getJSONObject("historydata");
                    // Parse errors are ignored.
                    history.fromJson(jData);
                }
            }
            catch (Exception ignored){
            }
        }

    }
}
