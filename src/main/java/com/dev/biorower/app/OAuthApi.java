/*
 * Static helpers for OAuth form posts that subclasses call with URLs and credentials looked up
 * through setting. exchangeCode and revoke each build one HttpRequest, execute it on the calling
 * thread and fold failures into a null or false result instead of throwing.
 */
package com.dev.biorower.app;

import android.text.TextUtils;
import android.util.Pair;

import com.dev.biorower.util.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Shared part of the Strava and TrainingPeaks clients: the OAuth code-for-token exchange and the
 * revoke call, both an HTTP form POST. Every URL and client credential is read from the settings
 * at call time (ServiceApp.init hands the store over), so a local stand-in can be named by a
 * setting, e.g. "strava_token_url" = "http://127.0.0.1:8080/oauth/token".
 */
public class OAuthApi {
    /**
     * Null until configure is called; until then every setting lookup returns its default.
     */
    static PreferencesStore settings;

    public static void configure(PreferencesStore store) {
        settings = store;
    }

    static String setting(String key, String defaultValue) {
        // For example, with no store, setting("strava_token_url", TOKEN_URL) returns TOKEN_URL.
        return settings != null ? settings.getString2(key, defaultValue) : defaultValue;
    }

    /**
     * POSTs grant_type=authorization_code with the client id, secret and code to tokenUrl. Returns
     * the parsed JSON reply on HTTP 200, otherwise null (refused, bad reply or no network).
     */
    static JSONObject exchangeCode(String tokenUrl, String clientId, String clientSecret, String code, String redirectUri) {
        try {
            HttpRequest request = new HttpRequest(tokenUrl, "POST", "UTF-8");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.writeParam("client_id", encode(clientId));
            request.writeParam("client_secret", encode(clientSecret));
            request.writeParam("code", encode(code));
            // A constant with no reserved characters, so it is written without encoding.
            request.writeParam("grant_type", "authorization_code");
            // Sent only when a non-empty redirect is given; StravaApi passes null and so omits it.
            if (!TextUtils.isEmpty(redirectUri))
                request.writeParam("redirect_uri", encode(redirectUri));
            Pair<Integer, String> reply = request.execute();
            // Any status other than 200, or an empty body, yields null; a body that parses to
            // something other than an object, such as an array, fails the cast and also yields
            // null.
            if (reply.first == 200 && !TextUtils.isEmpty(reply.second))
                return (JSONObject) new JSONTokener(reply.second).nextValue();
        } catch (IOException | JSONException | ClassCastException e) {
            // no token
        }
        return null;
    }

    /**
     * POSTs access_token to url. True on HTTP 200.
     */
    static boolean revoke(String url, String token) {
        try {
            HttpRequest request = new HttpRequest(url, "POST", "UTF-8");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.writeParam("access_token", encode(token));
            // Any status other than 200 gives false, as does an I/O failure.
            return request.execute().first == 200;
        } catch (IOException e) {
            return false;
        }
    }

    static String encode(String value) throws IOException {
        // A null value is encoded as an empty string, so a missing credential is sent empty
        // instead of throwing.
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }
}
