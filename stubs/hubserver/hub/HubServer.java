/*
 * A stand-in for the file hub server that the OgerFiles app talks to, for local runs and tests.
 *
 * It answers the API the app calls under /api/v1/ (sign-in, the file library, chunked resumable
 * uploads, the game catalogue, web sessions for game pages, cloud saves) from real state: users,
 * tokens, stored files and upload parts on disk under a data directory, and game saves. The game
 * catalogue comes from stubs/hubserver/games.json and the ROMs from stubs/hubserver/roms/. Game
 * pages are plain HTML stand-ins: no game server or player is rebuilt here.
 *
 * Run it from the repo root (Java 17, plain JDK):
 *     java stubs/hubserver/hub/HubServer.java [port] [dataDir]      (defaults: 8080, target/hub-data)
 * It binds 127.0.0.1 only and keeps its state in <dataDir>/state.json across restarts.
 * Seeded user: username "demo", password "demo" (a verified member who may upload; not an admin).
 *
 * In tests: HubServer hub = HubServer.start(0, dir); hub.baseUrl(); hub.addUser(...); hub.stop().
 * The games file and ROMs are looked up in the system property "hub.stubs", else in
 * stubs/hubserver/ found from the working directory upwards.
 */
package hub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class HubServer {
    private static final String API = "/api/v1/";
    private static final List<String> CATEGORIES = List.of("images", "videos", "music", "games", "misc", "archive");
    private static final List<String> VISIBILITIES = List.of("public", "unlisted", "members", "private");
    private static final Map<String, Object> VISIBILITY_LABELS = obj(
        "public", "Public", "unlisted", "Unlisted", "members", "Members Only", "private", "Private");
    private static final List<Integer> RECENT_LIMITS = List.of(5, 10, 20, 50, 100);
    private static final int RECENT_DEFAULT = 10, MAX_NAME_BYTES = 200, MAX_SAVE_BYTES = 16 << 20;
    private static final Set<String> BLOCKED = new TreeSet<>(List.of(
        "php", "phtml", "phar", "cgi", "pl", "asp", "aspx", "jsp", "exe", "com", "bat", "cmd", "msi", "scr",
        "sh", "ps1", "vbs", "jar", "html", "htm", "xhtml", "shtml", "js", "mjs", "svg", "htaccess", "htpasswd"));
    private static final Set<String> IMAGE = Set.of("apng", "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "tif", "tiff", "webp");
    private static final Set<String> VIDEO = Set.of("mp4", "mov", "mkv", "webm", "mpg", "mpeg", "m4v");
    private static final Set<String> AUDIO = Set.of("mp3", "wav", "m4a", "flac", "ogg", "wma", "aac");
    private static final Set<String> TEXT = Set.of("txt", "md", "json", "xml", "csv", "log", "kt", "java", "gradle", "swift");
    private static final Set<String> ARCHIVE = Set.of("zip", "7z", "rar", "tar", "gz", "tgz", "bz2", "xz");
    private static final Map<String, String> TYPES = Map.ofEntries(
        Map.entry("txt", "text/plain; charset=utf-8"), Map.entry("md", "text/markdown; charset=utf-8"),
        Map.entry("csv", "text/csv; charset=utf-8"), Map.entry("log", "text/plain; charset=utf-8"),
        Map.entry("json", "application/json"), Map.entry("xml", "application/xml"), Map.entry("pdf", "application/pdf"),
        Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
        Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"), Map.entry("bmp", "image/bmp"),
        Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"), Map.entry("webm", "video/webm"),
        Map.entry("mov", "video/quicktime"), Map.entry("mkv", "video/x-matroska"), Map.entry("mp3", "audio/mpeg"),
        Map.entry("wav", "audio/wav"), Map.entry("ogg", "audio/ogg"), Map.entry("m4a", "audio/mp4"),
        Map.entry("flac", "audio/flac"), Map.entry("aac", "audio/aac"), Map.entry("zip", "application/zip"));
    private static final Pattern SAVE_ID = Pattern.compile("[a-z0-9_-]{1,50}");
    private static final Pattern UPLOAD_ID = Pattern.compile("[0-9a-f]{32}");
    private static final Duration TOKEN_LIFE = Duration.ofDays(30), CODE_LIFE = Duration.ofSeconds(60), STREAM_LIFE = Duration.ofHours(6);
    private static final String COOKIE = "hub_session";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataDir, stubDir;
    private final Map<String, User> users = new LinkedHashMap<>();       // by id
    private final Map<String, FileRec> files = new LinkedHashMap<>();    // by id
    private final Map<String, Token> tokens = new HashMap<>();           // by token text
    private final Map<String, Upload> uploads = new HashMap<>();         // by upload id
    private final Map<String, WebCode> codes = new HashMap<>();          // web-session codes, in memory
    private final Map<String, String> webSessions = new HashMap<>();     // cookie value -> user id, in memory
    private final Map<String, Deque<Instant>> failedLogins = new HashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final byte[] streamKey = new byte[32];
    private int nextUserId = 1, nextFileId = 1;
    private List<Object> games = List.of(), gameCategories = List.of();
    private volatile int chunkSize = 64 * 1024;
    private volatile long maxBytes = 5_000_000_000L;
    private HttpServer http;
    private ExecutorService pool;

    // ---------------------------------------------------------------- start, stop, test hooks

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "target/hub-data");
        HubServer server = start(port, data);
        System.out.println("hub listening on " + server.baseUrl() + "  (data in " + data.toAbsolutePath()
            + "; sign in as demo / demo)");
    }

    /** Starts a server on 127.0.0.1:[port] (0 = any free port) keeping its state under [dataDir]. */
    public static HubServer start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, findStubDir());
    }

    /** As [start], with the folder holding games.json and roms/ given explicitly. */
    public static HubServer start(int port, Path dataDir, Path stubDir) throws IOException {
        HubServer server = new HubServer(dataDir, stubDir);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hub-http");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    private HubServer(Path dataDir, Path stubDir) throws IOException {
        this.dataDir = dataDir;
        this.stubDir = stubDir;
        RANDOM.nextBytes(streamKey);
        for (String dir : List.of("files", "uploads", "saves")) Files.createDirectories(dataDir.resolve(dir));
        load();
        if (users.isEmpty()) addUser("demo", "demo", true, false, true);
        Path gamesFile = stubDir.resolve("games.json");
        if (Files.isRegularFile(gamesFile)) {
            Map<String, Object> catalogue = asMap(Json.parse(Files.readString(gamesFile)));
            games = asList(catalogue.get("games"));
            gameCategories = asList(catalogue.get("categories"));
        } else {
            System.err.println("hub: no games.json in " + stubDir.toAbsolutePath() + "; the catalogue is empty");
        }
    }

    private static Path findStubDir() {
        String property = System.getProperty("hub.stubs");
        if (property != null && !property.isBlank()) return Path.of(property);
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/hubserver");
            if (Files.isRegularFile(candidate.resolve("games.json"))) return candidate;
        }
        return Path.of("stubs/hubserver");
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public Path dataDir() { return dataDir; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds a verified user; returns its id. */
    public String addUser(String username, String password, boolean canUpload, boolean isAdmin) {
        return addUser(username, password, canUpload, isAdmin, true);
    }

    /** Adds a user; an unverified non-admin is refused members-only files and games. Returns its id. */
    public synchronized String addUser(String username, String password, boolean canUpload, boolean isAdmin, boolean verified) {
        if (userByName(username) != null) throw new IllegalArgumentException("user exists: " + username);
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username;
        u.displayname = username.substring(0, 1).toUpperCase(Locale.ROOT) + username.substring(1);
        u.salt = hex(8);
        u.passwordHash = sha256Hex(u.salt + ":" + password);
        u.canUpload = canUpload;
        u.admin = isAdmin;
        u.verified = verified || isAdmin;
        users.put(u.id, u);
        persist();
        return u.id;
    }

    /** Stores a file as uploaded by [ownerUsername] now; returns its id. */
    public synchronized String addFile(String ownerUsername, String filename, byte[] bytes, String category, String visibility) {
        User owner = userByName(ownerUsername);
        if (owner == null || !CATEGORIES.contains(category) || !VISIBILITIES.contains(visibility) || filename.isBlank()) {
            throw new IllegalArgumentException("bad owner, category, visibility or name");
        }
        FileRec f = newFile(filename, category, "", visibility, owner.id, bytes.length);
        try {
            Files.write(blob(f.id), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(f.id, f);
        persist();
        return f.id;
    }

    /** The stored files' records (id, filename, extension, size, category, tags, visibility, owner, date_uploaded). */
    public synchronized List<Map<String, Object>> files() {
        return files.values().stream().map(f -> obj("id", f.id, "filename", f.filename, "extension", f.extension,
            "size", f.size, "category", f.category, "tags", f.tags, "visibility", f.visibility,
            "owner", users.get(f.userId).username, "date_uploaded", f.uploaded.toString())).toList();
    }

    /** A stored file's bytes, or null when there is no such file. */
    public synchronized byte[] fileBytes(String id) {
        return files.containsKey(id) ? readAll(blob(id)) : null;
    }

    /** Open upload sessions: upload id to bytes received. */
    public synchronized Map<String, Long> uploads() {
        Map<String, Long> out = new LinkedHashMap<>();
        uploads.values().forEach(u -> out.put(u.id, u.received));
        return out;
    }

    /** The cloud save [username] keeps for [gameId], or null when none. */
    public synchronized byte[] save(String username, String gameId) {
        Path p = savePath(userByName(username).id, gameId);
        return Files.isRegularFile(p) ? readAll(p) : null;
    }

    public synchronized void putSave(String username, String gameId, byte[] bytes) {
        writeSave(savePath(userByName(username).id, gameId), bytes);
    }

    /** Ends every token and web session: the app's next call gets 401. */
    public synchronized void revokeAllTokens() {
        tokens.clear();
        webSessions.clear();
        persist();
    }

    /** How many requests arrived for [path] (the path without query, e.g. "/api/v1/files"). */
    public int requestCount(String path) {
        AtomicInteger n = requestCounts.get(path);
        return n == null ? 0 : n.get();
    }

    /** The chunk size offered to uploaders; chunks up to four times this size are accepted. */
    public void setChunkSize(int bytes) { chunkSize = Math.max(1, bytes); }

    public void setMaxBytes(long bytes) { maxBytes = bytes; }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            route(ex, path);
        } catch (Fail f) {
            if (f.html) {
                html(ex, f.status, "Error " + f.status, "<p>" + esc(f.getMessage()) + "</p>");
            } else {
                if (f.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                json(ex, f.status, f.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, obj("error", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        if (path.startsWith(API)) {
            api(ex, ex.getRequestMethod(), segments(path.substring(API.length())));
        } else if (path.equals("/auth/web-session/redeem")) {
            redeem(ex);
        } else if (path.startsWith("/roms/")) {
            rom(ex, decodePath(path.substring("/roms/".length())));
        } else if (path.startsWith("/f/")) {
            share(ex, decodePath(path.substring(3)));
        } else if (path.equals("/")) {
            html(ex, 200, "File hub stand-in", "<p>The API is under <code>" + API + "</code>.</p>");
        } else {
            gamePage(ex, decodePath(path));
        }
    }

    private void api(HttpExchange ex, String m, List<String> s) throws IOException {
        int n = s.size();
        String a = n > 0 ? s.get(0) : "", b = n > 1 ? s.get(1) : "", c = n > 2 ? s.get(2) : "";
        if (n == 2 && a.equals("auth") && b.equals("login")) { need(m, "POST"); login(ex); }
        else if (n == 2 && a.equals("auth") && b.equals("logout")) { need(m, "POST"); logout(ex); }
        else if (n == 2 && a.equals("auth") && b.equals("web-session")) { need(m, "POST"); webSession(ex); }
        else if (n == 1 && a.equals("me")) { need(m, "GET"); json(ex, 200, obj("user", auth(ex).json())); }
        else if (n == 1 && a.equals("files")) { need(m, "GET"); listFiles(ex); }
        else if (n == 2 && a.equals("files") && b.equals("recent")) { need(m, "GET"); recentFiles(ex); }
        else if (n == 2 && a.equals("files")) {
            need(m, "GET", "PATCH", "DELETE");
            if (m.equals("GET")) fileDetail(ex, b); else if (m.equals("PATCH")) updateFile(ex, b); else deleteFile(ex, b);
        }
        else if (n == 3 && a.equals("files") && List.of("download", "thumbnail", "stream").contains(c)) { need(m, "GET", "HEAD"); fileContent(ex, b, c); }
        else if (n == 2 && a.equals("uploads") && b.equals("options")) { need(m, "GET"); uploadOptions(ex); }
        else if (n == 1 && a.equals("uploads")) { need(m, "POST"); startUpload(ex); }
        else if (n == 2 && a.equals("uploads")) {
            need(m, "GET", "PUT", "DELETE");
            if (m.equals("GET")) uploadStatus(ex, b); else if (m.equals("PUT")) putChunk(ex, b); else cancelUpload(ex, b);
        }
        else if (n == 3 && a.equals("uploads") && c.equals("complete")) { need(m, "POST"); completeUpload(ex, b); }
        else if (n == 1 && a.equals("games")) { need(m, "GET"); listGames(ex); }
        else if (n == 3 && a.equals("saves") && c.equals("sav")) { need(m, "GET", "PUT"); if (m.equals("GET")) getSave(ex, b); else putSave(ex, b); }
        else throw fail(404, "No such endpoint.");
    }

    private static void need(String method, String... allowed) {
        if (!List.of(allowed).contains(method)) throw fail(405, "Method " + method + " is not allowed here.");
    }

    // ---------------------------------------------------------------- sign-in

    private void login(HttpExchange ex) throws IOException {
        Map<String, Object> body = jsonBody(ex);
        String username = str(body, "username").trim(), password = str(body, "password");
        if (username.isEmpty() || password.isEmpty()) throw fail(400, "Username and password are required.");
        Map<String, Object> out;
        synchronized (this) {
            Instant now = Instant.now();
            Deque<Instant> recent = failedLogins.computeIfAbsent(username.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>());
            while (!recent.isEmpty() && recent.peekFirst().isBefore(now.minusSeconds(60))) recent.pollFirst();
            if (recent.size() >= 5) throw fail(429, "Too many sign-in attempts. Try again in a minute.");
            User u = userByName(username);
            if (u == null || !u.passwordHash.equals(sha256Hex(u.salt + ":" + password))) {
                recent.addLast(now);
                throw fail(401, "Wrong username or password.");
            }
            recent.clear();
            Token t = new Token();
            t.token = hex(32);
            t.userId = u.id;
            t.device = str(body, "device_name");
            t.expires = now.plus(TOKEN_LIFE).truncatedTo(ChronoUnit.SECONDS);
            tokens.put(t.token, t);
            persist();
            out = obj("token", t.token, "token_type", "Bearer", "expires_at", t.expires.toString(), "user", u.json());
        }
        json(ex, 200, out);
    }

    private void logout(HttpExchange ex) throws IOException {
        auth(ex);
        synchronized (this) {
            tokens.remove(bearer(ex));
            persist();
        }
        json(ex, 200, obj("ok", true));
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || h.isBlank()) return null;
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
    }

    /** The signed-in user, or null when no Authorization header came; a bad token is a 401. */
    private synchronized User optionalAuth(HttpExchange ex) {
        String token = bearer(ex);
        if (token == null) return null;
        Token t = tokens.get(token);
        if (t == null || t.expires.isBefore(Instant.now()) || !users.containsKey(t.userId)) {
            throw fail(401, "The session token is invalid, expired or revoked. Sign in again.");
        }
        return users.get(t.userId);
    }

    private User auth(HttpExchange ex) {
        User u = optionalAuth(ex);
        if (u == null) throw fail(401, "Sign in first: this call needs a bearer token.");
        return u;
    }

    // ---------------------------------------------------------------- files

    private void listFiles(HttpExchange ex) throws IOException {
        User u = auth(ex);
        Map<String, String> q = query(ex);
        int limit = Math.max(1, Math.min(100, intParam(q, "limit", 25)));
        int offset = Math.max(0, intParam(q, "offset", 0));
        String sort = List.of("name", "name_desc", "newest", "oldest").contains(q.get("sort")) ? q.get("sort") : "name";
        String uploader = q.getOrDefault("uploader", "").trim();
        User byUploader = uploader.isEmpty() ? null : uploader.equals("me") ? u : userByName(uploader);
        boolean mine = byUploader == u;
        boolean canShow = u.admin || mine;
        boolean show = canShow && flag(q.get("show_unlisted"));
        String category = q.getOrDefault("category", "").trim().toLowerCase(Locale.ROOT);
        String[] terms = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Object> page;
        synchronized (this) {
            Stream<FileRec> s = files.values().stream().filter(f -> listed(u, f, show));
            if (!uploader.isEmpty()) s = s.filter(f -> byUploader != null && f.userId.equals(byUploader.id));
            if (!category.isEmpty()) s = s.filter(f -> f.category.equalsIgnoreCase(category) || pseudoCategory(f).equals(category));
            s = s.filter(f -> Stream.of(terms).allMatch(t -> (f.filename + " " + f.tags).toLowerCase(Locale.ROOT).contains(t)));
            page = s.sorted(order(sort)).skip(offset).limit(limit).map(f -> (Object) fileJson(f, u, ex)).toList();
        }
        json(ex, 200, obj("files", page, "limit", limit, "offset", offset, "sort", sort,
            "show_unlisted", show, "can_show_unlisted", canShow));
    }

    private void recentFiles(HttpExchange ex) throws IOException {
        User u = auth(ex);
        Map<String, String> q = query(ex);
        int asked = intParam(q, "limit", RECENT_DEFAULT);
        int limit = RECENT_LIMITS.contains(asked) ? asked : RECENT_DEFAULT;
        boolean show = u.admin && flag(q.get("show_unlisted"));
        List<Object> list;
        synchronized (this) {
            list = files.values().stream().filter(f -> listed(u, f, show)).sorted(order("newest"))
                .limit(limit).map(f -> (Object) fileJson(f, u, ex)).toList();
        }
        json(ex, 200, obj("files", list, "limit", limit, "show_unlisted", show, "can_show_unlisted", u.admin,
            "default_limit", RECENT_DEFAULT, "allowed_limits", RECENT_LIMITS));
    }

    /** Public files list for everyone, members files for members and owners; unlisted and private only when shown. */
    private static boolean listed(User u, FileRec f, boolean show) {
        boolean own = f.userId.equals(u.id);
        return switch (f.visibility) {
            case "public" -> true;
            case "members" -> u.member() || own;
            default -> show && (u.admin || own);
        };
    }

    /** Whether [u] (null = nobody signed in) may open [f] by its id. */
    private static boolean canView(User u, FileRec f) {
        boolean own = u != null && f.userId.equals(u.id), admin = u != null && u.admin;
        return switch (f.visibility) {
            case "public", "unlisted" -> true;
            case "members" -> own || (u != null && u.member());
            default -> own || admin;
        };
    }

    private static boolean canEdit(User u, FileRec f) { return u.admin || f.userId.equals(u.id); }

    private static Comparator<FileRec> order(String sort) {
        Comparator<FileRec> byName = Comparator.comparing((FileRec f) -> f.filename.toLowerCase(Locale.ROOT))
            .thenComparing(f -> f.filename).thenComparingLong(FileRec::number);
        Comparator<FileRec> byDate = Comparator.comparing((FileRec f) -> f.uploaded).thenComparingLong(FileRec::number);
        return switch (sort) {
            case "name_desc" -> byName.reversed();
            case "newest" -> byDate.reversed();
            case "oldest" -> byDate;
            default -> byName;
        };
    }

    private Map<String, Object> fileJson(FileRec f, User viewer, HttpExchange ex) {
        String base = API + "files/" + enc(f.id);
        String kind = kind(f.extension);
        User owner = users.get(f.userId);
        Map<String, Object> m = obj("id", f.id, "filename", f.filename, "extension", f.extension, "kind", kind,
            "size", f.size, "category", f.category, "tags", f.tags, "visibility", f.visibility,
            "visibility_label", VISIBILITY_LABELS.get(f.visibility), "date_uploaded", f.uploaded.toString(),
            "user_id", f.userId, "uploader_username", owner == null ? null : owner.username,
            "uploader_name", owner == null ? null : owner.displayname, "download_url", base + "/download",
            "thumbnail_url", kind.equals("image") ? base + "/thumbnail" : null,
            "share_url", origin(ex) + "/f/" + enc(f.id), "can_edit", viewer != null && canEdit(viewer, f));
        if (kind.equals("audio") || kind.equals("video")) {
            long expires = Instant.now().plus(STREAM_LIFE).getEpochSecond();
            m.put("stream_url", base + "/stream?expires=" + expires + "&sig=" + sign(f.id, expires));
            m.put("stream_expires_at", Instant.ofEpochSecond(expires).toString());
        }
        return m;
    }

    /** The file [id] if [u] may see it; 404 otherwise (hidden files don't reveal that they exist). */
    private FileRec visibleFile(User u, String id) {
        FileRec f = files.get(id);
        if (f == null || !canView(u, f)) throw fail(404, "File not found.");
        return f;
    }

    private void fileDetail(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        Map<String, Object> out;
        synchronized (this) {
            out = obj("file", fileJson(visibleFile(u, id), u, ex));
        }
        json(ex, 200, out);
    }

    private void updateFile(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        Map<String, Object> body = jsonBody(ex), out;
        synchronized (this) {
            FileRec f = visibleFile(u, id);
            if (!canEdit(u, f)) throw fail(403, "You can't edit this file.");
            String filename = text(body, "filename"), category = text(body, "category");
            String tags = text(body, "tags"), visibility = text(body, "visibility");
            if (filename != null) check(nameProblem(filename.trim()));
            if (category != null && !CATEGORIES.contains(category.trim())) throw fail(400, "Unknown category: " + category);
            if (visibility != null && !VISIBILITIES.contains(visibility.trim())) throw fail(400, "Unknown visibility: " + visibility);
            if (tags != null && tags.length() > 500) throw fail(400, "Tags are too long.");
            if (filename != null) {
                f.filename = filename.trim();
                if (!extension(f.filename).isEmpty()) f.extension = extension(f.filename);
            }
            if (category != null) f.category = category.trim();
            if (visibility != null) f.visibility = visibility.trim();
            if (tags != null) f.tags = tags.trim();
            persist();
            out = obj("file", fileJson(f, u, ex));
        }
        json(ex, 200, out);
    }

    private void deleteFile(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        synchronized (this) {
            FileRec f = visibleFile(u, id);
            if (!canEdit(u, f)) throw fail(403, "You can't delete this file.");
            files.remove(id);
            Files.deleteIfExists(blob(id));
            persist();
        }
        json(ex, 200, obj("ok", true));
    }

    private void fileContent(HttpExchange ex, String id, String what) throws IOException {
        Map<String, String> q = query(ex);
        FileRec f;
        synchronized (this) {
            // A stream URL handed out in a file record works without the token until it expires.
            boolean signed = what.equals("stream") && signatureValid(id, q.get("expires"), q.get("sig"));
            User u = signed ? null : auth(ex);
            f = files.get(id);
            if (f == null || (!signed && !canView(u, f))) throw fail(404, "File not found.");
            if (what.equals("thumbnail") && !kind(f.extension).equals("image")) throw fail(404, "This file has no thumbnail.");
        }
        sendFile(ex, blob(f.id), contentType(f.extension), what.equals("download") ? "attachment" : "inline", f.fullName());
    }

    private void share(HttpExchange ex, String id) throws IOException {
        FileRec f;
        synchronized (this) {
            f = files.get(id);
            if (f == null || !canView(null, f)) throw htmlFail(404, "This file isn't shared.");
        }
        sendFile(ex, blob(f.id), contentType(f.extension), "inline", f.fullName());
    }

    // ---------------------------------------------------------------- uploads

    private int maxChunk() { return chunkSize * 4; }

    private void uploadOptions(HttpExchange ex) throws IOException {
        User u = auth(ex);
        json(ex, 200, obj("can_upload", u.canUpload, "categories", CATEGORIES, "default_category", "misc",
            "visibilities", VISIBILITIES, "default_visibility", "public", "visibility_labels", VISIBILITY_LABELS,
            "max_bytes", maxBytes, "max_filename_length", MAX_NAME_BYTES, "blocked_extensions", BLOCKED,
            "chunk_size", chunkSize, "max_chunk_size", maxChunk()));
    }

    private void startUpload(HttpExchange ex) throws IOException {
        User u = auth(ex);
        if (!u.canUpload) throw fail(403, "Your account can't upload files.");
        Map<String, Object> body = jsonBody(ex);
        Upload up = new Upload();
        up.filename = str(body, "filename");
        up.name = str(body, "name").trim();
        up.category = str(body, "category").trim().isEmpty() ? "misc" : str(body, "category").trim();
        up.visibility = str(body, "visibility").trim().isEmpty() ? "public" : str(body, "visibility").trim();
        up.tags = str(body, "tags").trim();
        up.size = lng(body, "size", -1);
        if (up.size <= 0) throw fail(400, "The file is empty (size must be above 0).");
        if (up.size > maxBytes) throw fail(413, "Your file is too large (the limit is " + maxBytes + " bytes).");
        if (!CATEGORIES.contains(up.category)) throw fail(400, "Unknown category: " + up.category);
        if (!VISIBILITIES.contains(up.visibility)) throw fail(400, "Unknown visibility: " + up.visibility);
        if (up.name.contains("/") || up.name.contains("\\")) throw fail(400, "The name can't contain slashes.");
        String ext = extension(up.filename);
        up.storedName = up.name.isEmpty() ? up.filename : ext.isEmpty() ? up.name : up.name + "." + ext;
        check(nameProblem(up.filename));
        check(nameProblem(up.storedName));
        up.id = hex(16);
        up.userId = u.id;
        Map<String, Object> out;
        synchronized (this) {
            Files.write(part(up.id), new byte[0]);
            uploads.put(up.id, up);
            persist();
            out = uploadJson(up);
        }
        json(ex, 201, out);
    }

    private Upload ownUpload(User u, String id) {
        Upload up = UPLOAD_ID.matcher(id).matches() ? uploads.get(id) : null;
        if (up == null || !up.userId.equals(u.id)) throw fail(404, "No such upload.");
        return up;
    }

    private Map<String, Object> uploadJson(Upload up) {
        return obj("upload_id", up.id, "filename", up.filename, "name", up.name, "stored_name", up.storedName,
            "category", up.category, "visibility", up.visibility, "tags", up.tags, "size", up.size,
            "received", up.received, "chunk_size", chunkSize, "max_chunk_size", maxChunk());
    }

    private void uploadStatus(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        Map<String, Object> out;
        synchronized (this) {
            out = uploadJson(ownUpload(u, id));
        }
        json(ex, 200, out);
    }

    private void putChunk(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        long offset;
        try {
            offset = Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("Upload-Offset")).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "The Upload-Offset header is missing or not a number.");
        }
        byte[] chunk = readBody(ex, maxChunk());
        Map<String, Object> out;
        synchronized (this) {
            Upload up = ownUpload(u, id);
            if (offset != up.received) {
                throw new Fail(409, obj("error", "Upload-Offset " + offset + " does not match the "
                    + up.received + " bytes received.", "received", up.received));
            }
            if (up.received + chunk.length > up.size) throw fail(400, "The chunk runs past the announced size.");
            Files.write(part(id), chunk, StandardOpenOption.APPEND);
            up.received += chunk.length;
            persist();
            out = uploadJson(up);
        }
        json(ex, 200, out);
    }

    private void cancelUpload(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        synchronized (this) {
            uploads.remove(ownUpload(u, id).id);
            Files.deleteIfExists(part(id));
            persist();
        }
        json(ex, 200, obj("ok", true));
    }

    private void completeUpload(HttpExchange ex, String id) throws IOException {
        User u = auth(ex);
        Map<String, Object> out;
        synchronized (this) {
            Upload up = ownUpload(u, id);
            if (up.received != up.size) {
                throw new Fail(409, obj("error", "The upload isn't finished: " + up.received + " of "
                    + up.size + " bytes received.", "received", up.received));
            }
            FileRec f = newFile(up.storedName, up.category, up.tags, up.visibility, u.id, up.size);
            Files.move(part(id), blob(f.id), StandardCopyOption.REPLACE_EXISTING);
            uploads.remove(id);
            files.put(f.id, f);
            persist();
            out = obj("file", fileJson(f, u, ex));
        }
        json(ex, 201, out);
    }

    private FileRec newFile(String filename, String category, String tags, String visibility, String userId, long size) {
        FileRec f = new FileRec();
        f.id = String.valueOf(nextFileId++);
        f.filename = filename;
        f.extension = extension(filename);
        f.category = category;
        f.tags = tags;
        f.visibility = visibility;
        f.userId = userId;
        f.size = size;
        f.uploaded = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        return f;
    }

    /** Why [name] can't be stored, or null when it can. */
    private static String nameProblem(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")) return "Invalid filename.";
        if (name.getBytes(UTF_8).length > MAX_NAME_BYTES) return "Filename is too long.";
        if (name.chars().anyMatch(ch -> ch < ' ' || ch == 127 || ch == '/' || ch == '\\')) {
            return "File names can't contain slashes or control characters.";
        }
        if (name.startsWith(".")) return "Filenames cannot start with a dot.";
        if (!name.equals(name.trim())) return "Filenames cannot start or end with spaces.";
        String[] parts = name.toLowerCase(Locale.ROOT).split("\\.");
        for (int i = 1; i < parts.length; i++) {
            if (BLOCKED.contains(parts[i].trim())) {
                return "Executable, web page, script or server configuration files are not allowed.";
            }
        }
        return null;
    }

    private static void check(String problem) {
        if (problem != null) throw fail(400, problem);
    }

    // ---------------------------------------------------------------- games, web sessions, saves

    private void listGames(HttpExchange ex) throws IOException {
        optionalAuth(ex); // the catalogue is open to visitors; a bad token is still refused
        String origin = origin(ex);
        List<Object> list = new ArrayList<>();
        for (Object g : games) {
            Map<String, Object> game = new LinkedHashMap<>(asMap(g));
            for (String key : List.of("rom_url", "bios_url", "thumbnail")) {
                if (game.get(key) instanceof String url && url.startsWith("/")) game.put(key, origin + url);
            }
            list.add(game);
        }
        json(ex, 200, obj("games", list, "categories", gameCategories));
    }

    private void webSession(HttpExchange ex) throws IOException {
        User u = auth(ex);
        String next = str(jsonBody(ex), "next").trim();
        if (!next.startsWith("/") || next.startsWith("//") || next.contains("://") || next.contains("\\")) {
            throw fail(400, "next must be a path on this site.");
        }
        WebCode c = new WebCode();
        c.userId = u.id;
        c.next = next;
        c.expires = Instant.now().plus(CODE_LIFE);
        String code = hex(16);
        synchronized (this) {
            codes.values().removeIf(old -> old.expires.isBefore(Instant.now()));
            codes.put(code, c);
        }
        String redeem = "/auth/web-session/redeem?code=" + code;
        json(ex, 200, obj("code", code, "expires_in", CODE_LIFE.toSeconds(), "redeem_path", redeem,
            "redeem_url", origin(ex) + redeem));
    }

    /** Trades a one-time code for a session cookie, then forwards to the page the code was made for. */
    private void redeem(HttpExchange ex) throws IOException {
        String code = query(ex).get("code");
        WebCode c;
        String sid = hex(16);
        synchronized (this) {
            c = code == null ? null : codes.remove(code);
            if (c == null || c.expires.isBefore(Instant.now()) || !users.containsKey(c.userId)) {
                throw htmlFail(400, "This sign-in link expired or was already used. Go back and try again.");
            }
            webSessions.put(sid, c.userId);
        }
        Headers h = ex.getResponseHeaders();
        h.add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly; SameSite=Lax");
        h.set("Location", c.next);
        ex.sendResponseHeaders(302, -1);
    }

    /** A game's page (at its play_path) for a signed-in browser: a stand-in, no player runs here. */
    private void gamePage(HttpExchange ex, String path) throws IOException {
        Map<String, Object> game = null;
        for (Object g : games) {
            Map<String, Object> m = asMap(g);
            String play = str(m, "play_path").startsWith("/") ? str(m, "play_path") : "/games/" + str(m, "id");
            if (play.equals(path)) game = m;
        }
        if (game == null && !path.startsWith("/games/")) throw htmlFail(404, "Not found.");
        User u;
        synchronized (this) {
            u = users.get(webSessions.get(cookie(ex, COOKIE)));
        }
        if (u == null && bearer(ex) != null) u = optionalAuth(ex);
        if (u == null) throw htmlFail(401, "Sign in to play this game.");
        if (game == null) throw htmlFail(404, "This game isn't here: it may have been removed or hidden.");
        String title = str(game, "title");
        if (flag(str(game, "members_only")) && !u.member()) {
            throw htmlFail(404, title + " is only available to Verified Members. Your account is not verified yet.");
        }
        StringBuilder body = new StringBuilder("<p>Signed in as " + esc(u.username) + ". This stand-in page takes the"
            + " place of the game's player.</p><ul>");
        for (String key : List.of("id", "system", "core", "player", "aspect")) {
            if (!str(game, key).isEmpty()) body.append("<li>").append(key).append(": ").append(esc(str(game, key))).append("</li>");
        }
        if (!str(game, "rom_url").isEmpty()) {
            body.append("<li><a href=\"").append(esc(str(game, "rom_url"))).append("\">ROM</a></li>");
        }
        html(ex, 200, title, body.append("</ul>").toString());
    }

    private void rom(HttpExchange ex, String name) throws IOException {
        Path p = stubDir.resolve("roms").resolve(name.isEmpty() ? "-" : name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(p)) {
            throw htmlFail(404, "No such ROM.");
        }
        String etag = "\"" + sha256Hex(readAll(p)).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        sendFile(ex, p, contentType(extension(name)), "inline", name);
    }

    private Path savePath(String userId, String gameId) {
        if (!SAVE_ID.matcher(gameId).matches()) throw fail(400, "Bad game id: " + gameId);
        return dataDir.resolve("saves").resolve(userId).resolve(gameId + ".sav");
    }

    private void getSave(HttpExchange ex, String gameId) throws IOException {
        User u = auth(ex);
        byte[] data;
        Instant modified;
        synchronized (this) {
            Path p = savePath(u.id, gameId);
            if (!Files.isRegularFile(p)) throw fail(404, "No save is stored for this game.");
            data = Files.readAllBytes(p);
            modified = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS);
        }
        // The app reads Last-Modified as an ISO-8601 instant, not an HTTP date.
        ex.getResponseHeaders().set("Last-Modified", modified.toString());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, data);
    }

    private void putSave(HttpExchange ex, String gameId) throws IOException {
        User u = auth(ex);
        byte[] data = readBody(ex, MAX_SAVE_BYTES);
        if (data.length == 0) throw fail(400, "The save is empty.");
        Instant updated;
        synchronized (this) {
            updated = writeSave(savePath(u.id, gameId), data);
        }
        json(ex, 200, obj("updated_at", updated.toString(), "size", data.length));
    }

    private static Instant writeSave(Path p, byte[] data) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        try {
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.write(tmp, data);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            Files.setLastModifiedTime(p, FileTime.from(now));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return now;
    }

    // ---------------------------------------------------------------- state on disk

    private Path blob(String fileId) { return dataDir.resolve("files").resolve(fileId); }

    private Path part(String uploadId) { return dataDir.resolve("uploads").resolve(uploadId + ".part"); }

    private User userByName(String username) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(username.trim())).findFirst().orElse(null);
    }

    private synchronized void persist() {
        Map<String, Object> state = obj("next_user_id", nextUserId, "next_file_id", nextFileId,
            "users", users.values().stream().map(User::state).toList(),
            "files", files.values().stream().map(FileRec::state).toList(),
            "tokens", tokens.values().stream().map(Token::state).toList(),
            "uploads", uploads.values().stream().map(Upload::state).toList());
        try {
            Path tmp = dataDir.resolve("state.json.tmp");
            Files.writeString(tmp, Json.write(state));
            Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() throws IOException {
        Path p = dataDir.resolve("state.json");
        if (!Files.isRegularFile(p)) return;
        Map<String, Object> s = asMap(Json.parse(Files.readString(p)));
        nextUserId = (int) lng(s, "next_user_id", 1);
        nextFileId = (int) lng(s, "next_file_id", 1);
        asList(s.get("users")).forEach(o -> { User u = User.from(asMap(o)); users.put(u.id, u); });
        asList(s.get("files")).forEach(o -> { FileRec f = FileRec.from(asMap(o)); files.put(f.id, f); });
        asList(s.get("tokens")).forEach(o -> { Token t = Token.from(asMap(o)); tokens.put(t.token, t); });
        asList(s.get("uploads")).forEach(o -> { Upload u = Upload.from(asMap(o)); uploads.put(u.id, u); });
    }

    static final class User {
        String id, username, displayname, salt, passwordHash;
        boolean admin, canUpload, verified;

        boolean member() { return admin || verified; }

        /** Role 1 is an admin, 3 a verified member, 5 a member not yet verified. */
        Map<String, Object> json() {
            return obj("id", id, "username", username, "displayname", displayname, "avatar", "", "theme", "",
                "role", admin ? 1 : verified ? 3 : 5, "verified", member(), "is_admin", admin, "can_upload", canUpload);
        }

        Map<String, Object> state() {
            return obj("id", id, "username", username, "displayname", displayname, "salt", salt,
                "password_hash", passwordHash, "admin", admin, "can_upload", canUpload, "verified", verified);
        }

        static User from(Map<String, Object> m) {
            User u = new User();
            u.id = str(m, "id"); u.username = str(m, "username"); u.displayname = str(m, "displayname");
            u.salt = str(m, "salt"); u.passwordHash = str(m, "password_hash");
            u.admin = flag(str(m, "admin")); u.canUpload = flag(str(m, "can_upload")); u.verified = flag(str(m, "verified"));
            return u;
        }
    }

    static final class FileRec {
        String id, filename, extension, category, tags, visibility, userId;
        long size;
        Instant uploaded;

        long number() { return Long.parseLong(id); }

        String fullName() {
            return extension.isEmpty() || filename.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT))
                ? filename : filename + "." + extension;
        }

        Map<String, Object> state() {
            return obj("id", id, "filename", filename, "extension", extension, "category", category, "tags", tags,
                "visibility", visibility, "user_id", userId, "size", size, "uploaded", uploaded.toString());
        }

        static FileRec from(Map<String, Object> m) {
            FileRec f = new FileRec();
            f.id = str(m, "id"); f.filename = str(m, "filename"); f.extension = str(m, "extension");
            f.category = str(m, "category"); f.tags = str(m, "tags"); f.visibility = str(m, "visibility");
            f.userId = str(m, "user_id"); f.size = lng(m, "size", 0); f.uploaded = Instant.parse(str(m, "uploaded"));
            return f;
        }
    }

    static final class Token {
        String token, userId, device;
        Instant expires;

        Map<String, Object> state() { return obj("token", token, "user_id", userId, "device", device, "expires", expires.toString()); }

        static Token from(Map<String, Object> m) {
            Token t = new Token();
            t.token = str(m, "token"); t.userId = str(m, "user_id"); t.device = str(m, "device");
            t.expires = Instant.parse(str(m, "expires"));
            return t;
        }
    }

    static final class Upload {
        String id, userId, filename, name, storedName, category, visibility, tags;
        long size, received;

        Map<String, Object> state() {
            return obj("id", id, "user_id", userId, "filename", filename, "name", name, "stored_name", storedName,
                "category", category, "visibility", visibility, "tags", tags, "size", size, "received", received);
        }

        static Upload from(Map<String, Object> m) {
            Upload u = new Upload();
            u.id = str(m, "id"); u.userId = str(m, "user_id"); u.filename = str(m, "filename"); u.name = str(m, "name");
            u.storedName = str(m, "stored_name"); u.category = str(m, "category"); u.visibility = str(m, "visibility");
            u.tags = str(m, "tags"); u.size = lng(m, "size", 0); u.received = lng(m, "received", 0);
            return u;
        }
    }

    static final class WebCode {
        String userId, next;
        Instant expires;
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** An error answer: JSON {"error": ...} (plus extra fields) for the API, a small HTML page elsewhere. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> body;
        final boolean html;

        Fail(int status, Map<String, Object> body) { this(status, body, false); }

        Fail(int status, Map<String, Object> body, boolean html) {
            super(String.valueOf(body.get("error")), null, false, false);
            this.status = status;
            this.body = body;
            this.html = html;
        }
    }

    private static Fail fail(int status, String message) { return new Fail(status, obj("error", message)); }

    private static Fail htmlFail(int status, String message) { return new Fail(status, obj("error", message), true); }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, Json.write(body).getBytes(UTF_8));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, status, ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
            + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
    }

    /** Sends a file, honouring a single "Range: bytes=a-b" request with 206. */
    private static void sendFile(HttpExchange ex, Path p, String type, String disposition, String name) throws IOException {
        long length = Files.size(p), start = 0, end = length - 1;
        int status = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Disposition", disposition + "; filename=\"" + name.replaceAll("[^\\x20-\\x7e]|\"", "_")
            + "\"; filename*=UTF-8''" + enc(name));
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", 2);
            try {
                if (r[0].isEmpty()) start = Math.max(0, length - Long.parseLong(r[1]));
                else {
                    start = Long.parseLong(r[0]);
                    if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw fail(416, "Bad Range header.");
            }
            if (start >= length || start > end) {
                h.set("Content-Range", "bytes */" + length);
                throw fail(416, "The range is outside the file.");
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = Math.max(0, end - start + 1);
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) return;
        try (FileChannel channel = FileChannel.open(p); OutputStream out = ex.getResponseBody()) {
            channel.position(start);
            InputStream in = Channels.newInputStream(channel);
            byte[] buffer = new byte[64 * 1024];
            for (long left = count; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static byte[] readBody(HttpExchange ex, long max) throws IOException {
        byte[] body = ex.getRequestBody().readNBytes((int) Math.min(Integer.MAX_VALUE - 16, max + 1));
        if (body.length > max) throw fail(413, "The request body is larger than " + max + " bytes.");
        return body;
    }

    private static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        try {
            if (Json.parse(new String(readBody(ex, 1 << 20), UTF_8)) instanceof Map<?, ?> m) return asMap(m);
        } catch (IllegalArgumentException e) {
            throw fail(400, "The body is not valid JSON: " + e.getMessage());
        }
        throw fail(400, "The body must be a JSON object.");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            q.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private static List<String> segments(String rest) {
        List<String> out = new ArrayList<>();
        for (String s : rest.split("/")) out.add(decodePath(s));
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    private static String decodePath(String raw) {
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            throw fail(400, "Bad percent-encoding in the path.");
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host);
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean flag(String v) {
        return v != null && List.of("1", "true", "yes", "on").contains(v.trim().toLowerCase(Locale.ROOT));
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1);
    }

    private static String kind(String extension) {
        String e = extension.toLowerCase(Locale.ROOT);
        if (IMAGE.contains(e)) return "image";
        if (VIDEO.contains(e)) return "video";
        if (AUDIO.contains(e)) return "audio";
        if (e.equals("pdf")) return "document";
        if (TEXT.contains(e)) return "text";
        return ARCHIVE.contains(e) ? "archive" : "file";
    }

    /** The library filter a file's kind falls under, besides its own category. */
    private static String pseudoCategory(FileRec f) {
        return switch (kind(f.extension)) {
            case "image" -> "images";
            case "video" -> "videos";
            case "audio" -> "music";
            case "archive" -> "archive";
            default -> "";
        };
    }

    private static String contentType(String extension) {
        return TYPES.getOrDefault(extension.toLowerCase(Locale.ROOT), "application/octet-stream");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256Hex(String s) { return sha256Hex(s.getBytes(UTF_8)); }

    private static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String fileId, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(streamKey, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((fileId + ":" + expires).getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean signatureValid(String fileId, String expires, String sig) {
        if (expires == null || sig == null) return false;
        try {
            long at = Long.parseLong(expires);
            return at > Instant.now().getEpochSecond()
                && MessageDigest.isEqual(sign(fileId, at).getBytes(UTF_8), sig.getBytes(UTF_8));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static byte[] readAll(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- JSON

    /** Builds an ordered map from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) { return o instanceof List<?> l ? (List<Object>) l : List.of(); }

    /** A value as text: numbers without a trailing ".0", null or absent as "". */
    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return v == null ? "" : v.toString();
    }

    /** The key's text, or null when the key is absent or JSON null. */
    static String text(Map<String, Object> m, String key) { return m.get(key) == null ? null : str(m, key); }

    static long lng(Map<String, Object> m, String key, long fallback) {
        try {
            return m.get(key) == null ? fallback : Long.parseLong(str(m, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A minimal JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw j.error("trailing characters");
            return v;
        }

        private IllegalArgumentException error(String what) { return new IllegalArgumentException(what + " at " + i); }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean take(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!take(c)) throw error("expected '" + c + "'"); }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    space();
                    if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d{1,18}") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            i++; // the opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("bad escape");
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error("bad escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection<?> c) {
                b.append('[');
                boolean first = true;
                for (Object item : c) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, item);
                }
                b.append(']');
            } else quote(b, o.toString());
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
