/*
 * GETs a list of id/label pairs without a body and appends them to results from the reply's
 * "items" array. Subclasses supply the query and may put another OptionList in results before
 * sending. Priority becomes 1 once every item is read, or 2 when the JSON doesn't fit.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.firmware.OptionEntry;
import com.dev.biorower.firmware.OptionList;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ItemListRequest extends HttpRequest {
    /**
     * Default list; subclasses can assign another OptionList, as the country request does with
     * DefaultOptionList.
     */
    public OptionList results = new OptionList();

    public ItemListRequest(Context context) {
        super(context);

        method = "GET";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        progressMessage = "";
    }

    @Override
    public boolean hasBody() {
        // The request goes out without a body.
        return false;
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jo = (JSONObject) new JSONTokener(responseBody).nextValue();
                JSONArray items = jo.getJSONArray("items");
                int n = items.length();
                // Entries are appended after any already present; results isn't cleared before
                // parsing.
                results.entries.ensureCapacity(n);
                for (int i = 0; i < n; i++) {
                    JSONObject item = items.getJSONObject(i);
                    results.entries.add(new OptionEntry(item.getLong("id"), item.getString("label")));
                }
                priority = 1;
            } catch (JSONException e) {
                // A missing id or label stops the loop part way; entries added before it stay in
                // results.
                priority = 2;
            }
        }
    }


}
