// Stand-in for the app's API, SoundCloud and Shoutcast servers, which can't be reached here: one local HTTP server (JDK HttpServer + Gson) on 127.0.0.1 that keeps in memory what it is sent and answers from that and a small catalogue it ships; roots /api/, /soundcloud/, /shoutcast/, station streams /radio/{id}.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

    // id|artist|title|genre|seconds|playback count
    private static final String[] TRACKS = {
            "1001|The Pale Lanterns|Northern Lights|Pop|212|48210", "1002|Mira Sol|Paper Boats|Pop|198|35120",
            "1003|Golden Hour Club|Summer Static|Pop|225|27400", "1004|Rustbelt Kings|Iron Valley|Rock|254|41800",
            "1005|The Driftwood|Broken Compass|Rock|241|18650", "1006|Rustbelt Kings|Thunder Road Diner|Rock|233|22300",
            "1007|Ellis Grant Trio|Blue Cellar|Jazz|312|9400", "1008|Ellis Grant Trio|Midnight Brass|Jazz|287|7300",
            "1009|Nora Vance|Velvet Steps|Jazz|265|12800", "1010|Neon Harbor|Pulse Engine|Dance|203|51900",
            "1011|Kid Voltage|Floor Lights|Dance|219|30100", "1012|Sunny Fields|Happy Morning|Pop|181|26700",
            "1013|Calm Waters|Slow Tide|Electronic|344|15200", "1014|Kid Voltage|Party Starter|Dance|196|44400",
            "1015|Mira Sol|Glass Garden|Pop|207|16900", "1016|Street Singer|Paper Boats (acoustic cover)|Pop|205|850",
            "1017|Mira Sol|Paper Boats|Pop|198|1240"};
    // type|category name|playlist name=track ids|...
    private static final String[] CATEGORIES = {
            "trendings|Global Charts|Top Hits This Week=1001,1004,1010,1007|Fresh Finds=1002,1011,1009|Weekly Top 10=1010,1014,1011,1001,1012,1004,1006,1002,1005,1009",
            "trendings|Top playlists|Editors' Picks=1003,1005,1008|Rising Now=1012,1006,1013",
            "moods|Happy|Good Vibes=1012,1002,1003|Sunshine Pop=1001,1012,1016",
            "moods|Chillout|Lazy Sunday=1013,1007,1009|Night Drive=1013,1008,1005",
            "moods|Party|Party Mix=1014,1010,1011|Weekend Warm-up=1011,1014,1003",
            "genres|Pop|Pop Essentials=1001,1002,1003|Pop Rising=1012,1015,1016",
            "genres|Rock|Rock Classics=1004,1005,1006|Road Rock=1006,1004",
            "genres|Jazz|Late Night Jazz=1007,1008,1009|Jazz Cafe=1009,1007",
            "genres|Dance|Dance Floor=1010,1011,1014|Club Warm-up=1014,1010"};
    // radio genre|shoutcast genre id|sub-genre=id=station names|...
    private static final String[] RADIO = {
            "Pop|1|Top 40=11=Top 40 Radio One,Hit Parade FM|Dance Pop=12=Dance Pop Express,Club Pop Live",
            "Rock|2|Classic Rock=21=Classic Rock Highway,Vinyl Rock Seventies|Indie Rock=22=Indie Garage Radio,Alt Indie Waves",
            "Jazz|3|Smooth Jazz=31=Smooth Jazz Lounge,Sax and Soul|Bebop=32=Bebop Basement,Hard Bop Hour"};
    private static final List<String> KEYS = Arrays.asList("local-sc-key-1", "local-sc-key-2");
    private static final List<String> SPARE_KEYS = Arrays.asList("local-sc-key-3", "local-sc-key-4");
    private static final List<String> BLOCKED = Arrays.asList("bootleg", "leaked");
    private static final String SHOUTCAST_KEY = "local-shoutcast-key";
    private static final String LATEST_VERSION = "1.1";
    private static final String INVALID_EMAIL = "Your email address is invalid\", \"Please enter a valid address";
    private static final int METAINT = 8192;

    static class Track { long id; String artist, title, genre; int secs; long plays; }
    static class Cat { String uid, type, name; final List<Pl> pls = new ArrayList<>(); }
    static class Pl { String uid, name; long likes0, views0; final List<Track> songs = new ArrayList<>(); }
    static class Genre { String uid, name; long scId; boolean top; final List<Genre> subs = new ArrayList<>(); final List<Station> stations = new ArrayList<>(); }
    static class Station { long id; String uid, name, genre, topGenre; int br, listeners0, open; long likes0, views0; boolean listed; final List<String> titles = new ArrayList<>(); }
    static class User { String email, password; final Map<String, UPl> playlists = new LinkedHashMap<>(); final Map<String, Boolean> likes = new LinkedHashMap<>(); final Map<Long, JsonObject> stationLikes = new LinkedHashMap<>(); }
    static class UPl { String uid, name, lm; int position; final Map<String, USong> songs = new LinkedHashMap<>(); }
    static class USong { String uid, lm; int position; JsonObject song; }

    private static volatile StubServer current;
    // What only the operator or SoundCloud decides, from system properties read at start (comma-joined, off by default):
    // -Dremoved=track ids SoundCloud no longer serves, -Drevoked=keys it refuses, -Dblocked=app versions the settings block.
    private final List<String> removed = setting("removed"), revoked = setting("revoked"), blockedVersions = setting("blocked");
    private final String started;
    private long lastStamp;
    private int spareKey;
    private final Random random = new Random();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<String, Cat> cats = new LinkedHashMap<>();
    private final Map<String, Pl> pls = new LinkedHashMap<>();
    private final List<Genre> genres = new ArrayList<>();
    private final Map<String, Genre> genreByUid = new HashMap<>();
    private final Map<Long, Station> stations = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, Long> views = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    /** Starts the server on 127.0.0.1:port and returns it (stop it with stop(0)). */
    public static HttpServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        current = new StubServer();
        server.createContext("/", current);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort() + "/ (api/, soundcloud/, shoutcast/, radio/)");
        return server;
    }

    StubServer() {
        started = format(System.currentTimeMillis() / 1000);
        lastStamp = System.currentTimeMillis() / 1000;
        for (String line : TRACKS) {
            String[] f = line.split("\\|");
            Track t = new Track();
            t.id = Long.parseLong(f[0]); t.artist = f[1]; t.title = f[2]; t.genre = f[3]; t.secs = Integer.parseInt(f[4]); t.plays = Long.parseLong(f[5]);
            tracks.put(t.id, t);
        }
        for (String line : CATEGORIES) {
            String[] f = line.split("\\|");
            Cat c = new Cat();
            c.type = f[0]; c.name = f[1]; c.uid = uid("category", c.name);
            for (int i = 2; i < f.length; i++) {
                String[] p = f[i].split("=");
                Pl pl = new Pl();
                pl.name = p[0]; pl.uid = uid("playlist", pl.name); pl.likes0 = seed(pl.uid, 200); pl.views0 = 100 + seed(pl.name, 5000);
                for (String id : p[1].split(",")) pl.songs.add(tracks.get(Long.parseLong(id)));
                c.pls.add(pl);
                pls.put(pl.uid, pl);
            }
            cats.put(c.uid, c);
        }
        genres.add(genre("Trending", -1, true));
        for (String line : RADIO) {
            String[] f = line.split("\\|");
            Genre top = genre(f[0], Long.parseLong(f[1]), true);
            genres.add(top);
            for (int i = 2; i < f.length; i++) {
                String[] s = f[i].split("=");
                Genre sub = genre(s[0], Long.parseLong(s[1]), false);
                top.subs.add(sub);
                String[] names = s[2].split(",");
                for (int k = 0; k < names.length; k++) {
                    Station st = new Station();
                    st.id = 500000 + sub.scId * 10 + k + 1; st.name = names[k]; st.uid = uid("station", st.name); st.genre = sub.name; st.topGenre = top.name;
                    st.br = k == 0 ? 128 : 64; st.listeners0 = 20 + (int) seed(st.name, 400); st.likes0 = seed(st.uid, 60); st.views0 = 50 + seed(st.name, 2000);
                    // The second station of each sub-genre lists its stream; the first is found through the PLS file.
                    st.listed = k == 1;
                    for (Track t : tracks.values()) if (t.genre.equals(top.name)) st.titles.add(t.artist + " - " + t.title);
                    sub.stations.add(st);
                    stations.put(st.id, st);
                }
            }
        }
    }

    private Genre genre(String name, long scId, boolean top) {
        Genre g = new Genre();
        g.name = name; g.scId = scId; g.top = top; g.uid = uid("radio-genre", name);
        genreByUid.put(g.uid, g);
        return g;
    }

    // ---------------------------------------------------------------- request plumbing

    static class Req {
        HttpExchange ex; String method, body, base; List<String> seg = new ArrayList<>(); Map<String, String> q = new HashMap<>();

        int send(int code, JsonElement json) throws IOException {
            return bytes(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        int bytes(int code, String type, byte[] data) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0) ex.getResponseBody().write(data);
            return code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) r.seg.add(s);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
            try {
                code = route(r);
            } catch (RuntimeException e) {
                // A body that isn't the JSON the endpoint reads.
                e.printStackTrace();
                code = r.send(400, obj("Message", "The request is invalid."));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    private int route(Req r) throws IOException {
        String root = at(r.seg, 0);
        List<String> s = r.seg.subList(Math.min(1, r.seg.size()), r.seg.size());
        if (r.method.equals("GET") && s.indexOf("images") >= 0 && s.size() > s.indexOf("images") + 1) return r.bytes(200, "image/png", png(at(s, s.size() - 1)));
        switch (root) {
            case "api": synchronized (this) { return api(r, s); }
            case "soundcloud": return soundCloud(r, s);
            case "shoutcast": synchronized (this) { return shoutcast(r, s); }
            case "radio": return radio(r, s);
            default: return notFound(r);
        }
    }

    private static int notFound(Req r) throws IOException {
        return r.send(404, obj("Message", "No HTTP resource was found that matches the request URI."));
    }

    // ---------------------------------------------------------------- app API

    private int api(Req r, List<String> s) throws IOException {
        String a = at(s, 0), b = at(s, 1), c = at(s, 2), d = at(s, 3), m = r.method;
        if (a.equals("token") && m.equals("POST")) return token(r);
        if (a.equals("auth") && m.equals("POST")) {
            if (b.equalsIgnoreCase("register")) return register(r);
            if (b.equalsIgnoreCase("resetPassword")) return resetPassword(r);
            if (b.equalsIgnoreCase("resavePassword")) return resavePassword(r);
        }
        if (a.equals("platforms") && m.equals("GET")) return platforms(r);
        if (a.equals("soundcloud") && m.equals("GET")) {
            if (b.equalsIgnoreCase("allkeys")) {
                JsonArray keys = new JsonArray();
                for (int i = 0; i < KEYS.size(); i++) keys.add(obj("SoundCloudKey", KEYS.get(i), "Index", i));
                return r.send(200, keys);
            }
            if (b.equals("additional")) return r.send(200, obj("SoundCloudKey", SPARE_KEYS.get(spareKey++ % SPARE_KEYS.size())));
        }
        if (a.equals("v2")) {
            if (b.equals("blocked") && m.equals("GET")) {
                JsonArray terms = new JsonArray();
                for (String t : BLOCKED) terms.add(t);
                return r.send(200, terms);
            }
            if (b.equals("shoutcast") && m.equals("GET")) return radioDirectory(r, c, d);
            if (b.equals("me") && c.equals("likes")) return likes(r, d, at(s, 4));
            if (b.equals("me") && c.equals("views") && m.equals("POST")) return views(r);
            if (Arrays.asList("trendings", "moods", "genres", "search").contains(b) && m.equals("GET")) return catalogue(r, b, c, d);
        }
        if (a.equals("me") && b.equals("search") && m.equals("GET")) return search(r, c);
        if (a.equals("me") && (b.equals("playlists") || b.equals("playlistsongs"))) {
            User u = user(r);
            if (u == null) return r.send(401, obj("Message", "Authorization has been denied for this request."));
            return b.equals("playlists") ? playlists(r, u, c) : playlistSongs(r, u, c);
        }
        return notFound(r);
    }

    private int token(Req r) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : r.body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), formValue(kv.substring(i + 1)));
        }
        String grant = String.valueOf(f.get("grant_type"));
        if (grant.equals("refresh_token")) {
            User u = refreshTokens.get(f.get("refresh_token"));
            if (u == null) return r.send(400, obj("error", "invalid_grant", "error_description", "The refresh token is invalid or has expired."));
            return r.send(200, tokens(r, u, f.get("refresh_token")));
        }
        if (grant.equals("password")) {
            User u;
            if (f.containsKey("type")) {
                // A token sign-in is accepted only for a token this server issued.
                String t = String.valueOf(f.get("token"));
                u = refreshTokens.containsKey(t) ? refreshTokens.get(t) : accessUser(t);
            } else {
                User x = users.get(lower(f.get("username")));
                u = x != null && x.password.equals(f.get("password")) ? x : null;
            }
            if (u == null) return r.send(400, obj("error", "invalid_grant", "error_description", "Oops. Wrong username or password."));
            String refresh = newToken();
            refreshTokens.put(refresh, u);
            return r.send(200, tokens(r, u, refresh));
        }
        return r.send(400, obj("error", "unsupported_grant_type", "error_description", "The grant type is not supported."));
    }

    private JsonObject tokens(Req r, User u, String refresh) {
        String access = newToken();
        accessTokens.put(access, new Object[]{u, System.currentTimeMillis() + 3600 * 1000L});
        String name = u.email.substring(0, u.email.indexOf('@'));
        return obj("access_token", access, "token_type", "bearer", "expires_in", 3599, "refresh_token", refresh,
                "email", u.email, "userName", name, "avatar", r.base + "/api/images/avatar_" + slug(name) + ".png");
    }

    private User accessUser(String token) {
        Object[] t = accessTokens.get(token);
        return t != null && (Long) t[1] > System.currentTimeMillis() ? (User) t[0] : null;
    }

    private User user(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? accessUser(h.substring(7).trim()) : null;
    }

    private int register(Req r) throws IOException {
        JsonObject b = JsonParser.parseString(r.body).getAsJsonObject();
        String email = str(b, "Email").trim(), password = str(b, "Password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return r.send(400, obj("Message", INVALID_EMAIL));
        if (users.containsKey(lower(email))) return r.send(400, obj("Message", "You've already registered that email."));
        if (password.isEmpty() || !password.equals(str(b, "ConfirmPassword"))) return r.send(400, obj("Message", "The password and confirmation password do not match."));
        User u = new User();
        u.email = email; u.password = password;
        users.put(lower(email), u);
        return r.send(200, new JsonObject());
    }

    private int resetPassword(Req r) throws IOException {
        String email = lower(r.q.get("email"));
        if (!users.containsKey(email)) return r.send(400, obj("Message", "We didn't find that account. Try again."));
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        resetCodes.put(email, code);
        System.out.println("Password reset code for " + email + ": " + code);
        return r.send(200, new JsonObject());
    }

    /** The code the last started server holds for a password reset of this e-mail (it would be mailed), or null. */
    public static String resetCode(String email) {
        StubServer s = current;
        synchronized (s) { return s.resetCodes.get(lower(email)); }
    }

    private int resavePassword(Req r) throws IOException {
        JsonObject b = JsonParser.parseString(r.body).getAsJsonObject();
        String email = lower(str(b, "Email")), password = str(b, "Password");
        User u = users.get(email);
        if (u == null) return r.send(400, obj("Message", "We didn't find that account. Try again."));
        if (!str(b, "Hash").equals(resetCodes.get(email))) return r.send(400, obj("Message", "Oops. That code was wrong. Try again."));
        if (password.isEmpty() || !password.equals(str(b, "ConfirmPassword"))) return r.send(400, obj("Message", "The password and confirmation password do not match."));
        if (password.equals(u.password)) return r.send(400, obj("Message", "That's the old password. Please choose a new one."));
        u.password = password;
        resetCodes.remove(email);
        return r.send(200, new JsonObject());
    }

    private int platforms(Req r) throws IOException {
        String version = r.q.containsKey("version") ? r.q.get("version") : "";
        JsonObject o = obj("NativeAdvertiserId", "", "NativeSearchAdvertiserId", "", "ThisRingtoneButtonEnabled", false,
                "WatchThisVideoButtonEnabled", false, "FindThisLyricButtonEnabled", false, "CompanyAdButtonEnabled", false,
                "SongNotificationsEnabled", true, "AccountSyncTimeInSeconds", 900, "NotificationStartInMs", 24 * 3600 * 1000L,
                "NotificationReminderInMs", 72 * 3600 * 1000L, "RaterShowAfterAppLaunches", 5, "ShoutCastKey", SHOUTCAST_KEY,
                "SystemPlaylistsOrderBy", "NUMBER_OF_VIEWS", "RadioStationsOrderBy", "LISTENERS");
        // Notifications are computed for the asking version: an update offer unless it is the latest, a block for retired versions, and the ad.
        JsonArray n = new JsonArray();
        // The app reads Url as the package id of the store listing to open.
        String store = "com.belbefen.music.playrv2";
        if (!version.equals(LATEST_VERSION)) n.add(notification("Update", version, "New Version Out Now", "Major improvements. Most bugs have been fixed. Please update now!", "Update Now", store));
        if (blockedVersions.contains(version)) n.add(notification("Block", version, "PlaYo Critical Upgrade.", "PlaYo has been upgraded and re-released.To continue listening to free music, install new PlaYo now for Free.", "Upgrade", store));
        n.add(notification("Ad", version, "Ads Free PlaYo", "Enjoy PlaYo PRO without the ads.", "Click here", store));
        o.add("Notifications", n);
        return r.send(200, o);
    }

    private JsonObject notification(String type, String version, String title, String message, String button, String url) {
        return obj("NotificationType", type, "Title", title, "Message", message, "ActionButtonName", button, "Version", version,
                "Url", url, "Uid", uid("notification", type + version), "LastModification", started);
    }

    // ---------------------------------------------------------------- catalogue, search, likes, views

    private int catalogue(Req r, String type, String c, String d) throws IOException {
        if (c.isEmpty()) {
            JsonArray list = new JsonArray();
            for (Cat cat : cats.values()) if (cat.type.equals(type)) list.add(categoryJson(cat));
            return r.send(200, list);
        }
        if (c.equals("playlists") && !d.isEmpty()) {
            Pl pl = pls.get(d);
            if (pl == null) return notFound(r);
            JsonObject o = playlistJson(r, pl);
            JsonArray songs = new JsonArray();
            for (Track t : pl.songs) songs.add(songJson(r, t));
            o.add("Songs", songs);
            return r.send(200, o);
        }
        Cat cat = cats.get(c);
        if (cat == null) return notFound(r);
        JsonArray list = new JsonArray();
        for (Pl pl : cat.pls) list.add(playlistJson(r, pl));
        JsonObject o = obj("Uid", cat.uid, "Name", cat.name);
        o.add("Playlists", list);
        return r.send(200, o);
    }

    private int search(Req r, String what) throws IOException {
        String term = r.q.containsKey("term") ? r.q.get("term") : "";
        if (what.equals("songs")) {
            JsonArray songs = new JsonArray();
            for (Track t : tracks.values()) if (matches(term, t.artist, t.title, t.genre)) songs.add(songJson(r, t));
            JsonObject o = new JsonObject();
            o.add("Songs", songs);
            return r.send(200, o);
        }
        JsonArray list = new JsonArray();
        if (what.equals("stations")) {
            for (Station st : stations.values()) if (matches(term, st.name, st.genre, st.topGenre, nowPlaying(st))) list.add(stationJson(r, st));
            return r.send(200, list);
        }
        if (!what.isEmpty()) return notFound(r);
        for (Cat cat : cats.values()) for (Pl pl : cat.pls) {
            StringBuilder text = new StringBuilder(pl.name + " " + cat.name);
            for (Track t : pl.songs) text.append(' ').append(t.artist).append(' ').append(t.title);
            if (matches(term, text.toString()) && !contains(list, pl.uid)) {
                JsonObject p = playlistJson(r, pl);
                list.add(obj("Title", pl.name, "Uid", pl.uid, "TotalSongs", pl.songs.size(), "Likes", p.get("Likes"), "TotalDuration", p.get("TotalDuration"),
                        "Image", p.get("Image"), "Views", p.get("Views"), "CategoryUid", cat.uid));
            }
        }
        return r.send(200, list);
    }

    private int likes(Req r, String c, String d) throws IOException {
        User u = user(r);
        if (u == null) return r.send(401, obj("Message", "Authorization has been denied for this request."));
        boolean station = c.equals("stations");
        String sub = station ? d : c;
        switch (r.method) {
            case "GET": {
                // The liked list holds visible likes, "removed" the hidden ones.
                boolean hidden = sub.equals("removed");
                JsonArray list = new JsonArray();
                if (station) {
                    for (JsonObject st : u.stationLikes.values()) if (st.get("Hidden").getAsBoolean() == hidden) list.add(likedStationJson(r, st));
                } else {
                    for (Map.Entry<String, Boolean> e : u.likes.entrySet()) if (e.getValue() == hidden && pls.containsKey(e.getKey())) list.add(playlistJson(r, pls.get(e.getKey())));
                }
                return r.send(200, list);
            }
            case "POST":
            case "PUT": {
                boolean hide = r.method.equals("PUT");
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if (station) {
                        long id = o.get("ShoutcstId").getAsLong();
                        JsonObject copy = o.deepCopy();
                        copy.addProperty("Hidden", hide);
                        copy.addProperty("LastModification", u.stationLikes.containsKey(id) ? u.stationLikes.get(id).get("LastModification").getAsString() : stamp());
                        u.stationLikes.put(id, copy);
                        out.add(obj("UID", str(o, "Uid"), "ShoutcstId", id, "Likes", stationLikes(id)));
                    } else {
                        String uid = str(o, "Uid");
                        u.likes.put(uid, hide);
                        out.add(obj("Uid", uid, "Likes", playlistLikes(uid)));
                    }
                }
                return r.send(200, out);
            }
            case "DELETE":
                if (station) {
                    long id = parseLong(sub);
                    u.stationLikes.remove(id);
                    return r.send(200, obj("ShoutcstId", id, "Likes", stationLikes(id)));
                }
                u.likes.remove(sub);
                return r.send(200, obj("Uid", sub, "Likes", playlistLikes(sub)));
            default:
                return notFound(r);
        }
    }

    private int views(Req r) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String uid = str(o, "Uid");
            Long now = views.get(uid);
            views.put(uid, (now == null ? 0 : now) + o.get("Views").getAsLong());
            out.add(obj("Uid", uid, "Views", viewsOf(uid)));
        }
        return r.send(200, out);
    }

    private long viewsOf(String uid) {
        long base = 0;
        if (pls.containsKey(uid)) base = pls.get(uid).views0;
        for (Station st : stations.values()) if (st.uid.equals(uid)) base = st.views0;
        return base + (views.containsKey(uid) ? views.get(uid) : 0);
    }

    private long playlistLikes(String uid) {
        long n = pls.containsKey(uid) ? pls.get(uid).likes0 : 0;
        for (User u : users.values()) if (u.likes.containsKey(uid)) n++;
        return n;
    }

    private long stationLikes(long id) {
        long n = stations.containsKey(id) ? stations.get(id).likes0 : 0;
        for (User u : users.values()) if (u.stationLikes.containsKey(id)) n++;
        return n;
    }

    // ---------------------------------------------------------------- user playlists

    private int playlists(Req r, User u, String uid) throws IOException {
        switch (r.method) {
            case "GET": {
                if (!uid.isEmpty()) {
                    UPl p = u.playlists.get(uid);
                    return p == null ? notFound(r) : r.send(200, userPlaylistJson(p));
                }
                JsonArray list = new JsonArray();
                for (UPl p : sortedPlaylists(u)) list.add(obj("Uid", p.uid, "LastModification", p.lm, "Name", p.name, "Position", p.position));
                return r.send(200, list);
            }
            case "POST":
            case "PUT": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    String id = r.method.equals("POST") || str(o, "Uid").isEmpty() ? UUID.randomUUID().toString() : str(o, "Uid");
                    UPl p = u.playlists.get(id);
                    if (p == null) {
                        p = new UPl();
                        p.uid = id;
                        u.playlists.put(id, p);
                    }
                    p.name = str(o, "Name");
                    p.position = o.has("Position") ? o.get("Position").getAsInt() : u.playlists.size();
                    p.lm = stamp();
                    out.add(obj("Uid", p.uid, "LastModification", p.lm));
                }
                return r.send(200, out);
            }
            case "DELETE":
                u.playlists.remove(uid);
                return r.send(200, obj("Uid", uid));
            default:
                return notFound(r);
        }
    }

    private int playlistSongs(Req r, User u, String uid) throws IOException {
        switch (r.method) {
            case "POST": {
                UPl p = u.playlists.get(uid);
                if (p == null) return notFound(r);
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    USong s = new USong();
                    s.uid = UUID.randomUUID().toString();
                    s.position = o.has("Position") ? o.get("Position").getAsInt() : p.songs.size() + 1;
                    s.song = o.getAsJsonObject("Song").deepCopy();
                    s.lm = p.lm = stamp();
                    p.songs.put(s.uid, s);
                    out.add(obj("Uid", s.uid, "LastModification", s.lm));
                }
                return r.send(200, out);
            }
            case "PUT": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    UPl p = playlistOfSong(u, str(o, "Uid"));
                    if (p == null) {
                        out.add(obj("Uid", str(o, "Uid"), "Message", "We didn't find that song."));
                        continue;
                    }
                    USong s = p.songs.get(str(o, "Uid"));
                    if (o.has("Position")) s.position = o.get("Position").getAsInt();
                    if (o.has("Song")) s.song = o.getAsJsonObject("Song").deepCopy();
                    s.lm = p.lm = stamp();
                    out.add(obj("Uid", s.uid, "LastModification", s.lm));
                }
                return r.send(200, out);
            }
            case "DELETE": {
                UPl p = playlistOfSong(u, uid);
                if (p != null) {
                    p.songs.remove(uid);
                    p.lm = stamp();
                }
                return r.send(200, obj("Uid", uid));
            }
            default:
                return notFound(r);
        }
    }

    private static UPl playlistOfSong(User u, String songUid) {
        for (UPl p : u.playlists.values()) if (p.songs.containsKey(songUid)) return p;
        return null;
    }

    private static List<UPl> sortedPlaylists(User u) {
        List<UPl> list = new ArrayList<>(u.playlists.values());
        list.sort((x, y) -> Integer.compare(x.position, y.position));
        return list;
    }

    private static JsonObject userPlaylistJson(UPl p) {
        List<USong> songs = new ArrayList<>(p.songs.values());
        songs.sort((x, y) -> Integer.compare(x.position, y.position));
        JsonArray list = new JsonArray();
        for (USong s : songs) list.add(obj("Uid", s.uid, "LastModification", s.lm, "Position", s.position, "Song", s.song));
        JsonObject o = obj("Name", p.name, "LastModification", p.lm, "Position", p.position, "Uid", p.uid);
        o.add("PlaylistSongsList", list);
        return o;
    }

    // ---------------------------------------------------------------- radio directory (API side)

    private int radioDirectory(Req r, String what, String uid) throws IOException {
        if (what.equals("genres")) {
            JsonArray list = new JsonArray();
            for (Genre g : genres) list.add(genreJson(r, g));
            return r.send(200, list);
        }
        Genre g = genreByUid.get(uid);
        if (!what.equals("stations") || g == null) return notFound(r);
        JsonArray list = new JsonArray();
        for (Station st : stationsOf(g)) list.add(stationJson(r, st));
        JsonObject o = obj("Uid", g.uid, "Name", g.name);
        o.add("Stations", list);
        return r.send(200, o);
    }

    private List<Station> stationsOf(Genre g) {
        List<Station> list = new ArrayList<>();
        if (g.scId == -1) {
            // Trending: the six most viewed and liked stations.
            list.addAll(stations.values());
            list.sort((x, y) -> Long.compare(viewsOf(y.uid) + stationLikes(y.id), viewsOf(x.uid) + stationLikes(x.id)));
            return list.subList(0, Math.min(6, list.size()));
        }
        list.addAll(g.stations);
        for (Genre sub : g.subs) list.addAll(sub.stations);
        return list;
    }

    private JsonObject genreJson(Req r, Genre g) {
        long likes = 0, views = 0;
        List<Station> list = stationsOf(g);
        for (Station st : list) {
            likes += stationLikes(st.id);
            views += viewsOf(st.uid);
        }
        // Top genres carry a relative image, sub-genres an absolute one (as their adapters show them).
        String image = (g.top ? "" : r.base + "/api/") + "images/radio_" + slug(g.name) + ".png";
        JsonObject o = obj("Uid", g.uid, "Name", g.name, "Image", image, "Likes", likes, "Views", views, "TotalStations", list.size(),
                "ShoutcastGenreId", g.scId, "LastModification", started);
        if (g.top) {
            JsonArray subs = new JsonArray();
            for (Genre sub : g.subs) subs.add(genreJson(r, sub));
            o.add("SubGenres", subs);
            o.addProperty("TotalSubGenres", g.subs.size());
        }
        return o;
    }

    private JsonObject stationJson(Req r, Station st) {
        return obj("Name", st.name, "LastModification", started, "ShoutcstId", st.id, "UID", st.uid, "BitRate", st.br,
                "Listeners", st.listeners0 + st.open, "MediaType", "audio/wav", "Likes", stationLikes(st.id), "Views", viewsOf(st.uid),
                "Sources", st.listed ? r.base + "/radio/" + st.id : "", "Image", "images/station_" + st.id + ".png");
    }

    private JsonObject likedStationJson(Req r, JsonObject sent) {
        long id = sent.get("ShoutcstId").getAsLong();
        JsonObject o;
        if (stations.containsKey(id)) {
            o = stationJson(r, stations.get(id));
        } else {
            // A station this directory doesn't hold: what the app sent, dated when it was liked.
            String image = str(sent, "Image");
            o = obj("Name", str(sent, "Name"), "ShoutcstId", id, "BitRate", sent.has("BitRate") ? sent.get("BitRate").getAsInt() : 0,
                    "Listeners", sent.has("Listeners") ? sent.get("Listeners").getAsInt() : 0, "MediaType", str(sent, "MediaType"),
                    "Likes", stationLikes(id), "Views", viewsOf(str(sent, "Uid")), "Sources", str(sent, "Sources"),
                    "Image", image.contains("/api/") ? image.substring(image.indexOf("/api/") + 5) : "",
                    "LastModification", sent.get("LastModification").getAsString());
        }
        // The liked copy keeps the Uid the app sent.
        o.addProperty("UID", str(sent, "Uid"));
        return o;
    }

    private static String nowPlaying(Station st) {
        return st.titles.get((int) ((System.currentTimeMillis() / 60000 + st.id) % st.titles.size()));
    }

    // ---------------------------------------------------------------- catalogue JSON

    private JsonObject categoryJson(Cat c) {
        return obj("Name", c.name, "Uid", c.uid, "Total", c.pls.size(), "Image", "images/category_" + slug(c.name) + ".png", "LastModification", started);
    }

    private JsonObject playlistJson(Req r, Pl pl) {
        long duration = 0;
        for (Track t : pl.songs) duration += t.secs;
        return obj("Name", pl.name, "Uid", pl.uid, "Total", pl.songs.size(), "Likes", playlistLikes(pl.uid), "TotalDuration", duration,
                "LastModification", started, "Image", r.base + "/api/images/playlist_" + slug(pl.name) + ".png", "Views", viewsOf(pl.uid));
    }

    private JsonObject songJson(Req r, Track t) {
        return obj("Title", t.artist + " - " + t.title, "SongName", t.title, "ArtistName", t.artist, "ResourceUniqueId", t.id,
                "CoverUrl", r.base + "/soundcloud/images/artwork_" + t.id + "-large.jpg", "DurationInSeconds", t.secs,
                "UploaderUrl", r.base + "/soundcloud/users/" + slug(t.artist), "SongUrl", r.base + "/soundcloud/tracks/" + t.id, "LastModification", started);
    }

    // ---------------------------------------------------------------- SoundCloud

    private int soundCloud(Req r, List<String> s) throws IOException {
        Track t;
        synchronized (this) {
            String key = r.q.get("client_id");
            if (key == null || !(KEYS.contains(key) || SPARE_KEYS.contains(key)) || revoked.contains(key)) return r.send(401, obj("error", "401 - Unauthorized"));
            if (!at(s, 0).equals("tracks") || !r.method.equals("GET") || s.size() > 3) return notFound(r);
            if (s.size() == 1) return r.send(200, searchTracks(r));
            t = tracks.get(parseLong(at(s, 1)));
            if (t == null || removed.contains(String.valueOf(t.id)) || (s.size() == 3 && !s.get(2).equals("stream"))) return notFound(r);
            if (s.size() == 2) return r.send(200, trackJson(r, t));
            if (r.ex.getRequestHeaders().getFirst("Range") == null || r.ex.getRequestHeaders().getFirst("Range").startsWith("bytes=0-")) t.plays++;
        }
        // Each track streams a four-second tone whose pitch comes from its id (1004 % 12 = 8, so
        // 220 + 8 * 40 = 540 Hz), whatever its duration field says. SoundCloud, by contrast,
        // streams the track's own audio for its full length.
        return audio(r, wav(220 + (t.id % 12) * 40, 4));
    }

    private JsonArray searchTracks(Req r) {
        String q = r.q.get("q"), genres = r.q.get("genres");
        long from = parseLong(r.q.get("duration[from]")), to = r.q.containsKey("duration[to]") ? parseLong(r.q.get("duration[to]")) : Long.MAX_VALUE;
        long offset = Math.max(0, parseLong(r.q.get("offset"))), limit = r.q.containsKey("limit") ? parseLong(r.q.get("limit")) : 50;
        JsonArray list = new JsonArray();
        int n = 0;
        for (Track t : tracks.values()) {
            if (t.secs * 1000L < from || t.secs * 1000L > to || removed.contains(String.valueOf(t.id))) continue;
            if (q != null && !matches(q, t.artist, t.title, t.genre)) continue;
            if (genres != null && !Arrays.asList(lower(genres).split("\\s*,\\s*")).contains(lower(t.genre))) continue;
            if (n++ >= offset && list.size() < limit) list.add(trackJson(r, t));
        }
        return list;
    }

    private static JsonObject trackJson(Req r, Track t) {
        String user = r.base + "/soundcloud/users/" + slug(t.artist);
        return obj("id", t.id, "title", t.artist + " - " + t.title, "duration", t.secs * 1000L, "genre", t.genre,
                "stream_url", r.base + "/soundcloud/tracks/" + t.id + "/stream", "streamable", true,
                "user", obj("username", t.artist, "permalink_url", user), "permalink_url", r.base + "/soundcloud/tracks/" + t.id,
                "artwork_url", r.base + "/soundcloud/images/artwork_" + t.id + "-large.jpg", "playback_count", t.plays);
    }

    // ---------------------------------------------------------------- Shoutcast directory and station streams

    private int shoutcast(Req r, List<String> s) throws IOException {
        String path = String.join("/", s);
        if (path.equals("station/nowplaying") && r.method.equals("GET")) {
            if (!SHOUTCAST_KEY.equals(r.q.get("k"))) return r.send(401, obj("response", obj("statusCode", 401, "statusText", "Invalid key")));
            String term = r.q.containsKey("ct") ? r.q.get("ct") : "";
            long limit = r.q.containsKey("limit") ? parseLong(r.q.get("limit")) : 50;
            JsonArray list = new JsonArray();
            for (Station st : stations.values()) {
                if (list.size() < limit && matches(term, st.name, st.genre, st.topGenre, nowPlaying(st))) {
                    list.add(obj("id", st.id, "name", st.name, "br", st.br, "lc", st.listeners0 + st.open, "mt", "audio/wav",
                            "genre", st.genre, "logo", r.base + "/api/images/station_" + st.id + ".png", "ct", nowPlaying(st)));
                }
            }
            JsonObject stationList = obj("tunein", obj("base", "/sbin/tunein-station.pls"));
            stationList.add("station", list);
            return r.send(200, obj("response", obj("statusCode", 200, "statusText", "Ok", "data", obj("stationlist", stationList))));
        }
        if (path.equals("sbin/tunein-station.pls") && r.method.equals("GET")) {
            Station st = stations.get(parseLong(r.q.get("id")));
            if (st == null) return r.bytes(404, "text/plain", "Station not found".getBytes(StandardCharsets.UTF_8));
            String pls = "[playlist]\nnumberofentries=1\nFile1=" + r.base + "/radio/" + st.id + "\nTitle1=" + st.name + "\nLength1=-1\nVersion=2\n";
            return r.bytes(200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
        }
        if (path.equals("Player/GetStreamUrl") && r.method.equals("POST")) {
            String id = r.body.startsWith("station=") ? r.body.substring(8).trim() : "";
            Station st = stations.get(parseLong(id));
            if (st == null) return r.bytes(404, null, new byte[0]);
            return r.send(200, new JsonPrimitive(r.base + "/radio/" + st.id));
        }
        return notFound(r);
    }

    private int radio(Req r, List<String> s) throws IOException {
        Station st;
        String title;
        synchronized (this) {
            st = stations.get(parseLong(at(s, 0)));
            if (st == null || !r.method.equals("GET")) return notFound(r);
            title = nowPlaying(st);
            st.open++;
        }
        try {
            // The station sends six seconds of tone, and then the response ends, unlike a real
            // Shoutcast station stream, which keeps running for as long as the client listens. So
            // st.open counts a listener only while this one response is being written.
            byte[] data = wav(180 + (st.id % 7) * 50, 6);
            r.ex.getResponseHeaders().set("icy-name", st.name);
            r.ex.getResponseHeaders().set("icy-genre", st.genre);
            r.ex.getResponseHeaders().set("icy-br", String.valueOf(st.br));
            if ("1".equals(r.ex.getRequestHeaders().getFirst("Icy-MetaData"))) {
                r.ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
                data = withIcy(data, "StreamTitle='" + title.replace("'", "") + "';");
            }
            return r.bytes(200, "audio/wav", data);
        } finally {
            synchronized (this) { st.open--; }
        }
    }

    private static byte[] withIcy(byte[] audio, String meta) {
        byte[] m = meta.getBytes(StandardCharsets.UTF_8);
        int blocks = (m.length + 15) / 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < audio.length; i += METAINT) {
            int len = Math.min(METAINT, audio.length - i);
            out.write(audio, i, len);
            if (len == METAINT) {
                out.write(blocks);
                out.write(m, 0, m.length);
                for (int k = m.length; k < blocks * 16; k++) out.write(0);
            }
        }
        return out.toByteArray();
    }

    /** Sends audio, honouring a single "Range: bytes=a-b" request. */
    private static int audio(Req r, byte[] data) throws IOException {
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) return r.bytes(200, "audio/wav", data);
        String[] p = range.substring(6).split("-", 2);
        int start = p[0].trim().isEmpty() ? 0 : (int) parseLong(p[0].trim());
        int end = p.length < 2 || p[1].trim().isEmpty() ? data.length - 1 : Math.min(data.length - 1, (int) parseLong(p[1].trim()));
        if (start >= data.length || start > end) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            return r.bytes(416, null, new byte[0]);
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return r.bytes(206, "audio/wav", Arrays.copyOfRange(data, start, end + 1));
    }

    /** A short tone: 8 kHz mono 16-bit PCM WAV with soft edges. */
    private static byte[] wav(double freq, int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double edge = Math.min(1.0, Math.min(i, n - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * edge));
        }
        return b.array();
    }

    /** A 64x64 solid placeholder whose colour follows the image name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(seed(name, 360) / 360f, 0.45f, 0.55f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /** A LastModification for a change: never the same string twice, so every change is seen. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis() / 1000, lastStamp + 1);
        return format(lastStamp);
    }

    private static String format(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    /** Every word of the term occurs in the texts (case-insensitive); an empty term matches nothing. */
    private static boolean matches(String term, String... texts) {
        String all = lower(String.join(" ", texts));
        String[] words = lower(term).trim().split("\\s+");
        if (words[0].isEmpty()) return false;
        // A lone separator such as the "-" of "Artist - Title" is no word.
        for (String w : words) if (w.matches(".*[\\p{L}\\p{N}].*") && !all.contains(w)) return false;
        return true;
    }

    private static boolean contains(JsonArray list, String uid) {
        for (JsonElement e : list) if (e.getAsJsonObject().get("Uid").getAsString().equals(uid)) return true;
        return false;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v == null ? "" : v.toString());
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static List<String> setting(String name) {
        String value = System.getProperty(name, "").trim();
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static String at(List<String> list, int i) {
        return i < list.size() ? list.get(i) : "";
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A value of a url-encoded form body, decoded as a server does: %XX escapes, and '+' for a space. */
    private static String formValue(String s) {
        return decode(s);
    }

    private static String uid(String kind, String name) {
        return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String slug(String s) {
        return lower(s).replaceAll("[^a-z0-9]+", "_");
    }

    private static long seed(String s, int mod) {
        return (s.hashCode() & 0x7fffffff) % mod;
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
