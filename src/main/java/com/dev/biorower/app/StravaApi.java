/*
 * Strava settings keys and defaults on top of OAuthApi: each URL can be overridden by a setting,
 * and authorize and deauthorize make their network call on the calling thread.
 */
package com.dev.biorower.app;

import org.json.JSONObject;

/**
 * Strava link of the signed-in user: trades the authorisation code caught by ActivityStravaConnect
 * for an access token, and revokes it on unlink. The token is kept in UserAccount.stravaToken;
 * the caller stores it (settings or server).
 */
public class StravaApi extends OAuthApi {
    public static final String TOKEN_URL = "https://www.strava.com/oauth/token";
    public static final String DEAUTHORIZE_URL = "https://www.strava.com/oauth/deauthorize";
    public static final String UPLOAD_URL = "https://www.strava.com/api/v3/uploads";

    public static String tokenUrl() {
        // The strava_token_url setting takes precedence over TOKEN_URL when a store is configured.
        return setting("strava_token_url", TOKEN_URL);
    }

    public static String uploadUrl() {
        return setting("strava_upload_url", UPLOAD_URL);
    }

    /**
     * 1 when a token was received and stored in the user's account, 0 otherwise (no user, refused,
     * or no token in the reply).
     */
    public static int authorize(DeviceStatusChecker user, String code) {
        if (user == null)
            return 0;
        // No redirect is passed, so the request carries no redirect_uri field.
        JSONObject reply = exchangeCode(tokenUrl(),
                setting("strava_client_id", "YOUR_STRAVA_CLIENT_ID"),
                setting("strava_client_secret", "YOUR_STRAVA_CLIENT_SECRET"),
                code, null);
        // A failed exchange and a reply without access_token both end as an empty token and return
        // 0, leaving the stored token unchanged.
        String token = reply != null ? reply.optString("access_token", "") : "";
        if (token.isEmpty())
            return 0;
        user.status.stravaToken = token;
        return 1;
    }

    /**
     * Revokes the user's token at Strava. The caller clears the stored token whatever the
     * outcome.
     */
    public static boolean deauthorize(DeviceStatusChecker user) {
        // Without a non-empty token nothing is sent and false is returned.
        if (user == null || user.status.stravaToken == null || user.status.stravaToken.isEmpty())
            return false;
        return revoke(setting("strava_deauthorize_url", DEAUTHORIZE_URL), user.status.stravaToken);
    }
}
