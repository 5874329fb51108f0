package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dev.biorower.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app maker's server: the api/v1 endpoints that com.dev.biorower.api.request
 * sends through firmware/HttpClient (accounts and tokens, profile details and pictures, workout
 * sessions with history and totals, firmware per device type, the country list, and an HTML page at
 * the root), plus Strava and TrainingPeaks (see ThirdParty), all on one port of 127.0.0.1 and
 * kept in memory. Endpoints are served under "/[basePath/]api/v1/"; the third parties under
 * "/strava" and "/tp". A user is named in bodies by "account", with or without a "biorower:"-like
 * prefix. Every call but the country list needs the header X-Api-Key (default "YOUR_API_KEY").
 */
public final class ServerStandIn {
    public static final class User {
        public final String email;
        public String password, token, firstname, lastname, about = "", city = "", website = "", dateOfBirth = "";
        public long gender = 3, country = 0;
        public boolean active = true;
        public String tokenStrava = "", tokenTP = "", tokenTPRefresh = "";
        public byte[] picture;
        public String pictureExt;
        final List<JSONObject> sessions = new ArrayList<>();

        User(String email, String password, String firstname, String lastname) {
            this.email = email;
            this.password = password;
            this.firstname = firstname;
            this.lastname = lastname;
            token = Http.randomToken();
        }
    }

    public record Firmware(int version, String versionText, byte[] data) {
    }

    /** ISO 3166 numeric code and name; id 0 means "not set". */
    static final Object[][] COUNTRIES = {{0, "Not set"}, {36, "Australia"}, {40, "Austria"}, {56, "Belgium"},
            {124, "Canada"}, {191, "Croatia"}, {203, "Czechia"}, {208, "Denmark"}, {250, "France"}, {276, "Germany"},
            {348, "Hungary"}, {380, "Italy"}, {528, "Netherlands"}, {554, "New Zealand"}, {578, "Norway"},
            {616, "Poland"}, {705, "Slovenia"}, {724, "Spain"}, {752, "Sweden"}, {756, "Switzerland"},
            {826, "United Kingdom"}, {840, "United States"}};
    private static final Set<String> OPEN = Set.of("adduser", "users", "auths", "reset",
            "firmware_get_version", "firmware_get", "firmware_update");

    private final Http http;
    private final String basePath;
    private final ThirdParty thirdParty = new ThirdParty();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Firmware> firmware = new HashMap<>();
    private final List<Http.Request> requests = new ArrayList<>();
    private final List<String> resets = new ArrayList<>();
    private long nextSessionId = 1;
    /** The X-Api-Key every call but the country list must carry (the app's own). */
    private static final String API_KEY = "YOUR_API_KEY";

    private ServerStandIn(int port, String basePath) throws IOException {
        this.basePath = basePath.replaceAll("^/+|/+$", "");
        http = new Http(port, this::handle);
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) with the api under "/". */
    public static ServerStandIn start(int port) throws IOException {
        return new ServerStandIn(port, "");
    }

    /** As start(port), with the api under "/basePath/" (the app's server_path setting). */
    public static ServerStandIn start(int port, String basePath) throws IOException {
        return new ServerStandIn(port, basePath);
    }

    public void stop() {
        http.stop();
    }

    public int port() {
        return http.port();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + (basePath.isEmpty() ? "" : "/" + basePath);
    }

    /** The "app_settings" values that point the app at this server (server_port is an Integer). */
    public Map<String, Object> appSettings() {
        String root = "http://127.0.0.1:" + port();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("server_scheme", "http");
        m.put("server_host", "127.0.0.1");
        m.put("server_port", port());
        m.put("server_path", basePath);
        m.put("strava_token_url", root + "/strava/oauth/token");
        m.put("strava_deauthorize_url", root + "/strava/oauth/deauthorize");
        m.put("strava_upload_url", root + "/strava/api/v3/uploads");
        m.put("tp_token_url", root + "/tp/oauth/token");
        m.put("tp_upload_url", root + "/tp/v1/file");
        return m;
    }

    /** Writes appSettings() into prefs, e.g. context.getSharedPreferences("app_settings", 0). */
    public void applyTo(SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        appSettings().forEach((k, v) -> {
            if (v instanceof Integer i)
                e.putInt(k, i);
            else
                e.putString(k, (String) v);
        });
        e.commit();
    }

    // Set-up and inspection for tests.

    /** Adds an account as adduser does and returns its authentication token. */
    public synchronized String addUser(String email, String password, String firstname, String lastname) {
        if (users.containsKey(key(email)))
            throw new IllegalStateException("account exists: " + email);
        User u = new User(email, password, firstname, lastname);
        users.put(key(email), u);
        return u.token;
    }

    public synchronized void setActive(String email, boolean active) {
        users.get(key(email)).active = active;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** The user named by an account string ("biorower:a@b.c" or "a@b.c"), or null. */
    public synchronized User user(String account) {
        return users.get(key(account.replaceFirst("^[a-z_]+:", "")));
    }

    /** Copies of the account's stored sessions in upload order, each with its server "ID". */
    public synchronized List<JSONObject> sessionsOf(String account) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : user(account) == null ? List.<JSONObject>of() : user(account).sessions)
            out.add(new JSONObject(s.toString()));
        return out;
    }

    public synchronized void putFirmware(int deviceTypeId, int version, String versionText, byte[] data) {
        firmware.put(deviceTypeId, new Firmware(version, versionText, data));
    }

    public synchronized Firmware firmware(int deviceTypeId) {
        return firmware.get(deviceTypeId);
    }

    /** E-mail addresses a password reset was accepted for, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(resets);
    }

    public synchronized List<Http.Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Http.Request lastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    public synchronized List<ThirdParty.Upload> uploadsToStrava() {
        return thirdParty.uploads("strava");
    }

    public synchronized List<ThirdParty.Upload> uploadsToTrainingPeaks() {
        return thirdParty.uploads("tp");
    }

    /**
     * Plays the Strava or TrainingPeaks authorize page that a connect screen's web view loaded: the
     * user allows (with a code the token endpoint exchanges once) or denies, and the page sends the
     * browser on to the app's redirect_uri with the page's state.
     */
    public void answerAuthorizePage(Activity connectScreen, boolean allow) {
        WebView web = (WebView) ((ViewGroup) connectScreen.findViewById(R.id.lyWebView)).getChildAt(0);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String state = page.getQueryParameter("state"), answer;
        synchronized (this) {
            answer = allow ? "code=" + thirdParty.issueCode(page.getHost().contains("strava") ? "strava" : "tp") : "error=access_denied";
        }
        // Only onPageStarted is called with the redirect URL here, and nothing is loaded; a real
        // WebView would first pass such a page-initiated navigation to the client's
        // shouldOverrideUrlLoading and would then load the page.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getQueryParameter("redirect_uri") + "/?" + (state == null ? "" : "state=" + state + "&") + answer, null);
    }

    // The server.

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static Http.Reply ok() {
        return Http.Reply.json(200, new JSONObject());
    }

    private synchronized Http.Reply handle(Http.Request r) throws IOException, JSONException {
        requests.add(r);
        String path = r.path();
        if (path.startsWith("/strava/") || path.startsWith("/tp/"))
            return thirdParty.handle(r);
        String base = basePath.isEmpty() ? "" : "/" + basePath;
        if (!path.startsWith(base))
            return Http.Reply.error(404, "not found");
        String rest = path.substring(base.length());
        if (rest.isEmpty() || rest.equals("/"))
            return Http.Reply.html("<html><head><title>BioRower</title></head><body><h1>BioRower</h1>"
                    + "<p>Your rowing sessions, history and statistics.</p></body></html>");
        if (!rest.startsWith("/api/v1/"))
            return Http.Reply.error(404, "not found");
        String name = rest.substring(8);
        if (name.equals("dic_get_countries")) {
            JSONArray items = new JSONArray();
            for (Object[] c : COUNTRIES)
                items.put(new JSONObject().put("id", c[0]).put("label", c[1]));
            return Http.Reply.json(200, new JSONObject().put("items", items));
        }
        if (!API_KEY.equals(r.header("X-Api-Key")))
            return Http.Reply.error(401, "missing or wrong X-Api-Key");
        try {
            if (name.equals("user_pic_set"))
                return pictureSet(r);
            JSONObject in = new JSONObject(r.text());
            User u = user(in.optString("account"));
            if (u == null && !OPEN.contains(name))
                return Http.Reply.error(403, "unknown account");
            return switch (name) {
                case "adduser" -> addUser(in);
                case "users" -> signIn(in);
                case "auths" -> auth(in);
                case "reset" -> reset(in);
                case "firmware_get_version", "firmware_get" -> firmwareGet(in, name.equals("firmware_get"));
                case "firmware_update" -> firmwareUpdate(in);
                case "tokens_3rdp_get" -> Http.Reply.json(200, new JSONObject().put("tokenStrava", u.tokenStrava)
                        .put("tokenTP", u.tokenTP).put("tokenTPRefresh", u.tokenTPRefresh));
                case "tokens_strava_set" -> {
                    u.tokenStrava = in.getString("tokenStrava");
                    yield ok();
                }
                case "tokens_tp_set" -> {
                    u.tokenTP = in.getString("tokenAccess");
                    u.tokenTPRefresh = in.getString("tokenRefresh");
                    yield ok();
                }
                case "user_details_get" -> Http.Reply.json(200, new JSONObject().put("firstname", u.firstname)
                        .put("lastname", u.lastname).put("about", u.about).put("city", u.city).put("website", u.website)
                        .put("dateOfBirth", u.dateOfBirth).put("gender", u.gender).put("country", u.country));
                case "user_details_set" -> detailsSet(u, in);
                case "user_pic_get" -> u.picture == null ? new Http.Reply(204, null, null, Map.of())
                        : new Http.Reply(200, u.pictureExt.equals("png") ? "image/png" : "image/jpeg", u.picture,
                                Map.of("Content-Location", "user_pic." + u.pictureExt));
                case "sessions_upload" -> upload(u, in);
                case "sessions_recent_list" -> recent(u, in);
                case "sessions_get" -> {
                    JSONArray out = new JSONArray(), ids = in.getJSONArray("sessionIds");
                    for (int i = 0; i < ids.length(); i++) {
                        JSONObject s = session(u, ids.getLong(i));
                        if (s == null)
                            yield Http.Reply.error(404, "no session " + ids.getLong(i));
                        out.put(s);
                    }
                    yield Http.Reply.json(200, new JSONObject().put("sessions", out));
                }
                case "sessions_ids_utc" -> {
                    JSONArray out = new JSONArray();
                    for (JSONObject s : newestFirst(u).stream().limit(in.optInt("maxCount", Integer.MAX_VALUE)).toList())
                        out.put(new JSONObject().put("sessionID", s.getLong("ID")).put("UTC", s.optLong("UTC")));
                    yield Http.Reply.json(200, new JSONObject().put("sessionIdsUTCs", out));
                }
                case "sessions_history" -> Http.Reply.json(200, new JSONObject().put("historydata", History.series(u.sessions,
                        in.optString("groupType"), in.optString("rangeType", "all"), in.optString("dateStart"))));
                case "sessions_total_statistics" -> Http.Reply.json(200,
                        new JSONObject().put("totaldata", new JSONArray().put(History.totals(u.sessions))));
                case "delete_session" -> u.sessions.remove(session(u, in.getLong("id"))) ? ok()
                        : Http.Reply.error(404, "no such session");
                case "sessions_set_3rdp_ul_strava", "sessions_set_3rdp_ul_tp" -> {
                    JSONObject s = session(u, in.getLong("ID"));
                    if (s == null)
                        yield Http.Reply.error(404, "no such session");
                    s.put(name.endsWith("strava") ? "uploaded_strava" : "uploaded_tp", in.getBoolean("uploaded"));
                    yield ok();
                }
                default -> Http.Reply.error(404, "no such endpoint");
            };
        } catch (JSONException | DateTimeParseException | IllegalArgumentException e) {
            return Http.Reply.error(400, String.valueOf(e.getMessage()));
        }
    }

    private Http.Reply addUser(JSONObject in) throws JSONException {
        String email = in.optString("emailAddress").trim(), password = in.optString("password");
        if (email.isEmpty() || password.isEmpty())
            return Http.Reply.error(400, "emailAddress and password are required");
        if (users.containsKey(key(email)))
            return Http.Reply.error(409, "account exists");
        User u = new User(email, password, in.optString("firstname"), in.optString("lastname"));
        users.put(key(email), u);
        return Http.Reply.json(201, new JSONObject().put("authenticationToken", u.token));
    }

    private Http.Reply signIn(JSONObject in) throws JSONException {
        User u = users.get(key(in.optString("emailAddress")));
        if (u == null || !u.password.equals(in.optString("password")))
            return Http.Reply.error(403, "incorrect e-mail or password");
        if (!u.active)
            return Http.Reply.error(409, "account not active");
        return Http.Reply.json(200, new JSONObject().put("authenticationToken", u.token));
    }

    private Http.Reply auth(JSONObject in) throws JSONException {
        String token = in.optString("authenticationToken");
        for (User u : users.values())
            if (u.active && u.token.equals(token))
                return Http.Reply.json(200, new JSONObject().put("authenticationToken", token).put("account", u.email));
        return Http.Reply.error(403, "unknown token");
    }

    private Http.Reply reset(JSONObject in) {
        User u = users.get(key(in.optString("emailAddress")));
        if (u == null)
            return Http.Reply.error(403, "unknown e-mail address");
        resets.add(u.email);
        return ok();
    }

    private Http.Reply detailsSet(User u, JSONObject in) {
        String birth = in.optString("dateOfBirth", u.dateOfBirth);
        if (!birth.isEmpty())
            LocalDate.parse(birth);
        long country = in.optLong("country", u.country);
        if (Arrays.stream(COUNTRIES).noneMatch(c -> ((Integer) c[0]) == country))
            return Http.Reply.error(400, "unknown country " + country);
        u.firstname = in.optString("firstname", u.firstname);
        u.lastname = in.optString("lastname", u.lastname);
        u.about = in.optString("about", u.about);
        u.city = in.optString("city", u.city);
        u.website = in.optString("website", u.website);
        u.dateOfBirth = birth;
        u.gender = in.optLong("gender", u.gender);
        u.country = country;
        return ok();
    }

    /** Multipart fields: account, then filename plus a "file" part, or remove=true. */
    private Http.Reply pictureSet(Http.Request r) {
        Map<String, Http.Part> parts = new HashMap<>();
        for (Http.Part p : Http.multipart(r.header("Content-Type"), r.body()))
            parts.put(p.name(), p);
        User u = parts.containsKey("account") ? user(parts.get("account").text()) : null;
        if (u == null)
            return Http.Reply.error(403, "unknown account");
        Http.Part file = parts.get("file");
        if (parts.containsKey("remove") && parts.get("remove").text().equals("true")) {
            u.picture = null;
            u.pictureExt = null;
        } else if (file != null && file.data().length > 0) {
            String name = parts.containsKey("filename") ? parts.get("filename").text() : String.valueOf(file.filename());
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            if (ext.isEmpty())
                return Http.Reply.error(400, "file name has no extension");
            u.picture = file.data();
            u.pictureExt = ext;
        } else {
            return Http.Reply.error(400, "no file and no remove=true");
        }
        return ok();
    }

    private Http.Reply upload(User u, JSONObject in) throws JSONException {
        JSONArray list = in.getJSONArray("sessions");
        List<JSONObject> sessions = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            sessions.add(list.getJSONObject(i));
        JSONArray ids = new JSONArray();
        for (JSONObject s : sessions) {
            s.put("ID", nextSessionId);
            ids.put(nextSessionId++);
            u.sessions.add(s);
        }
        return Http.Reply.json(200, new JSONObject().put("sessionIds", ids));
    }

    private Http.Reply recent(User u, JSONObject in) throws JSONException {
        JSONArray out = new JSONArray();
        int offset = Math.max(0, in.optInt("offset")), size = Math.max(0, in.optInt("pageSize", 10));
        for (JSONObject s : newestFirst(u).stream().skip(offset).limit(size).toList()) {
            JSONObject sum = s.optJSONObject("summary") != null ? s.optJSONObject("summary") : new JSONObject();
            out.put(new JSONObject().put("ID", s.getLong("ID")).put("name", s.optString("name"))
                    .put("description", s.optString("description")).put("date", s.optString("date"))
                    .put("UTC", s.optLong("UTC")).put("time", sum.optDouble("time", 0)).put("dist", sum.optDouble("dist", 0))
                    .put("pwr_avg", sum.optDouble("pwr_avg", 0)).put("hr_avg", sum.optDouble("hr_avg", 0))
                    .put("ul_strava", s.optBoolean("uploaded_strava") ? 1 : 0).put("ul_tp", s.optBoolean("uploaded_tp") ? 1 : 0));
        }
        return Http.Reply.json(200, new JSONObject().put("sessionsRecentList", out));
    }

    private static List<JSONObject> newestFirst(User u) {
        List<JSONObject> list = new ArrayList<>(u.sessions);
        list.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("UTC")).thenComparingLong(s -> s.optLong("ID")).reversed());
        return list;
    }

    private static JSONObject session(User u, long id) {
        for (JSONObject s : u.sessions)
            if (s.optLong("ID") == id)
                return s;
        return null;
    }

    private Http.Reply firmwareGet(JSONObject in, boolean withData) throws JSONException {
        Firmware f = firmware.get(in.getInt("deviceTypeID"));
        if (f == null)
            return Http.Reply.error(404, "no firmware for this device type");
        JSONObject out = new JSONObject().put("version", f.version()).put("versionText", f.versionText());
        if (withData)
            out.put("data", Base64.getEncoder().encodeToString(f.data()));
        return Http.Reply.json(200, out);
    }

    private Http.Reply firmwareUpdate(JSONObject in) throws JSONException {
        byte[] data = Base64.getMimeDecoder().decode(in.getString("data"));
        if (data.length == 0)
            return Http.Reply.error(400, "no data");
        firmware.put(in.getInt("deviceTypeID"), new Firmware(in.getInt("version"), in.optString("versionText"), data));
        return ok();
    }
}
