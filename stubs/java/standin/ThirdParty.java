package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Strava (under /strava) and TrainingPeaks (under /tp): authorisation codes as their
 * authorize pages issue them, the token endpoint (authorization_code and refresh_token grants),
 * Strava's deauthorize, and the activity file upload (/strava/api/v3/uploads, /tp/v1/file) that
 * records what it receives. ServerStandIn serialises all calls.
 */
public final class ThirdParty {
    /** A received activity file; data is unpacked if it came gzipped. */
    public record Upload(String service, long id, String token, String fileName, String dataType, byte[] data) {
        public String text() {
            return new String(data, UTF_8);
        }
    }

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();

    String issueCode(String service) {
        String code = Http.randomToken();
        codes.put(code, service);
        return code;
    }

    List<Upload> uploads(String service) {
        return uploads.stream().filter(u -> u.service().equals(service)).toList();
    }

    Http.Reply handle(Http.Request r) throws IOException, JSONException {
        String service = r.path().startsWith("/strava/") ? "strava" : "tp";
        String rest = r.path().substring(service.length() + 1);
        Map<String, String> p = new HashMap<>(r.query());
        String type = String.valueOf(r.header("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded"))
            p.putAll(Http.form(r.text()));
        if (rest.equals("/oauth/token"))
            return token(service, p);
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : p.getOrDefault("access_token", "");
        if (rest.equals("/oauth/deauthorize") && service.equals("strava")) {
            if (!service.equals(accessTokens.remove(token)))
                return Http.Reply.error(401, "invalid token");
            return Http.Reply.json(200, new JSONObject().put("access_token", token));
        }
        if (rest.equals(service.equals("strava") ? "/api/v3/uploads" : "/v1/file"))
            return upload(service, token, type, r, p);
        // Once the token is valid, a known upload id always reports the activity as ready, with
        // activity_id equal to the upload id, unlike Strava, which processes uploads
        // asynchronously and can report failures such as duplicate activities.
        if (service.equals("strava") && rest.startsWith("/api/v3/uploads/") && service.equals(accessTokens.get(token))) {
            for (Upload u : uploads(service))
                if (rest.equals("/api/v3/uploads/" + u.id()))
                    return Http.Reply.json(200, new JSONObject().put("id", u.id()).put("status", "Your activity is ready.")
                            .put("activity_id", u.id()).put("error", JSONObject.NULL));
        }
        return Http.Reply.error(404, "not found");
    }

    private Http.Reply token(String service, Map<String, String> p) throws JSONException {
        // Client id and secret are only checked for being present, so any non-empty pair is
        // accepted, unlike Strava, which rejects credentials that do not match a registered
        // application.
        if (p.getOrDefault("client_id", "").isEmpty() || p.getOrDefault("client_secret", "").isEmpty())
            return Http.Reply.json(401, new JSONObject().put("error", "invalid_client"));
        String grantType = p.getOrDefault("grant_type", "");
        if (grantType.equals("authorization_code")) {
            if (!service.equals(codes.remove(p.getOrDefault("code", ""))))
                return Http.Reply.json(400, new JSONObject().put("error", "invalid_grant"));
        } else if (grantType.equals("refresh_token")) {
            if (!service.equals(refreshTokens.remove(p.getOrDefault("refresh_token", ""))))
                return Http.Reply.json(400, new JSONObject().put("error", "invalid_grant"));
        } else {
            return Http.Reply.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        String access = Http.randomToken(), refresh = Http.randomToken();
        accessTokens.put(access, service);
        refreshTokens.put(refresh, service);
        return Http.Reply.json(200, new JSONObject().put("token_type", "Bearer").put("access_token", access)
                .put("refresh_token", refresh).put("expires_in", 21600));
    }

    /** Takes the file from a multipart "file" part, a JSON {"Filename","Data" (base64)}, or the raw body. */
    private Http.Reply upload(String service, String token, String type, Http.Request r, Map<String, String> p)
            throws IOException, JSONException {
        String fileName = p.getOrDefault("filename", ""), dataType = p.getOrDefault("data_type", "");
        byte[] data = r.body();
        if (type.startsWith("multipart/")) {
            data = new byte[0];
            for (Http.Part part : Http.multipart(type, r.body())) {
                if (part.filename() != null) {
                    fileName = part.filename();
                    data = part.data();
                } else if ("data_type".equals(part.name())) {
                    dataType = part.text().trim();
                } else if ("access_token".equals(part.name()) && token.isEmpty()) {
                    token = part.text().trim();
                }
            }
        } else if (type.startsWith("application/json")) {
            JSONObject j = new JSONObject(r.text());
            fileName = j.optString("Filename", j.optString("filename", fileName));
            data = Base64.getMimeDecoder().decode(j.optString("Data", j.optString("data", "")));
        }
        if (!service.equals(accessTokens.get(token)))
            return Http.Reply.error(401, "invalid token");
        data = Http.gunzip(data);
        // A missing data_type is guessed from the file name's extension here, whereas Strava
        // requires data_type on every upload.
        if (dataType.isEmpty())
            dataType = fileName.replaceFirst("(?i)\\.gz$", "").replaceFirst(".*\\.", "").toLowerCase();
        if (data.length == 0)
            return Http.Reply.error(400, "no file");
        String format = dataType.toLowerCase().replaceFirst("\\.gz$", "");
        if (!List.of("fit", "tcx", "gpx").contains(format))
            return Http.Reply.error(400, "unsupported data_type " + dataType);
        if (format.equals("tcx") && !new String(data, UTF_8).contains("<TrainingCenterDatabase"))
            return Http.Reply.error(400, "not a TCX file");
        Upload u = new Upload(service, uploads.size() + 1, token, fileName, dataType, data);
        uploads.add(u);
        return Http.Reply.json(201, new JSONObject().put("id", u.id()).put("id_str", String.valueOf(u.id()))
                .put("external_id", fileName).put("error", JSONObject.NULL)
                .put("status", "Your activity is still being processed.").put("activity_id", JSONObject.NULL));
    }
}
