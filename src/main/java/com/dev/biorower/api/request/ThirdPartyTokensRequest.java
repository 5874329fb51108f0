/*
 * Fetches the account's stored third-party tokens. writeBody sends only the account. On a 200
 * reply, onRequestSent copies the three token strings from the response into the public fields and
 * sets priority to 1.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ThirdPartyTokensRequest extends HttpRequest {
    public String account;
    public String stravaToken;
    public String tpToken;
    public String tpRefreshToken;

    public ThirdPartyTokensRequest(Context context, String account) {
        super(context);

        this.path = "api/v1/tokens_3rdp_get";
        this.method = "POST";
        this.contentType = "application/json";

        this.headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.progressMessage = "";

        this.account = account;
        // The empty defaults mean a failed or non-200 request leaves callers with "" rather than
        // null.
        this.stravaToken = "";
        this.tpToken = "";
        this.tpRefreshToken = "";
    }

    @Override
    public void writeBody(OutputStream os) throws UnsupportedEncodingException {
        final PrintStream ps = new PrintStream(os, true, "UTF-8");

        try {
            ps.append("{\"account\":\"").append(account);
            ps.append("\"}");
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
                    // The tokens are assigned one by one. If tokenTP is missing, stravaToken is
                    // already set, the other two stay "" and priority is not set.
                    this.stravaToken = jObject.getString("tokenStrava");
                    this.tpToken = jObject.getString("tokenTP");
                    this.tpRefreshToken = jObject.getString("tokenTPRefresh");
                    priority = 1;
                }
            }
            catch (Exception e) {
            }
        }
    }
}
