/*
 * Loads the account's all-time session totals into a TotalStatistics object. writeBody sends the
 * account. onRequestSent reads the first element of the reply's totaldata array into statistics.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.TotalStatistics;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TotalStatisticsRequest extends HttpRequest {
    public String account;
    public TotalStatistics statistics;

    /**
     * Sets only the endpoint and headers; account stays null unless it is assigned.
     */
    public TotalStatisticsRequest(Context context) {
        super(context);

        this.path = "api/v1/sessions_total_statistics";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
    }

    public TotalStatisticsRequest(Context context, String account) {
        this(context);

        this.account = account;
        statistics = null;
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"" + account + "\"}");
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
            // Created before parsing, so a 200 always yields an object, left unloaded if the reply
            // is unreadable or totaldata is empty. On other codes statistics stays null.
            statistics = new TotalStatistics();

            try {
                final JSONObject jObject = (JSONObject)new JSONTokener(responseBody).nextValue();
                if(jObject != null){
                    final JSONArray jData = jObject.getJSONArray("totaldata");
                    if(jData != null && jData.length() > 0){
                        // Only element 0 is used, and any further elements are ignored.
                        statistics.load(jData.getJSONObject(0));
                    }
                }
            }
            catch (Exception ignored){
            }
        }

    }
}
