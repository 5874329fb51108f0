/*
 * Sends a POST to api/v1/user_details_get with the account identifier and copies the JSON reply
 * into the UserAccount fields listed below. The HttpRequest base calls writeBody for the body and
 * onRequestSent, which reads responseCode and responseBody, and priority then tells the caller the
 * outcome. The gender and country ids in the reply are looked up in the given option lists.
 */
package com.dev.biorower.api.request;

import android.content.Context;

import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.firmware.OptionList;
import com.dev.biorower.app.UserAccount;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the account's profile into user: first and last name (password, secret), about
 * (displayName), city (locale), website (note), date of birth (createdAt), gender (profile) and
 * country (cachedProfile). A 200 with a parsable body sets priority 1, anything else 2.
 */
public class UserDetailsGet extends HttpRequest {
    /**
     * Shared with UserDetailsSet, so both read and write the date of birth the same way; Locale.US
     * keeps the digits ASCII.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public UserAccount user;
    public OptionList genders;
    public OptionList countries;

    public UserDetailsGet(Context context, UserAccount user, OptionList genders, OptionList countries) {
        super(context);

        query = "api/v1/user_details_get";
        method = "POST";
        contentType = "application/json";
        headers.add(new Header("X-Api-Key", "YOUR_API_KEY"));

        this.user = user;
        this.genders = genders;
        this.countries = countries;
    }

    /**
     * The body is {"account":"<identifier>"}.
     */
    @Override
    public void writeBody(OutputStream stream) throws UnsupportedEncodingException {
        // Closing the writer in finally also closes the given stream. An exception while writing
        // is caught here and not passed on.
        PrintStream writer = new PrintStream(stream, true, "UTF-8");
        try {
            writer.append("{\"account\":").append(JSONObject.quote(user.getIdentifier()));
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
        // Set to 2 first, so any path that does not finish the parse reports failure.
        priority = 2;
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // A body that isn't a JSON object fails the cast and lands in the catch with
                // priority 2. Fields set before a failure keep their new values.
                JSONObject jo = (JSONObject) new JSONTokener(responseBody).nextValue();
                user.password = jo.optString("firstname", "");
                user.secret = jo.optString("lastname", "");
                user.displayName = jo.optString("about", "");
                user.locale = jo.optString("city", "");
                user.note = jo.optString("website", "");
                String birth = jo.optString("dateOfBirth", "");
                // A missing or empty date clears createdAt. Otherwise the date is parsed with
                // DATE_PATTERN into a new calendar, and a string that doesn't match throws into
                // the catch.
                if (birth.length() > 0) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(birth));
                    user.createdAt = calendar;
                } else {
                    user.createdAt = null;
                }
                // A missing gender is looked up as 3 and a missing country as 0, the same values
                // UserDetailsSet sends for an unset field. A null option list leaves the field
                // null.
                user.profile = genders != null ? genders.findById(jo.optLong("gender", 3L)) : null;
                user.cachedProfile = countries != null ? countries.findById(jo.optLong("country", 0L)) : null;
                priority = 1;
            } catch (Exception e) {
                priority = 2;
            }
        }
    }
}
