/*
 * Fetches the country dictionary through the shared item-list GET, but into a DefaultOptionList,
 * and after a 200 reply relabels the entry with id 0 as "-".
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.DefaultOptionList;
import com.dev.biorower.firmware.OptionEntry;

import java.net.HttpURLConnection;

public class CountryListRequest extends ItemListRequest {

    public CountryListRequest(Context context) {
        super(context);
        results = new DefaultOptionList();
        query = "api/v1/dic_get_countries";
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // When no entry with id 0 was parsed, the list is left exactly as received.
            OptionEntry entry = results.findById(0L);
            if (entry != null) {
                entry.label = "-";
            }
        }
    }

}
