/*
 * TrainingPeaks settings keys and defaults on top of OAuthApi; unlike Strava it sends its redirect
 * with the token request and keeps the refresh token from the reply. UploadSession reads its
 * upload URL.
 */
package com.dev.biorower.app;

import org.json.JSONObject;

/**
 * TrainingPeaks link of the signed-in user: trades the authorisation code caught by
 * ActivityTPConnect for an access and a refresh token, kept in UserAccount.tpToken and
 * tpTokenRefresh; the caller stores them (settings or server).
 */
public class TrainingPeaksApi extends OAuthApi {
    public static final String TOKEN_URL = "https://oauth.trainingpeaks.com/oauth/token";
    public static final String UPLOAD_URL = "https://api.trainingpeaks.com/v1/file";
    /** The redirect the authorisation request registers; the token request must repeat it. */
    public static final String REDIRECT_URI = "https://www.fitness-app.example";

    public static String tokenUrl() {
        return setting("tp_token_url", TOKEN_URL);
    }

    public static String uploadUrl() {
        return setting("tp_upload_url", UPLOAD_URL);
    }

    /**
     * 1 when an access token was received and stored in the user's account, 0 otherwise.
     */
    public static int authorize(DeviceStatusChecker user, String code) {
        if (user == null)
            return 0;
        // Passing REDIRECT_URI makes exchangeCode add the redirect_uri field.
        JSONObject reply = exchangeCode(tokenUrl(),
                setting("tp_client_id", "YOUR_TP_CLIENT_ID"),
                setting("tp_client_secret", "YOUR_TP_CLIENT_SECRET"),
                code, REDIRECT_URI);
        String token = reply != null ? reply.optString("access_token", "") : "";
        // On 0 both stored tokens are left as they were.
        if (token.isEmpty())
            return 0;
        user.status.tpToken = token;
        // reply is non-null here because the token was non-empty; a reply without refresh_token
        // stores an empty string.
        user.status.tpTokenRefresh = reply.optString("refresh_token", "");
        return 1;
    }
}
