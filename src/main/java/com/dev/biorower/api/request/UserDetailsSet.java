/*
 * Sends the profile held in a UserAccount as one JSON object to api/v1/user_details_set. It uses
 * the same keys and field mappings that UserDetailsGet reads, so a profile fetched and then saved
 * goes through the same fields both ways. The HttpRequest base calls writeBody for the body and
 * onRequestSent after the reply.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.app.UserAccount;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Saves the profile fields that UserDetailsGet reads. A 200 sets priority 1, anything else 2.
 */
public class UserDetailsSet extends HttpRequest {
    public UserAccount user;

    public UserDetailsSet(Context context, UserAccount user) {
        super(context);

        query = "api/v1/user_details_set";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.user = user;
    }

    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        // As in UserDetailsGet, closing the writer closes the stream, and a write exception is
        // caught here.
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            writer.append("{\"account\":").append(JSONObject.quote(user.getIdentifier()));
            writer.append(",\"firstname\":").append(JSONObject.quote(user.password));
            writer.append(",\"lastname\":").append(JSONObject.quote(user.secret));
            writer.append(",\"about\":").append(JSONObject.quote(user.displayName));
            writer.append(",\"city\":").append(JSONObject.quote(user.locale));
            writer.append(",\"website\":").append(JSONObject.quote(user.note));
            // A null createdAt is sent as an empty string, which UserDetailsGet turns back into
            // null.
            writer.append(",\"dateOfBirth\":").append(JSONObject.quote(user.createdAt != null
                    ? new SimpleDateFormat(UserDetailsGet.DATE_PATTERN, Locale.US).format(user.createdAt.getTime()) : ""));
            // gender and country go as bare numbers: a null profile sends 3 and a null
            // cachedProfile sends 0, the defaults UserDetailsGet uses.
            writer.append(",\"gender\":").append(String.valueOf(user.profile != null ? user.profile.key : 3L));
            writer.append(",\"country\":").append(String.valueOf(user.cachedProfile != null ? user.cachedProfile.key : 0L));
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
        // Only the status counts; the reply body is not read.
        priority = (responseCode == HttpURLConnection.HTTP_OK) ? 1 : 2;
    }
}
