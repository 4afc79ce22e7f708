/*
 * Stand-in for the TIDAL web API (v1) and its image and stream hosts, which cannot be had here.
 * It answers the endpoints the app's TidalService calls from a small catalogue file
 * (catalogue.json), checks logins against a user file (users.json), keeps sessions, favourites and
 * user playlists in memory, and serves a small audio file as every track's stream and generated
 * JPEGs as images. Point the app at it with the system properties akconnect.tidal.api
 * (baseUrl()) and akconnect.tidal.images (imageUrl()).
 */
package stubs.tidal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Routes every request through handle on one HttpServer context: /media/ and /images/ paths get
 * the tone file or a generated picture, and /v1/ paths go to api, which tries its method-and-path
 * cases in order under the server's lock, so playlists, favourites and the shared clock change one
 * request at a time. Handlers throw ApiException for the error body, and any other runtime failure
 * becomes a 400. Unlike the real service, sessions, favourites and user playlists are lost when
 * the process ends.
 */
public class TidalServer {

    /** Thrown by a handler to answer with the service's error body. */
    static class ApiException extends Exception {
        final int status;
        final int subStatus;

        ApiException(int status, int subStatus, String message) {
            super(message);
            this.status = status;
            this.subStatus = subStatus;
        }
    }

    /** A user from users.json with the state the service keeps for it. */
    static class User {
        String username;
        String password;
        int userId;
        String countryCode;
        String subscription = "FREE";
        /** type (ALBUM, ARTIST, PLAYLIST, TRACK) -> id -> time it was added */
        final Map<String, LinkedHashMap<String, Long>> favorites = new HashMap<>();
    }

    /** A playlist: editorial from the catalogue or made by a user. */
    static class Playlist {
        String uuid;
        String title;
        String description;
        String image;
        User owner;
        long created;
        long lastUpdated;
        int version = 1;
        final List<Integer> tracks = new ArrayList<>();

        String etag() {
            return "\"" + version + "\"";
        }
    }

    private final Gson gson = new Gson();
    private final Map<Integer, JsonObject> artists = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> albums = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, JsonArray> categories = new HashMap<>();
    private final JsonObject rising;
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Sessions last until logout or expireSessions; none ages out on its own, as the real
     * service's sessions do.
     */
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final byte[] audio;
    private final String audioExtension;
    private HttpServer server;
    private String base;
    /**
     * Every created, lastUpdated and favourite time comes from this counter, rising by one per
     * change from just above 1000, where the real service reports calendar dates.
     */
    private long clock = 1000;

    /** Reads catalogue.json, users.json and tone.wav from dir. */
    public TidalServer(File dir) throws IOException {
        JsonObject catalogue = read(new File(dir, "catalogue.json")).getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : catalogue.getAsJsonArray("albums")) {
            albums.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : catalogue.getAsJsonArray("tracks")) {
            tracks.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : catalogue.getAsJsonArray("playlists")) {
            JsonObject o = e.getAsJsonObject();
            Playlist p = new Playlist();
            p.uuid = o.get("uuid").getAsString();
            p.title = o.get("title").getAsString();
            p.description = o.get("description").getAsString();
            p.image = o.get("image").getAsString();
            p.created = p.lastUpdated = ++clock;
            for (JsonElement t : o.getAsJsonArray("tracks")) {
                p.tracks.add(t.getAsInt());
            }
            playlists.put(p.uuid, p);
        }
        for (String kind : new String[] {"featured", "moods", "genres"}) {
            categories.put(kind, catalogue.getAsJsonArray(kind));
        }
        rising = catalogue.getAsJsonObject("rising");
        for (JsonElement e : read(new File(dir, "users.json")).getAsJsonArray()) {
            User u = gson.fromJson(e, User.class);
            users.put(u.username, u);
        }
        File audioFile = new File(dir, "tone.wav");
        // Every track streams these same bytes as WAV, whatever its id or the quality asked, where
        // the real service streams each track's own audio in codecs such as AAC or FLAC.
        audio = Files.readAllBytes(audioFile.toPath());
        audioExtension = "wav";
    }

    private static JsonElement read(File file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public synchronized void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://" + host + ":" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The API base URL the app's akconnect.tidal.api property takes. */
    public String baseUrl() {
        return base + "/v1/";
    }

    /** The image base URL the app's akconnect.tidal.images property takes. */
    public String imageUrl() {
        return base + "/images/";
    }

    /** Sets a user's subscription type (FREE, PREMIUM or HIFI); users start at FREE. */
    public synchronized void setSubscription(String username, String type) {
        users.get(username).subscription = type;
    }

    /** Ends every session, as the service does when sessions expire. */
    public void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File dir = new File(args.length > 1 ? args[1] : "stubs/tidal-server");
        TidalServer s = new TidalServer(dir);
        s.start("127.0.0.1", port);
        System.out.println("TIDAL stand-in at " + s.baseUrl() + " (images " + s.imageUrl() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        HttpExchange exchange;

        String q(String name) {
            return query.get(name);
        }

        int intQ(String name, int def) {
            String v = query.get(name);
            return v == null ? def : Integer.parseInt(v);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private static Map<String, String> parseParams(String s) {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request r = new Request();
            r.exchange = exchange;
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getRawPath();
            r.query = parseParams(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    r.form = parseParams(body.toString("UTF-8"));
                }
            }
            if (r.path.startsWith("/media/")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                send(exchange, 200, audio);
            } else if (r.path.startsWith("/images/")) {
                // Any image path yields a single-colour JPEG, coloured by the path's hash, instead
                // of the artwork the real image host serves.
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                send(exchange, 200, image(r.path));
            } else if (r.path.startsWith("/v1/")) {
                Object result;
                synchronized (this) {
                    result = api(r, r.path.substring(4));
                }
                if (result == null) {
                    send(exchange, 200, new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                    send(exchange, 200, gson.toJson(result).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                throw new ApiException(404, 0, "Not found");
            }
        } catch (ApiException e) {
            error(exchange, e.status, e.subStatus, e.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 400, 1002, String.valueOf(e));
        }
    }

    private void error(HttpExchange exchange, int status, int subStatus, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("subStatus", subStatus);
        o.addProperty("userMessage", message);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, status, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JPEG of the size named by the path's last segment, e.g. .../320x320.jpg. */
    private static byte[] image(String path) throws IOException {
        Matcher m = Pattern.compile("/(\\d+)x(\\d+)\\.jpg$").matcher(path);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 1;
        int h = sized ? Integer.parseInt(m.group(2)) : 1;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API

    private User session(Request r) throws ApiException {
        String id = r.header("X-Tidal-SessionId");
        User u = id == null ? null : sessions.get(id);
        if (u == null) {
            throw new ApiException(401, 6001, "Session is not valid or has expired");
        }
        return u;
    }

    /** Catalogue reads need the app token, or a session when one is sent. */
    private void tokenOrSession(Request r) throws ApiException {
        if (r.header("X-Tidal-SessionId") != null) {
            session(r);
        } else if (r.header("X-Tidal-Token") == null || r.header("X-Tidal-Token").isEmpty()) {
            throw new ApiException(401, 5001, "Missing application token");
        }
    }

    private User owner(Request r, String userId) throws ApiException {
        User u = session(r);
        if (!String.valueOf(u.userId).equals(userId)) {
            throw new ApiException(403, 4005, "Not your user");
        }
        return u;
    }

    private static String required(Map<String, String> params, String name) throws ApiException {
        String v = params.get(name);
        if (v == null) {
            throw new ApiException(400, 1001, "Missing " + name);
        }
        return v;
    }

    private Object api(Request r, String path) throws ApiException {
        String m = r.method;
        String[] s = path.split("/");
        Matcher x;
        if (m.equals("POST") && path.equals("login/username")) {
            return login(r);
        } else if (m.equals("POST") && path.equals("logout")) {
            session(r);
            sessions.remove(r.header("X-Tidal-SessionId"));
            return null;
        } else if (m.equals("GET") && path.equals("search")) {
            tokenOrSession(r);
            return search(r);
        } else if (m.equals("GET") && (x = match("users/([^/]+)/(.+)", path)) != null) {
            User u = owner(r, x.group(1));
            String rest = x.group(2);
            if (rest.equals("subscription")) {
                return subscription(u);
            } else if (rest.equals("favorites/ids")) {
                JsonObject o = new JsonObject();
                // Only the types the user has favourites of are listed.
                for (String type : new String[] {"ALBUM", "ARTIST", "PLAYLIST", "TRACK", "VIDEO"}) {
                    // VIDEO is asked for but never has entries, because favourites can only be
                    // added for tracks, artists, albums and playlists, whereas the real service
                    // also keeps favourite videos.
                    if (!favorites(u, type).isEmpty()) {
                        o.add(type, gson.toJsonTree(new ArrayList<>(favorites(u, type).keySet())));
                    }
                }
                return o;
            } else if (rest.startsWith("favorites/")) {
                return favoriteList(r, u, rest.substring("favorites/".length()));
            } else if (rest.equals("playlists")) {
                List<Playlist> own = new ArrayList<>();
                for (Playlist p : playlists.values()) {
                    if (p.owner == u) {
                        own.add(p);
                    }
                }
                sort(r, own, p -> p.title, p -> p.created);
                List<JsonElement> items = new ArrayList<>();
                for (Playlist p : own) {
                    items.add(playlistJson(p));
                }
                return page(r, items);
            }
        } else if (m.equals("POST") && (x = match("users/([^/]+)/favorites/(tracks|artists|albums|playlists)", path)) != null) {
            User u = owner(r, x.group(1));
            String field = x.group(2).equals("playlists") ? "uuids" : x.group(2).substring(0, x.group(2).length() - 1) + "Ids";
            String type = favoriteType(x.group(2));
            for (String id : required(r.form, field).split(",")) {
                checkExists(type, id);
                favorites(u, type).putIfAbsent(id, ++clock);
            }
            return null;
        } else if (m.equals("DELETE") && (x = match("users/([^/]+)/favorites/(tracks|artists|albums|playlists)/([^/]+)", path)) != null) {
            User u = owner(r, x.group(1));
            for (String id : x.group(3).split(",|%2C")) {
                favorites(u, favoriteType(x.group(2))).remove(id);
            }
            return null;
        } else if (m.equals("POST") && (x = match("users/([^/]+)/playlists", path)) != null) {
            User u = owner(r, x.group(1));
            Playlist p = new Playlist();
            p.uuid = UUID.randomUUID().toString();
            p.title = required(r.form, "title");
            p.description = r.form.get("description");
            p.owner = u;
            p.created = p.lastUpdated = ++clock;
            playlists.put(p.uuid, p);
            return playlistJson(p);
        } else if ((x = match("playlists/([^/]+)(/items)?(/[^/]+)?", path)) != null) {
            return playlist(r, x.group(1), x.group(2) != null, x.group(3) == null ? null : x.group(3).substring(1));
        } else if (m.equals("GET") && (x = match("tracks/(\\d+)/(contributors|streamurl)", path)) != null) {
            JsonObject t = find(tracks, x.group(1));
            if (x.group(2).equals("contributors")) {
                tokenOrSession(r);
                List<JsonElement> items = new ArrayList<>();
                if (t.has("contributors")) {
                    t.getAsJsonArray("contributors").forEach(items::add);
                }
                return page(r, items);
            }
            return streamUrl(r, session(r), t);
        } else if (m.equals("GET") && (x = match("artists/(\\d+)/(bio|toptracks|similar|albums)", path)) != null) {
            tokenOrSession(r);
            return artist(r, find(artists, x.group(1)), x.group(2));
        } else if (m.equals("GET") && (x = match("albums/(\\d+)/tracks", path)) != null) {
            tokenOrSession(r);
            int id = find(albums, x.group(1)).get("id").getAsInt();
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject t : tracks.values()) {
                if (t.get("album").getAsInt() == id) {
                    items.add(trackJson(t));
                }
            }
            return page(r, items);
        } else if (m.equals("GET") && (x = match("rising/new/(albums|tracks)", path)) != null) {
            tokenOrSession(r);
            return page(r, refs(x.group(1), rising.getAsJsonArray(x.group(1))));
        } else if (m.equals("GET") && s.length == 1 && categories.containsKey(s[0])) {
            tokenOrSession(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : categories.get(s[0])) {
                JsonObject c = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("name", c.get("name"));
                o.add("path", c.get("path"));
                for (String kind : new String[] {"Albums", "Artists", "Playlists", "Tracks", "Videos"}) {
                    JsonArray a = c.getAsJsonArray(kind.toLowerCase(Locale.US));
                    o.addProperty("has" + kind, a != null && a.size() > 0);
                }
                o.add("image", c.get("image"));
                out.add(o);
            }
            return out;
        } else if (m.equals("GET") && s.length == 3 && categories.containsKey(s[0])) {
            tokenOrSession(r);
            for (JsonElement e : categories.get(s[0])) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("path").getAsString().equals(s[1]) && c.has(s[2])) {
                    return page(r, refs(s[2], c.getAsJsonArray(s[2])));
                }
            }
            throw new ApiException(404, 2001, "No such category");
        }
        throw new ApiException(404, 0, "Unknown endpoint " + m + " " + path);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Object login(Request r) throws ApiException {
        if (r.header("X-Tidal-Token") == null) {
            throw new ApiException(401, 5001, "Missing application token");
        }
        User u = users.get(required(r.form, "username"));
        if (u == null || !u.password.equals(required(r.form, "password"))) {
            throw new ApiException(401, 3001, "Invalid username or password");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, u);
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("sessionId", sessionId);
        o.addProperty("countryCode", u.countryCode);
        return o;
    }

    private static String highestQuality(User u) {
        return u.subscription.equals("HIFI") ? "LOSSLESS" : u.subscription.equals("PREMIUM") ? "HIGH" : "LOW";
    }

    private Object subscription(User u) {
        JsonObject sub = new JsonObject();
        sub.addProperty("type", u.subscription);
        // These fields are fixed for every user, so all accounts look active with the same grace
        // period and validity, where the real service reports each account's own.
        sub.addProperty("offlineGracePeriod", 30);
        JsonObject o = new JsonObject();
        o.addProperty("highestSoundQuality", highestQuality(u));
        o.add("subscription", sub);
        o.addProperty("validUntil", "2099-12-31T00:00:00.000+0000");
        o.addProperty("status", "ACTIVE");
        o.addProperty("premiumAccess", !u.subscription.equals("FREE"));
        o.addProperty("paymentType", "STAND_IN");
        o.addProperty("canGetTrial", u.subscription.equals("FREE"));
        return o;
    }

    /** The asked quality, lowered to what the user's subscription allows. */
    private Object streamUrl(Request r, User u, JsonObject t) {
        List<String> order = java.util.Arrays.asList("LOW", "HIGH", "LOSSLESS");
        String asked = r.q("soundQuality");
        int level = Math.min(asked == null || !order.contains(asked) ? 0 : order.indexOf(asked), order.indexOf(highestQuality(u)));
        JsonObject o = new JsonObject();
        o.addProperty("url", base + "/media/" + t.get("id").getAsInt() + "." + audioExtension);
        o.addProperty("codec", audioExtension.toUpperCase(Locale.US));
        // The key is always empty, so no stream is ever encrypted here, whereas the real service
        // may send a key for protected streams.
        o.addProperty("encryptionKey", "");
        o.addProperty("soundQuality", order.get(level));
        o.addProperty("playTimeLeftInMinutes", -1);
        o.addProperty("trackId", t.get("id").getAsInt());
        return o;
    }

    private Object search(Request r) throws ApiException {
        // Matching is a plain case-insensitive substring test on titles and artist names with no
        // ranking, so results keep catalogue order, unlike the real search, which orders by
        // relevance.
        String q = required(r.query, "query").toLowerCase(Locale.US);
        String types = r.q("types") == null ? "TRACKS,ALBUMS,ARTISTS,PLAYLISTS" : r.q("types");
        JsonObject o = new JsonObject();
        for (String type : types.split(",")) {
            List<JsonElement> items = new ArrayList<>();
            if (type.equals("TRACKS")) {
                for (JsonObject t : tracks.values()) {
                    if (t.get("title").getAsString().toLowerCase(Locale.US).contains(q)
                            || artists.get(t.get("artist").getAsInt()).get("name").getAsString().toLowerCase(Locale.US).contains(q)) {
                        items.add(trackJson(t));
                    }
                }
            } else if (type.equals("ALBUMS")) {
                for (JsonObject a : albums.values()) {
                    if (a.get("title").getAsString().toLowerCase(Locale.US).contains(q)) {
                        items.add(albumJson(a));
                    }
                }
            } else if (type.equals("ARTISTS")) {
                for (JsonObject a : artists.values()) {
                    if (a.get("name").getAsString().toLowerCase(Locale.US).contains(q)) {
                        items.add(artistJson(a));
                    }
                }
            } else if (type.equals("PLAYLISTS")) {
                for (Playlist p : playlists.values()) {
                    if (p.owner == null && p.title.toLowerCase(Locale.US).contains(q)) {
                        items.add(playlistJson(p));
                    }
                }
            } else {
                throw new ApiException(400, 1002, "Unknown type " + type);
            }
            o.add(type.toLowerCase(Locale.US), gson.toJsonTree(page(r, items)));
        }
        return o;
    }

    private Object artist(Request r, JsonObject a, String what) throws ApiException {
        int id = a.get("id").getAsInt();
        List<JsonElement> items = new ArrayList<>();
        if (what.equals("bio")) {
            if (!a.has("bio")) {
                throw new ApiException(404, 2001, "No biography");
            }
            return a.get("bio");
        } else if (what.equals("similar")) {
            for (JsonElement e : a.getAsJsonArray("similar")) {
                items.add(artistJson(artists.get(e.getAsInt())));
            }
        } else if (what.equals("toptracks")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject t : tracks.values()) {
                if (t.get("artist").getAsInt() == id) {
                    list.add(t);
                }
            }
            list.sort(Comparator.comparingInt((JsonObject t) -> t.get("popularity").getAsInt()).reversed());
            for (JsonObject t : list) {
                items.add(trackJson(t));
            }
        } else {
            String filter = r.q("filter") == null ? "ALBUMS" : r.q("filter");
            for (JsonObject al : albums.values()) {
                boolean own = al.get("artist").getAsInt() == id;
                boolean appears = false;
                for (JsonObject t : tracks.values()) {
                    appears |= t.get("album").getAsInt() == al.get("id").getAsInt() && t.get("artist").getAsInt() == id;
                }
                String type = al.get("type").getAsString();
                if ((filter.equals("ALBUMS") && own && type.equals("ALBUM"))
                        || (filter.equals("EPSANDSINGLES") && own && !type.equals("ALBUM"))
                        || (filter.equals("COMPILATIONS") && !own && appears)) {
                    items.add(albumJson(al));
                }
            }
        }
        return page(r, items);
    }

    private Object playlist(Request r, String uuid, boolean items, String indices) throws ApiException {
        Playlist p = playlists.get(uuid);
        if (p == null) {
            throw new ApiException(404, 2001, "No such playlist");
        }
        String m = r.method;
        if (m.equals("GET") && !items) {
            session(r);
            r.exchange.getResponseHeaders().set("ETag", p.etag());
            return playlistJson(p);
        } else if (m.equals("GET") && indices == null) {
            session(r);
            List<JsonElement> list = new ArrayList<>();
            for (Integer id : p.tracks) {
                JsonObject o = new JsonObject();
                o.add("item", trackJson(tracks.get(id)));
                o.addProperty("type", "track");
                o.add("cut", null);
                list.add(o);
            }
            return page(r, list);
        }
        User u = session(r);
        if (p.owner != u) {
            throw new ApiException(403, 4005, "Not your playlist");
        }
        if (m.equals("DELETE") && !items) {
            playlists.remove(uuid);
            for (User any : users.values()) {
                favorites(any, "PLAYLIST").remove(uuid);
            }
            return null;
        } else if (m.equals("POST") && !items) {
            if (r.form.containsKey("title")) {
                p.title = r.form.get("title");
            }
            if (r.form.containsKey("description")) {
                p.description = r.form.get("description");
            }
        } else {
            if (!p.etag().equals(r.header("If-None-Match"))) {
                throw new ApiException(412, 1002, "The playlist has changed (ETag)");
            }
            if (m.equals("POST") && indices == null) {
                int at = Math.min(Integer.parseInt(required(r.form, "toIndex")), p.tracks.size());
                List<Integer> add = new ArrayList<>();
                for (String id : required(r.form, "itemIds").split(",")) {
                    add.add(find(tracks, id).get("id").getAsInt());
                }
                p.tracks.addAll(at, add);
            } else if (m.equals("DELETE") && indices != null) {
                List<Integer> idx = new ArrayList<>();
                for (String i : indices.split(",|%2C")) {
                    idx.add(Integer.parseInt(i));
                }
                idx.sort(Collections.reverseOrder());
                for (int i : idx) {
                    if (i < 0 || i >= p.tracks.size()) {
                        throw new ApiException(400, 1002, "No item at " + i);
                    }
                }
                for (int i : idx) {
                    p.tracks.remove(i);
                }
            } else {
                throw new ApiException(404, 0, "Unknown playlist call");
            }
        }
        p.version++;
        p.lastUpdated = ++clock;
        return null;
    }

    private static String favoriteType(String plural) {
        return plural.substring(0, plural.length() - 1).toUpperCase(Locale.US);
    }

    private LinkedHashMap<String, Long> favorites(User u, String type) {
        return u.favorites.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private void checkExists(String type, String id) throws ApiException {
        boolean ok = type.equals("PLAYLIST") ? playlists.containsKey(id)
                : (type.equals("TRACK") ? tracks : type.equals("ALBUM") ? albums : artists).containsKey(Integer.valueOf(id));
        if (!ok) {
            throw new ApiException(404, 2001, "No such " + type.toLowerCase(Locale.US));
        }
    }

    private Object favoriteList(Request r, User u, String plural) throws ApiException {
        String type = favoriteType(plural);
        List<Map.Entry<String, Long>> list = new ArrayList<>(favorites(u, type).entrySet());
        sort(r, list, e -> name(type, e.getKey()), Map.Entry::getValue);
        List<JsonElement> items = new ArrayList<>();
        for (Map.Entry<String, Long> e : list) {
            JsonObject o = new JsonObject();
            o.addProperty("created", String.valueOf(e.getValue()));
            o.add("item", type.equals("PLAYLIST") ? playlistJson(playlists.get(e.getKey()))
                    : type.equals("TRACK") ? trackJson(tracks.get(Integer.valueOf(e.getKey())))
                    : type.equals("ALBUM") ? albumJson(albums.get(Integer.valueOf(e.getKey())))
                    : artistJson(artists.get(Integer.valueOf(e.getKey()))));
            items.add(o);
        }
        return page(r, items);
    }

    private String name(String type, String id) {
        return type.equals("PLAYLIST") ? playlists.get(id).title
                : type.equals("TRACK") ? tracks.get(Integer.valueOf(id)).get("title").getAsString()
                : type.equals("ALBUM") ? albums.get(Integer.valueOf(id)).get("title").getAsString()
                : artists.get(Integer.valueOf(id)).get("name").getAsString();
    }

    /** order NAME sorts by name, DATE by time added; DESC reverses; other orders keep insertion. */
    private static <T> void sort(Request r, List<T> list, java.util.function.Function<T, String> name,
                                 java.util.function.Function<T, Long> date) {
        String order = r.q("order");
        if ("NAME".equals(order)) {
            list.sort(Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER));
        } else if ("DATE".equals(order)) {
            list.sort(Comparator.comparing(date));
        }
        if ("DESC".equals(r.q("orderDirection"))) {
            Collections.reverse(list);
        }
    }

    private static JsonObject find(Map<Integer, JsonObject> map, String id) throws ApiException {
        JsonObject o = null;
        try {
            o = map.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            // stays null
        }
        if (o == null) {
            throw new ApiException(404, 2001, "Not found: " + id);
        }
        return o;
    }

    private List<JsonElement> refs(String kind, JsonArray ids) {
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : ids) {
            items.add(kind.equals("playlists") ? playlistJson(playlists.get(e.getAsString()))
                    : kind.equals("albums") ? albumJson(albums.get(e.getAsInt())) : trackJson(tracks.get(e.getAsInt())));
        }
        return items;
    }

    /** One page of items by the request's offset and limit. */
    private static JsonObject page(Request r, List<JsonElement> all) {
        int offset = Math.max(0, r.intQ("offset", 0));
        int limit = Math.max(0, r.intQ("limit", 10));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            items.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("limit", limit);
        o.addProperty("offset", offset);
        o.addProperty("totalNumberOfItems", all.size());
        o.add("items", items);
        return o;
    }

    private JsonObject artistJson(JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("id", a.get("id"));
        o.add("name", a.get("name"));
        o.addProperty("type", "MAIN");
        // Points at this server rather than at the artist's web page the real service links to.
        o.addProperty("url", base + "/artist/" + a.get("id").getAsInt());
        o.add("picture", a.get("picture"));
        o.add("popularity", a.get("popularity"));
        return o;
    }

    private JsonObject albumJson(JsonObject a) {
        int id = a.get("id").getAsInt();
        int count = 0;
        int duration = 0;
        for (JsonObject t : tracks.values()) {
            if (t.get("album").getAsInt() == id) {
                count++;
                duration += t.get("duration").getAsInt();
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("title", a.get("title"));
        o.addProperty("duration", duration);
        o.addProperty("streamReady", true);
        o.addProperty("allowStreaming", true);
        o.addProperty("premiumStreamingOnly", false);
        o.addProperty("numberOfTracks", count);
        o.addProperty("numberOfVideos", 0);
        // Every album has one volume and every track volume 1 here, while real albums can span
        // several discs.
        o.addProperty("numberOfVolumes", 1);
        o.add("releaseDate", a.get("releaseDate"));
        o.add("type", a.get("type"));
        o.add("cover", a.get("cover"));
        o.add("audioQuality", a.get("audioQuality"));
        o.add("popularity", a.get("popularity"));
        JsonObject artist = artistJson(artists.get(a.get("artist").getAsInt()));
        o.add("artist", artist);
        JsonArray list = new JsonArray();
        list.add(artist);
        o.add("artists", list);
        return o;
    }

    private JsonObject trackJson(JsonObject t) {
        JsonObject o = new JsonObject();
        o.add("id", t.get("id"));
        o.add("title", t.get("title"));
        o.add("duration", t.get("duration"));
        o.add("trackNumber", t.get("trackNumber"));
        o.addProperty("volumeNumber", 1);
        o.addProperty("allowStreaming", true);
        o.addProperty("streamReady", true);
        // A track streams from its album's release date on.
        o.add("streamStartDate", albums.get(t.get("album").getAsInt()).get("releaseDate"));
        o.addProperty("premiumStreamingOnly", false);
        o.add("popularity", t.get("popularity"));
        // Every track claims LOSSLESS, while the real service reports each track's own quality.
        o.addProperty("audioQuality", "LOSSLESS");
        JsonObject artist = artistJson(artists.get(t.get("artist").getAsInt()));
        o.add("artist", artist);
        JsonArray list = new JsonArray();
        list.add(artist);
        o.add("artists", list);
        JsonObject album = albums.get(t.get("album").getAsInt());
        JsonObject a = new JsonObject();
        a.add("id", album.get("id"));
        a.add("title", album.get("title"));
        a.add("cover", album.get("cover"));
        o.add("album", a);
        return o;
    }

    private JsonObject playlistJson(Playlist p) {
        int duration = 0;
        for (Integer id : p.tracks) {
            duration += tracks.get(id).get("duration").getAsInt();
        }
        JsonObject creator = new JsonObject();
        creator.addProperty("id", p.owner == null ? 0 : p.owner.userId);
        if (p.owner != null) {
            creator.addProperty("name", p.owner.username);
            creator.addProperty("type", "USER");
        }
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid);
        o.addProperty("title", p.title);
        o.addProperty("image", p.image);
        o.addProperty("numberOfTracks", p.tracks.size());
        o.add("creator", creator);
        o.addProperty("description", p.description);
        o.addProperty("duration", duration);
        o.addProperty("lastUpdated", String.valueOf(p.lastUpdated));
        o.addProperty("created", String.valueOf(p.created));
        o.addProperty("type", p.owner == null ? "EDITORIAL" : "USER");
        o.addProperty("publicPlaylist", p.owner == null);
        o.addProperty("popularity", 0);
        return o;
    }
}
