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

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class HubServer {
    private static final String API = "/api/v1/", COOKIE = "hub_session";
    private static final List<String> CATEGORIES = List.of("images", "videos", "music", "games", "misc", "archive");
    private static final List<String> VISIBILITIES = List.of("public", "unlisted", "members", "private");
    private static final Map<String, Object> VISIBILITY_LABELS = obj(
        "public", "Public", "unlisted", "Unlisted", "members", "Members Only", "private", "Private");
    private static final List<String> SORTS = List.of("name", "name_desc", "newest", "oldest");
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
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        for (String pair : ("txt=text/plain log=text/plain md=text/markdown csv=text/csv json=application/json"
            + " xml=application/xml pdf=application/pdf zip=application/zip png=image/png jpg=image/jpeg jpeg=image/jpeg"
            + " gif=image/gif webp=image/webp bmp=image/bmp mp4=video/mp4 m4v=video/mp4 webm=video/webm"
            + " mov=video/quicktime mkv=video/x-matroska mp3=audio/mpeg wav=audio/wav ogg=audio/ogg m4a=audio/mp4"
            + " flac=audio/flac aac=audio/aac").split(" ")) {
            String type = pair.substring(pair.indexOf('=') + 1);
            TYPES.put(pair.substring(0, pair.indexOf('=')), type.startsWith("text/") ? type + "; charset=utf-8" : type);
        }
    }
    private static final Pattern SAVE_ID = Pattern.compile("[a-z0-9_-]{1,50}"), UPLOAD_ID = Pattern.compile("[0-9a-f]{32}"),
        RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    private static final Duration TOKEN_LIFE = Duration.ofDays(30), CODE_LIFE = Duration.ofSeconds(60), STREAM_LIFE = Duration.ofHours(6);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dataDir, stubDir;
    private final Map<String, User> users = new LinkedHashMap<>();       // by id
    private final Map<String, FileRec> files = new LinkedHashMap<>();    // by id
    private final Map<String, Token> tokens = new HashMap<>();           // by token text
    private final Map<String, Upload> uploads = new HashMap<>();         // by upload id
    private final Map<String, WebCode> codes = new HashMap<>();          // web-session codes, in memory only
    private final Map<String, String> webSessions = new HashMap<>();     // cookie value -> user id, in memory only
    private final Map<String, Deque<Instant>> failedLogins = new HashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final byte[] streamKey = new byte[32];
    private int nextUserId = 1, nextFileId = 1;
    private List<Object> games = List.of(), gameCategories = List.of();
    private volatile int chunkSize = 64 * 1024;
    private volatile List<Integer> recentLimits = RECENT_LIMITS;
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
        server.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "hub-http"); t.setDaemon(true); return t; });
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
            if (Files.isRegularFile(dir.resolve("stubs/hubserver/games.json"))) return dir.resolve("stubs/hubserver");
        }
        return Path.of("stubs/hubserver");
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public Path dataDir() { return dataDir; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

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
        u.passwordHash = sha256Hex((u.salt + ":" + password).getBytes(UTF_8));
        u.canUpload = canUpload; u.admin = isAdmin; u.verified = verified || isAdmin;
        users.put(u.id, u);
        persist();
        return u.id;
    }

    /** Stores a file as uploaded by [ownerUsername] now; returns its id. */
    public synchronized String addFile(String ownerUsername, String filename, byte[] bytes, String category, String visibility) {
        User owner = requireUser(ownerUsername);
        if (!CATEGORIES.contains(category) || !VISIBILITIES.contains(visibility) || filename.isBlank()) {
            throw new IllegalArgumentException("bad category, visibility or name");
        }
        FileRec f = newFile(filename, category, "", visibility, owner.id, bytes.length);
        io(() -> Files.write(blob(f.id), bytes));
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
        return files.containsKey(id) ? io(() -> Files.readAllBytes(blob(id))) : null;
    }

    /** Open upload sessions: upload id to bytes received. */
    public synchronized Map<String, Long> uploads() {
        Map<String, Long> out = new LinkedHashMap<>();
        uploads.values().forEach(u -> out.put(u.id, u.received));
        return out;
    }

    /** The cloud save [username] keeps for [gameId], or null when none. */
    public synchronized byte[] save(String username, String gameId) {
        Path p = savePath(requireUser(username), gameId);
        return Files.isRegularFile(p) ? io(() -> Files.readAllBytes(p)) : null;
    }

    public synchronized void putSave(String username, String gameId, byte[] bytes) {
        writeSave(savePath(requireUser(username), gameId), bytes);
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

    /** The recents limits offered to the app (5, 10, 20, 50 and 100 unless set). */
    public void setRecentLimits(List<Integer> limits) { recentLimits = List.copyOf(limits); }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        requestCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        try {
            try {
                route(ex, path);
            } catch (Fail f) {
                if (f.html) {
                    html(ex, f.status, "Error " + f.status, "<p>" + esc(f.getMessage()) + "</p>");
                } else {
                    if (f.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                    json(ex, f.status, f.body);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                json(ex, 500, obj("error", "Server error: " + e));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        if (path.startsWith(API)) api(ex, ex.getRequestMethod(), segments(path.substring(API.length())));
        else if (path.equals("/auth/web-session/redeem")) redeem(ex);
        else if (path.startsWith("/roms/")) rom(ex, decodePath(path.substring("/roms/".length())));
        else if (path.startsWith("/f/")) share(ex, decodePath(path.substring(3)));
        else if (path.equals("/")) html(ex, 200, "File hub stand-in", "<p>The API is under <code>" + API + "</code>.</p>");
        else gamePage(ex, decodePath(path));
    }

    /** Each API call: authentication and request bodies are read here, then a handler answers from the state. */
    private void api(HttpExchange ex, String method, List<String> s) throws IOException {
        boolean hasId = s.size() > 1 && List.of("files", "uploads", "saves").contains(s.get(0))
            && !List.of("recent", "options").contains(s.get(1));
        String id = hasId ? s.get(1) : "";
        List<String> shape = new ArrayList<>(s);
        if (hasId) shape.set(1, "*");
        String origin = origin(ex);
        switch (method + " " + String.join("/", shape)) {
            case "POST auth/login" -> json(ex, 200, login(jsonBody(ex)));
            case "POST auth/logout" -> json(ex, 200, logout(auth(ex), bearer(ex)));
            case "POST auth/web-session" -> json(ex, 200, webSession(auth(ex), jsonBody(ex), origin));
            case "GET me" -> json(ex, 200, obj("user", auth(ex).json()));
            case "GET files" -> json(ex, 200, listFiles(auth(ex), query(ex), origin));
            case "GET files/recent" -> json(ex, 200, recentFiles(auth(ex), query(ex), origin));
            case "GET files/*" -> json(ex, 200, fileDetail(auth(ex), id, origin));
            case "PATCH files/*" -> json(ex, 200, updateFile(auth(ex), id, jsonBody(ex), origin));
            case "DELETE files/*" -> json(ex, 200, deleteFile(auth(ex), id));
            case "GET files/*/download", "GET files/*/thumbnail", "GET files/*/stream",
                 "HEAD files/*/download", "HEAD files/*/stream" -> fileContent(ex, id, s.get(2));
            case "GET uploads/options" -> json(ex, 200, uploadOptions(auth(ex)));
            case "POST uploads" -> json(ex, 201, startUpload(auth(ex), jsonBody(ex)));
            case "GET uploads/*" -> json(ex, 200, uploadJson(ownUpload(auth(ex), id)));
            case "PUT uploads/*" -> json(ex, 200, putChunk(auth(ex), id, uploadOffset(ex), readBody(ex, maxChunk())));
            case "DELETE uploads/*" -> json(ex, 200, cancelUpload(auth(ex), id));
            case "POST uploads/*/complete" -> json(ex, 201, completeUpload(auth(ex), id, origin));
            case "GET games" -> json(ex, 200, listGames(optionalAuth(ex), origin));
            case "GET saves/*/sav" -> getSave(ex, auth(ex), id);
            case "PUT saves/*/sav" -> json(ex, 200, putSave(auth(ex), id, readBody(ex, MAX_SAVE_BYTES)));
            default -> throw fail(404, "No such endpoint: " + method + " " + API + String.join("/", s));
        }
    }

    // ---------------------------------------------------------------- sign-in

    private synchronized Object login(Map<String, Object> body) {
        String username = str(body, "username").trim(), password = str(body, "password");
        if (username.isEmpty() || password.isEmpty()) throw fail(400, "Username and password are required.");
        Instant now = Instant.now();
        Deque<Instant> recent = failedLogins.computeIfAbsent(username.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>());
        recent.removeIf(t -> t.isBefore(now.minusSeconds(60)));
        if (recent.size() >= 5) throw fail(429, "Too many sign-in attempts. Try again in a minute.");
        User u = userByName(username);
        if (u == null || !u.passwordHash.equals(sha256Hex((u.salt + ":" + password).getBytes(UTF_8)))) {
            recent.add(now);
            throw fail(401, "Wrong username or password.");
        }
        recent.clear();
        Token t = new Token();
        t.token = hex(32); t.userId = u.id; t.device = str(body, "device_name");
        t.expires = now.plus(TOKEN_LIFE).truncatedTo(ChronoUnit.SECONDS);
        tokens.put(t.token, t);
        persist();
        return obj("token", t.token, "token_type", "Bearer", "expires_at", t.expires.toString(), "user", u.json());
    }

    private synchronized Object logout(User u, String token) {
        tokens.remove(token);
        persist();
        return obj("ok", true);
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

    private synchronized Object listFiles(User u, Map<String, String> q, String origin) {
        int limit = Math.max(1, Math.min(100, intParam(q, "limit", 25))), offset = Math.max(0, intParam(q, "offset", 0));
        String sort = SORTS.contains(q.getOrDefault("sort", "")) ? q.get("sort") : "name";
        String uploader = q.getOrDefault("uploader", "").trim();
        User byUploader = uploader.isEmpty() ? null : uploader.equals("me") ? u : userByName(uploader);
        boolean canShow = u.admin || byUploader == u, show = canShow && flag(q.get("show_unlisted"));
        String category = q.getOrDefault("category", "").trim().toLowerCase(Locale.ROOT);
        String[] terms = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        Stream<FileRec> s = files.values().stream().filter(f -> listed(u, f, show));
        if (!uploader.isEmpty()) s = s.filter(f -> byUploader != null && f.userId.equals(byUploader.id));
        if (!category.isEmpty()) s = s.filter(f -> f.category.equalsIgnoreCase(category) || pseudoCategory(f).equals(category));
        s = s.filter(f -> Stream.of(terms).allMatch(t -> (f.filename + " " + f.tags).toLowerCase(Locale.ROOT).contains(t)));
        List<Object> page = s.sorted(order(sort)).skip(offset).limit(limit).map(f -> (Object) fileJson(f, u, origin)).toList();
        return obj("files", page, "limit", limit, "offset", offset, "sort", sort, "show_unlisted", show, "can_show_unlisted", canShow);
    }

    /** The newest files; only admins may ask for unlisted ones here. */
    private synchronized Object recentFiles(User u, Map<String, String> q, String origin) {
        int asked = intParam(q, "limit", RECENT_DEFAULT), limit = recentLimits.contains(asked) ? asked : RECENT_DEFAULT;
        boolean show = u.admin && flag(q.get("show_unlisted"));
        List<Object> list = files.values().stream().filter(f -> listed(u, f, show)).sorted(order("newest"))
            .limit(limit).map(f -> (Object) fileJson(f, u, origin)).toList();
        return obj("files", list, "limit", limit, "show_unlisted", show, "can_show_unlisted", u.admin,
            "default_limit", RECENT_DEFAULT, "allowed_limits", recentLimits);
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
        boolean own = u != null && f.userId.equals(u.id);
        return switch (f.visibility) {
            case "public", "unlisted" -> true;
            case "members" -> own || (u != null && u.member());
            default -> own || (u != null && u.admin);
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

    /** A file as the app reads it; API links are site-relative, the share link is absolute. */
    private Map<String, Object> fileJson(FileRec f, User viewer, String origin) {
        String base = API + "files/" + enc(f.id), kind = kind(f.extension);
        User owner = users.get(f.userId);
        Map<String, Object> m = obj("id", f.id, "filename", f.filename, "extension", f.extension, "kind", kind,
            "size", f.size, "category", f.category, "tags", f.tags, "visibility", f.visibility,
            "visibility_label", VISIBILITY_LABELS.get(f.visibility), "date_uploaded", f.uploaded.toString(),
            "user_id", f.userId, "uploader_username", owner.username, "uploader_name", owner.displayname,
            "download_url", base + "/download", "thumbnail_url", kind.equals("image") ? base + "/thumbnail" : null,
            "share_url", origin + "/f/" + enc(f.id), "can_edit", canEdit(viewer, f));
        if (kind.equals("audio") || kind.equals("video")) {
            // A signed link that plays without the token until it expires.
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

    private synchronized Object fileDetail(User u, String id, String origin) {
        return obj("file", fileJson(visibleFile(u, id), u, origin));
    }

    private synchronized Object updateFile(User u, String id, Map<String, Object> body, String origin) {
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
            if (!extension(f.filename).isEmpty()) f.extension = extension(f.filename); // else the old one stays
        }
        if (category != null) f.category = category.trim();
        if (visibility != null) f.visibility = visibility.trim();
        if (tags != null) f.tags = tags.trim();
        persist();
        return obj("file", fileJson(f, u, origin));
    }

    private synchronized Object deleteFile(User u, String id) {
        FileRec f = visibleFile(u, id);
        if (!canEdit(u, f)) throw fail(403, "You can't delete this file.");
        files.remove(id);
        io(() -> Files.deleteIfExists(blob(id)));
        persist();
        return obj("ok", true);
    }

    private void fileContent(HttpExchange ex, String id, String what) throws IOException {
        Map<String, String> q = query(ex);
        FileRec f;
        synchronized (this) {
            boolean signed = what.equals("stream") && signatureValid(id, q.get("expires"), q.get("sig"));
            User u = signed ? null : auth(ex);
            f = files.get(id);
            if (f == null || (!signed && !canView(u, f))) throw fail(404, "File not found.");
            if (what.equals("thumbnail") && !kind(f.extension).equals("image")) throw fail(404, "This file has no thumbnail.");
        }
        sendFile(ex, blob(f.id), contentType(f.extension), what.equals("download") ? "attachment" : "inline", f.fullName());
    }

    /** The share link: public and unlisted files open without signing in. */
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

    private Object uploadOptions(User u) {
        return obj("can_upload", u.canUpload, "categories", CATEGORIES, "default_category", "misc",
            "visibilities", VISIBILITIES, "default_visibility", "public", "visibility_labels", VISIBILITY_LABELS,
            "max_bytes", maxBytes, "max_filename_length", MAX_NAME_BYTES, "blocked_extensions", BLOCKED,
            "chunk_size", chunkSize, "max_chunk_size", maxChunk());
    }

    private synchronized Object startUpload(User u, Map<String, Object> body) {
        if (!u.canUpload) throw fail(403, "Your account can't upload files.");
        Upload up = new Upload();
        up.filename = str(body, "filename");
        up.name = str(body, "name").trim();
        up.category = str(body, "category").isBlank() ? "misc" : str(body, "category").trim();
        up.visibility = str(body, "visibility").isBlank() ? "public" : str(body, "visibility").trim();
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
        up.id = hex(16); up.userId = u.id;
        io(() -> Files.write(part(up.id), new byte[0]));
        uploads.put(up.id, up);
        persist();
        return uploadJson(up);
    }

    private synchronized Upload ownUpload(User u, String id) {
        Upload up = UPLOAD_ID.matcher(id).matches() ? uploads.get(id) : null;
        if (up == null || !up.userId.equals(u.id)) throw fail(404, "No such upload.");
        return up;
    }

    private synchronized Map<String, Object> uploadJson(Upload up) {
        return obj("upload_id", up.id, "filename", up.filename, "name", up.name, "stored_name", up.storedName,
            "category", up.category, "visibility", up.visibility, "tags", up.tags, "size", up.size,
            "received", up.received, "chunk_size", chunkSize, "max_chunk_size", maxChunk());
    }

    private static long uploadOffset(HttpExchange ex) {
        try {
            return Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("Upload-Offset")).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "The Upload-Offset header is missing or not a number.");
        }
    }

    private synchronized Object putChunk(User u, String id, long offset, byte[] chunk) {
        Upload up = ownUpload(u, id);
        if (offset != up.received) {
            throw new Fail(409, obj("error", "Upload-Offset " + offset + " does not match the " + up.received
                + " bytes received.", "received", up.received));
        }
        if (up.received + chunk.length > up.size) throw fail(400, "The chunk runs past the announced size.");
        io(() -> Files.write(part(id), chunk, StandardOpenOption.APPEND));
        up.received += chunk.length;
        persist();
        return uploadJson(up);
    }

    private synchronized Object cancelUpload(User u, String id) {
        uploads.remove(ownUpload(u, id).id);
        io(() -> Files.deleteIfExists(part(id)));
        persist();
        return obj("ok", true);
    }

    private synchronized Object completeUpload(User u, String id, String origin) {
        Upload up = ownUpload(u, id);
        if (up.received != up.size) {
            throw new Fail(409, obj("error", "The upload isn't finished: " + up.received + " of " + up.size
                + " bytes received.", "received", up.received));
        }
        FileRec f = newFile(up.storedName, up.category, up.tags, up.visibility, u.id, up.size);
        io(() -> Files.move(part(id), blob(f.id), StandardCopyOption.REPLACE_EXISTING));
        uploads.remove(id);
        files.put(f.id, f);
        persist();
        return obj("file", fileJson(f, u, origin));
    }

    private FileRec newFile(String filename, String category, String tags, String visibility, String userId, long size) {
        FileRec f = new FileRec();
        f.id = String.valueOf(nextFileId++);
        f.filename = filename; f.extension = extension(filename); f.category = category; f.tags = tags;
        f.visibility = visibility; f.userId = userId; f.size = size;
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
            if (BLOCKED.contains(parts[i].trim())) return "Executable, web page, script or server configuration files are not allowed.";
        }
        return null;
    }

    private static void check(String problem) { if (problem != null) throw fail(400, problem); }

    // ---------------------------------------------------------------- games, web sessions, saves

    /** The catalogue is open to visitors ([u] may be null); site-relative links become absolute for this host. */
    private Object listGames(User u, String origin) {
        List<Object> list = new ArrayList<>();
        for (Object g : games) {
            Map<String, Object> game = new LinkedHashMap<>(asMap(g));
            for (String key : List.of("rom_url", "bios_url", "thumbnail")) {
                if (game.get(key) instanceof String url && url.startsWith("/")) game.put(key, origin + url);
            }
            list.add(game);
        }
        return obj("games", list, "categories", gameCategories);
    }

    private synchronized Object webSession(User u, Map<String, Object> body, String origin) {
        String next = str(body, "next").trim();
        if (!next.startsWith("/") || next.startsWith("//") || next.contains("://") || next.contains("\\")) {
            throw fail(400, "next must be a path on this site.");
        }
        codes.values().removeIf(old -> old.expires.isBefore(Instant.now()));
        WebCode c = new WebCode();
        c.userId = u.id; c.next = next;
        c.expires = Instant.now().plus(CODE_LIFE);
        String code = hex(16), redeem = "/auth/web-session/redeem?code=" + code;
        codes.put(code, c);
        return obj("code", code, "expires_in", CODE_LIFE.toSeconds(), "redeem_path", redeem, "redeem_url", origin + redeem);
    }

    /** Trades a one-time code for a session cookie, then forwards to the page the code was made for. */
    private void redeem(HttpExchange ex) throws IOException {
        String code = query(ex).get("code"), sid = hex(16);
        WebCode c;
        synchronized (this) {
            c = code == null ? null : codes.remove(code);
            if (c == null || c.expires.isBefore(Instant.now()) || !users.containsKey(c.userId)) {
                throw htmlFail(400, "This sign-in link expired or was already used. Go back and try again.");
            }
            webSessions.put(sid, c.userId);
        }
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly; SameSite=Lax");
        ex.getResponseHeaders().set("Location", c.next);
        ex.sendResponseHeaders(302, -1);
    }

    /** A game's page (at its play_path) for a signed-in browser: a stand-in, no player runs here. */
    private void gamePage(HttpExchange ex, String path) throws IOException {
        Map<String, Object> game = null;
        for (Object g : games) {
            Map<String, Object> m = asMap(g);
            if ((str(m, "play_path").startsWith("/") ? str(m, "play_path") : "/games/" + str(m, "id")).equals(path)) game = m;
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
        StringBuilder body = new StringBuilder("<p>Signed in as " + esc(u.username)
            + ". This stand-in page takes the place of the game's player.</p><ul>");
        for (String key : List.of("id", "system", "core", "player", "aspect", "rom_url")) {
            if (!str(game, key).isEmpty()) body.append("<li>").append(key).append(": ").append(esc(str(game, key))).append("</li>");
        }
        html(ex, 200, title, body.append("</ul>").toString());
    }

    /** A ROM or BIOS file from roms/, with an ETag so the app's cache can ask If-None-Match. */
    private void rom(HttpExchange ex, String name) throws IOException {
        Path p = stubDir.resolve("roms").resolve(name.isEmpty() ? "-" : name);
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(p)) {
            throw htmlFail(404, "No such ROM.");
        }
        String etag = "\"" + sha256Hex(Files.readAllBytes(p)).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        sendFile(ex, p, contentType(extension(name)), "inline", name);
    }

    /** Saves are kept per user and game id; the app only sends ids made of [a-z0-9_-]. */
    private Path savePath(User u, String gameId) {
        if (!SAVE_ID.matcher(gameId).matches()) throw fail(400, "Bad game id: " + gameId);
        return dataDir.resolve("saves").resolve(u.id).resolve(gameId + ".sav");
    }

    private void getSave(HttpExchange ex, User u, String gameId) throws IOException {
        byte[] data;
        Instant modified;
        synchronized (this) {
            Path p = savePath(u, gameId);
            if (!Files.isRegularFile(p)) throw fail(404, "No save is stored for this game.");
            data = Files.readAllBytes(p);
            modified = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS);
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, 200, data);
    }

    private synchronized Object putSave(User u, String gameId, byte[] data) {
        Path p = savePath(u, gameId);
        if (data.length == 0) throw fail(400, "The save is empty.");
        return obj("updated_at", writeSave(p, data).toString(), "size", data.length);
    }

    private static Instant writeSave(Path p, byte[] data) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
        io(() -> Files.createDirectories(p.getParent()));
        io(() -> Files.write(tmp, data));
        io(() -> Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING));
        io(() -> Files.setLastModifiedTime(p, FileTime.from(now)));
        return now;
    }

    // ---------------------------------------------------------------- state on disk

    private Path blob(String fileId) { return dataDir.resolve("files").resolve(fileId); }

    private Path part(String uploadId) { return dataDir.resolve("uploads").resolve(uploadId + ".part"); }

    private User userByName(String username) {
        return users.values().stream().filter(u -> u.username.equalsIgnoreCase(username.trim())).findFirst().orElse(null);
    }

    private User requireUser(String username) {
        User u = userByName(username);
        if (u == null) throw new IllegalArgumentException("no such user: " + username);
        return u;
    }

    /** Writes users, files, tokens and upload sessions to <dataDir>/state.json. */
    private synchronized void persist() {
        String state = Json.write(obj("next_user_id", nextUserId, "next_file_id", nextFileId,
            "users", users.values().stream().map(HubServer::fields).toList(),
            "files", files.values().stream().map(HubServer::fields).toList(),
            "tokens", tokens.values().stream().map(HubServer::fields).toList(),
            "uploads", uploads.values().stream().map(HubServer::fields).toList()));
        Path tmp = dataDir.resolve("state.json.tmp");
        io(() -> Files.writeString(tmp, state));
        io(() -> Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING));
    }

    private void load() throws IOException {
        Path p = dataDir.resolve("state.json");
        if (!Files.isRegularFile(p)) return;
        Map<String, Object> s = asMap(Json.parse(Files.readString(p)));
        nextUserId = (int) lng(s, "next_user_id", 1);
        nextFileId = (int) lng(s, "next_file_id", 1);
        asList(s.get("users")).forEach(o -> { User u = record(User.class, o); users.put(u.id, u); });
        asList(s.get("files")).forEach(o -> { FileRec f = record(FileRec.class, o); files.put(f.id, f); });
        asList(s.get("tokens")).forEach(o -> { Token t = record(Token.class, o); tokens.put(t.token, t); });
        asList(s.get("uploads")).forEach(o -> { Upload u = record(Upload.class, o); uploads.put(u.id, u); });
    }

    /** A state record's fields (String, long, boolean, Instant) as a map, and back. */
    private static Map<String, Object> fields(Object rec) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Field f : rec.getClass().getDeclaredFields()) {
            if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
            Object v = io(() -> f.get(rec));
            m.put(f.getName(), v instanceof Instant ? v.toString() : v);
        }
        return m;
    }

    private static <T> T record(Class<T> type, Object state) {
        Map<String, Object> m = asMap(state);
        T rec = io(() -> type.getDeclaredConstructor().newInstance());
        for (Field f : type.getDeclaredFields()) {
            if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            String v = str(m, f.getName());
            Object value = t == long.class ? lng(m, f.getName(), 0) : t == boolean.class ? flag(v) : t == Instant.class ? Instant.parse(v) : v;
            io(() -> { f.set(rec, value); return null; });
        }
        return rec;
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
    }

    static final class FileRec {
        String id, filename, extension, category, tags, visibility, userId;
        long size;
        Instant uploaded;

        long number() { return Long.parseLong(id); }

        String fullName() {
            boolean has = extension.isEmpty() || filename.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT));
            return has ? filename : filename + "." + extension;
        }
    }

    static final class Token { String token, userId, device; Instant expires; }

    static final class Upload { String id, userId, filename, name, storedName, category, visibility, tags; long size, received; }

    static final class WebCode { String userId, next; Instant expires; }

    // ---------------------------------------------------------------- HTTP helpers

    /** An error answer: JSON {"error": ...} (plus extra fields) for the API, a small HTML page elsewhere. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient Map<String, Object> body;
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

    interface IoCall<T> { T call() throws Exception; }

    /** Runs [call], turning checked exceptions into unchecked ones. */
    private static <T> T io(IoCall<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw e instanceof RuntimeException r ? r : e instanceof IOException i ? new UncheckedIOException(i) : new IllegalStateException(e);
        }
    }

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

    /** Sends a file, honouring a single "Range: bytes=a-b" with 206. */
    private static void sendFile(HttpExchange ex, Path p, String type, String disposition, String name) throws IOException {
        long length = Files.size(p), start = 0, end = length - 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Disposition", disposition + "; filename=\"" + name.replaceAll("[^\\x20-\\x7e]|\"", "_")
            + "\"; filename*=UTF-8''" + enc(name));
        Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        boolean partial = r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty());
        if (partial) {
            if (r.group(1).isEmpty()) start = Math.max(0, length - Long.parseLong(r.group(2)));
            else start = Long.parseLong(r.group(1));
            if (!r.group(1).isEmpty() && !r.group(2).isEmpty()) end = Math.min(end, Long.parseLong(r.group(2)));
            if (start >= length || start > end) {
                h.set("Content-Range", "bytes */" + length);
                throw fail(416, "The range is outside the file.");
            }
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = Math.max(0, end - start + 1);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) h.set("Content-Length", String.valueOf(count));
        ex.sendResponseHeaders(partial ? 206 : 200, head || count == 0 ? -1 : count);
        if (head || count == 0) return;
        try (FileChannel channel = FileChannel.open(p); OutputStream out = ex.getResponseBody()) {
            WritableByteChannel target = Channels.newChannel(out);
            for (long sent = 0, n = 1; sent < count && n > 0; sent += n) n = channel.transferTo(start + sent, count - sent, target);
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
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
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
        return ex.getRequestHeaders().getOrDefault("Cookie", List.of()).stream().flatMap(h -> Stream.of(h.split(";")))
            .map(c -> c.trim().split("=", 2)).filter(kv -> kv.length == 2 && kv[0].equals(name)).map(kv -> kv[1]).findFirst().orElse(null);
    }

    private String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host);
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        String v = q.getOrDefault(key, "").trim();
        return v.matches("-?\\d{1,9}") ? Integer.parseInt(v) : fallback;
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
        return IMAGE.contains(e) ? "image" : VIDEO.contains(e) ? "video" : AUDIO.contains(e) ? "audio"
            : e.equals("pdf") ? "document" : TEXT.contains(e) ? "text" : ARCHIVE.contains(e) ? "archive" : "file";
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

    /** [bytes] random bytes as lowercase hex. */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256Hex(byte[] data) {
        return HexFormat.of().formatHex(io(() -> MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private String sign(String fileId, long expires) {
        Mac mac = io(() -> Mac.getInstance("HmacSHA256"));
        io(() -> { mac.init(new SecretKeySpec(streamKey, "HmacSHA256")); return null; });
        return HexFormat.of().formatHex(mac.doFinal((fileId + ":" + expires).getBytes(UTF_8)));
    }

    private boolean signatureValid(String fileId, String expires, String sig) {
        if (expires == null || sig == null || !expires.matches("\\d{1,12}")) return false;
        long at = Long.parseLong(expires);
        return at > Instant.now().getEpochSecond() && MessageDigest.isEqual(sign(fileId, at).getBytes(UTF_8), sig.getBytes(UTF_8));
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

    /** A value as text: whole numbers without ".0"; null or absent as "". */
    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        return v == null ? "" : v.toString();
    }

    /** The key's text, or null when the key is absent or JSON null. */
    static String text(Map<String, Object> m, String key) { return m.get(key) == null ? null : str(m, key); }

    static long lng(Map<String, Object> m, String key, long fallback) {
        String v = str(m, key).trim();
        return v.matches("-?\\d{1,18}") ? Long.parseLong(v) : fallback;
    }

    /** A minimal JSON reader (to Map, List, String, Long, Double, Boolean, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (j.skip() < text.length()) throw j.error("trailing characters");
            return v;
        }

        private IllegalArgumentException error(String what) { return new IllegalArgumentException(what + " at " + i); }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean take(char c) {
            boolean match = skip() < s.length() && s.charAt(i) == c;
            if (match) i++;
            return match;
        }

        private void expect(char c) { if (!take(c)) throw error("expected '" + c + "'"); }

        private Object value() {
            if (skip() >= s.length()) throw error("unexpected end");
            if (take('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    expect('"');
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (take('[')) {
                List<Object> l = new ArrayList<>();
                if (take(']')) return l;
                do l.add(value()); while (take(','));
                expect(']');
                return l;
            }
            if (take('"')) return string();
            for (String word : List.of("true", "false", "null")) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        /** The rest of a string whose opening quote was read. */
        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                if (e == 'u') {
                    if (i + 4 > s.length()) throw error("bad escape");
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    b.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e);
                }
            }
            return b.toString();
        }

        private char next() {
            if (i >= s.length()) throw error("unterminated string");
            return s.charAt(i++);
        }

        static String write(Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map<?, ?> m) {
                return m.entrySet().stream().map(e -> quote(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
            }
            if (o instanceof Collection<?> c) return c.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            return quote(o.toString());
        }

        private static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
