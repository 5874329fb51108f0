/*
 * POSTs a new-account JSON object built from three UserAccount fields and the given password, and
 * on a 201 reply keeps the returned authentication token. writeBody streams the object field by
 * field, and onRequestSent turns the status code into a priority. authToken stays "" unless a 201
 * reply carries one.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.UserAccount;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateUserRequest extends HttpRequest {
    public String authToken = null;
    public UserAccount user = null;
    public String password = null;

    public CreateUserRequest(Context context, UserAccount user, String password) {
        super(context);

        query = "api/v1/adduser";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));
        progressMessage = context.getResources().getString(R.string.CreatingYourAccount);

        this.user = user;
        this.password = password;
        // Empty rather than null, so callers can test the token without a null check.
        authToken = "";
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        // Autoflushing UTF-8 writer over the connection stream; closing it in finally also closes
        // that stream.
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes, so
            // any text value keeps the body valid JSON.
            writer.append("{\"firstname\":").append(JSONObject.quote(user.password));
            writer.append(",\"lastname\":").append(JSONObject.quote(user.secret));
            writer.append(",\"emailAddress\":").append(JSONObject.quote(user.accountId));
            writer.append(",\"password\":").append(JSONObject.quote(password));
            writer.append("}");
            writer.flush();
        } catch(Exception e) {
        } finally {
            writer.close();
        }
    }

    @Override
    public void onRequestSent() {
        super.onRequestSent();
        if (responseCode == HttpURLConnection.HTTP_CREATED) {
            try {
                JSONObject jo = (JSONObject) new JSONTokener(responseBody).nextValue();
                authToken = jo.getString("authenticationToken");
                // Priority 1 only when the 201 body yields a token; a body without the key gives 2
                // instead.
                priority = 1;
            } catch (JSONException e) {
                priority = 2;
            }
        } else if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
            // A 409 conflict gets its own priority, 10; all other codes leave priority untouched
            // here.
            priority = 10;
        }
    }
}
