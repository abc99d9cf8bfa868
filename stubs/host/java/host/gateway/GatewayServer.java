// Stand-in for the gateway server and sign-in service: serves on 127.0.0.1 (a free port) what the
// client asks of its gateway (see GATEWAY.md), from data it keeps: users from
// <data>/users.json, tokens it issues and checks, client registrations, the device policy,
// apps from <data>/apps/, notifications, acknowledgements and wipe confirmations, plus a
// multipart upload and file download for web apps' own calls. The sign-in pages and the OAuth2
// token endpoint are in SignInPages. <data> is the system property gateway.data, by default
// stubs/host/data under the working directory.
package host.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {

    public enum LoginMode { NORMAL, TICKET, OAUTH2, ANONYMOUS }

    /** The OAuth2 client id the gateway hands out in oauth2 mode. */
    public static final String OAUTH_CLIENT_ID = "mobile-client";
    static final String WIPE_PATH = "/v3/mobile/mdm/wipe/confirm";
    private static final String JSON = "application/json;charset=utf-8";
    private static final Pattern APP_FILE = Pattern.compile("/([^/]+)/(mobile\\.zip|icon\\.png)");

    /** A token the server issued: kind is otag, access, ticket, code, refresh or wipe. */
    static final class Grant {
        final String kind, user;
        final long expires;

        Grant(String kind, String user, long expires) {
            this.kind = kind;
            this.user = user;
            this.expires = expires;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Apps apps;
    private final Path filesDir;
    private final SignInPages pages = new SignInPages(this);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> clients = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> acks = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> wipes = new CopyOnWriteArrayList<>();
    private final List<Headers> fileRequestHeaders = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> policy;
    private volatile LoginMode mode = LoginMode.NORMAL;
    private volatile long tokenLifetimeMs = 3600_000L;
    private long seqNo = 0;

    private GatewayServer(Path data) throws IOException {
        for (Object u : (List<?>) Json.parse(Files.readString(data.resolve("users.json")))) {
            @SuppressWarnings("unchecked") Map<String, Object> user = (Map<String, Object>) u;
            users.put(user.get("userName").toString().toLowerCase(), user);
        }
        apps = new Apps(data.resolve("apps"));
        filesDir = Files.createTempDirectory("gateway-files");
        setPolicy(true, false, true, 86400);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a gateway on 127.0.0.1 at a free port, with the data of the gateway.data folder. */
    public static GatewayServer start() throws IOException {
        GatewayServer g = new GatewayServer(Paths.get(System.getProperty("gateway.data", "stubs/host/data")));
        g.http.start();
        return g;
    }

    /** Runs a gateway until killed; the optional argument is the login mode (normal, ticket, oauth2, anonymous). */
    public static void main(String[] args) throws Exception {
        GatewayServer g = start();
        if (args.length > 0) g.setLoginMode(LoginMode.valueOf(args[0].toUpperCase()));
        System.out.println("Gateway stand-in at " + g.url() + " (" + g.mode + " login)");
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- settings and records for tests ----

    public void setLoginMode(LoginMode m) {
        mode = m;
    }

    public LoginMode getLoginMode() {
        return mode;
    }

    /** How long issued session tokens, tickets and access tokens stay valid. */
    public void setTokenLifetime(long seconds) {
        tokenLifetimeMs = seconds * 1000;
    }

    public void setPolicy(boolean offlineAccessPermitted, boolean alertUserOnOfflineAccessUpdate,
                          boolean canStorePassword, long passwordExpirySeconds) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("offlineAccessPermitted", offlineAccessPermitted);
        p.put("alertUserOnOfflineAccessUpdate", alertUserOnOfflineAccessUpdate);
        p.put("canStorePassword", canStorePassword);
        p.put("passwordExpiry", passwordExpirySeconds);
        policy = p;
    }

    /** The policy as a push message carries it: the four keys, values as strings. */
    public Map<String, String> policyPushData() {
        Map<String, String> m = new LinkedHashMap<>();
        policy.forEach((k, v) -> m.put(k, String.valueOf(v)));
        return m;
    }

    public void setAppVersion(String app, String version, String upgradeVersion) {
        apps.set(app, "version", version);
        apps.set(app, "upgradeVersion", upgradeVersion);
    }

    public void setAppEnabled(String app, boolean enabled) {
        apps.set(app, "isEnabled", enabled);
    }

    /** Queues a notification for an app; returns its seqNo. message is the app's payload (may be null). */
    public synchronized long postNotification(String appName, String title, String body, String message) {
        long seq = ++seqNo;
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("title", title);
        n.put("body", body);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("seqNo", seq);
        d.put("created", System.currentTimeMillis());
        d.put("target", appName);
        d.put("summary", body);
        d.put("message", message == null ? "" : message);
        d.put("event", "");
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("notification", n);
        ev.put("data", d);
        ev.put("seqNo", seq);
        events.add(ev);
        return seq;
    }

    /** Back-dates a queued notification (epoch ms). */
    @SuppressWarnings("unchecked")
    public void setCreated(long seq, long created) {
        for (Map<String, Object> ev : events) {
            if (((Long) ev.get("seqNo")) == seq) ((Map<String, Object>) ev.get("data")).put("created", created);
        }
    }

    /** A queued notification as a push message carries it (for the push stand-in). */
    @SuppressWarnings("unchecked")
    public Map<String, String> pushData(long seq) {
        for (Map<String, Object> ev : events) {
            if (((Long) ev.get("seqNo")) != seq) continue;
            Map<String, Object> n = (Map<String, Object>) ev.get("notification");
            Map<String, Object> d = (Map<String, Object>) ev.get("data");
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("title", n.get("title"));
            shown.put("summary", n.get("body"));
            Map<String, String> m = new LinkedHashMap<>();
            m.put("seqNo", String.valueOf(seq));
            m.put("aw_target_app", d.get("target").toString());
            m.put("aw_droid_notification", Json.write(shown));
            m.put("message", d.get("message").toString());
            m.put("created", d.get("created").toString());
            return m;
        }
        throw new IllegalArgumentException("no notification " + seq);
    }

    /** Starts an admin wipe: the push data with actionUrl and a one-time token the device confirms with. */
    public Map<String, String> adminWipe() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mdmActionType", "wipe");
        m.put("actionUrl", url() + WIPE_PATH);
        m.put("oneTimeToken", issue("wipe", null, 24 * 3600_000L));
        return m;
    }

    public Map<String, Map<String, Object>> clients() {
        return new LinkedHashMap<>(clients);
    }

    public List<Map<String, Object>> acknowledgements() {
        return new ArrayList<>(acks);
    }

    public List<Map<String, String>> wipeConfirmations() {
        return new ArrayList<>(wipes);
    }

    /** The request headers of each GET /files/ request, oldest first. */
    public List<Headers> fileRequestHeaders() {
        return new ArrayList<>(fileRequestHeaders);
    }

    /** Where uploads are stored and /files/ serves from. */
    public Path filesDir() {
        return filesDir;
    }

    /** Plays the sign-in page: a ticket (ticket mode) or an OAuth2 code (oauth2 mode), null on a wrong password. */
    public String signIn(String user, String password) {
        String name = checkPassword(user, password);
        if (name == null) return null;
        return mode == LoginMode.OAUTH2 ? issue("code", name, 300_000L) : issue("ticket", name, tokenLifetimeMs);
    }

    // ---- shared with SignInPages ----

    String checkPassword(String user, String password) {
        Map<String, Object> u = user == null ? null : users.get(user.toLowerCase());
        return u != null && u.get("password").equals(password) ? u.get("userName").toString() : null;
    }

    String issue(String kind, String user, long lifetimeMs) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        grants.put(token.toString(), new Grant(kind, user, System.currentTimeMillis() + lifetimeMs));
        return token.toString();
    }

    long tokenLifetimeMs() {
        return tokenLifetimeMs;
    }

    /** The grant of that kind behind a token, or null when unknown or expired; single-use kinds are removed. */
    Grant check(String token, String kind) {
        Grant g = token == null ? null : grants.get(token);
        if (g == null || !g.kind.equals(kind) || g.expires < System.currentTimeMillis()) return null;
        if (kind.equals("code") || kind.equals("wipe")) grants.remove(token);
        return g;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) ex.getResponseBody().write(body);
    }

    static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        Matcher appFile = APP_FILE.matcher(path);
        if (method.equals("HEAD")) {
            send(ex, 200, null, null);
        } else if (path.equals("/version/api")) {
            sendJson(ex, 200, Map.of("version", "v4"));
        } else if (path.equals("/v3/admin/auth/loginurl")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("loginUrl", mode == LoginMode.NORMAL ? null : url() + SignInPages.LOGIN_PATH);
            m.put("clientId", mode == LoginMode.OAUTH2 ? OAUTH_CLIENT_ID : null);
            m.put("supportsAnonymousAccess", mode == LoginMode.ANONYMOUS);
            sendJson(ex, 200, m);
        } else if (path.equals("/v3/admin/auth") && method.equals("POST")) {
            login(ex);
        } else if (path.startsWith(SignInPages.BASE)) {
            pages.handle(ex, method, path);
        } else if (path.equals("/upload") && method.equals("POST")) {
            upload(ex);
        } else if (path.startsWith("/files/") && method.equals("GET")) {
            fileRequestHeaders.add(ex.getRequestHeaders());
            String name = path.substring("/files/".length());
            Path f = filesDir.resolve(name);
            if (!name.isEmpty() && !name.contains("/") && !name.equals("..") && Files.isRegularFile(f)) {
                String type = Files.probeContentType(f);
                send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
            } else {
                send(ex, 404, null, null);
            }
        } else if (path.equals(WIPE_PATH) && method.equals("POST")) {
            String token = ex.getRequestHeaders().getFirst("token");
            if (check(token, "wipe") == null) {
                send(ex, 403, null, null);
                return;
            }
            Map<String, String> w = new LinkedHashMap<>();
            w.put("clientId", ex.getRequestHeaders().getFirst("clientId"));
            w.put("type", ex.getRequestHeaders().getFirst("type"));
            w.put("token", token);
            wipes.add(w);
            sendJson(ex, 200, w);
        } else if (!authorized(ex)) {
            send(ex, 401, null, null);
        } else if (path.equals("/v3/admin/auth") && method.equals("GET")) {
            String user = sessionUser(ex);
            if (user == null) send(ex, 401, null, null);
            else sendJson(ex, 200, profile(user));
        } else if (path.startsWith("/v3/admin/clients/") && method.equals("PUT")) {
            String id = path.substring("/v3/admin/clients/".length());
            if (!clients.containsKey(id)) {
                send(ex, 404, null, null);
                return;
            }
            clients.put(id, Json.parseObject(new String(body(ex), StandardCharsets.UTF_8)));
            sendJson(ex, 200, clients.get(id));
        } else if (path.equals("/v3/admin/clients") && method.equals("POST")) {
            Map<String, Object> c = Json.parseObject(new String(body(ex), StandardCharsets.UTF_8));
            if (c.get("clientId") == null) {
                send(ex, 400, null, null);
                return;
            }
            clients.put(c.get("clientId").toString(), c);
            sendJson(ex, 200, c);
        } else if (path.equals("/v3/mobile/mdm/policy")) {
            sendJson(ex, 200, policy);
        } else if (path.equals("/v3/admin/apps")) {
            sendJson(ex, 200, apps.list());
        } else if (path.startsWith("/v3/admin/apps/")) {
            String name = path.substring("/v3/admin/apps/".length());
            if (apps.has(name)) sendJson(ex, 200, apps.describe(name));
            else send(ex, 404, null, null);
        } else if (appFile.matches() && apps.has(appFile.group(1))) {
            if (appFile.group(2).equals("mobile.zip")) send(ex, 200, "application/zip", apps.zip(appFile.group(1)));
            else send(ex, 200, "image/png", apps.icon(appFile.group(1)));
        } else if (path.equals("/v3/notifications")) {
            String since = form(ex.getRequestURI().getRawQuery()).get("since");
            long after = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> ev : events) if ((Long) ev.get("seqNo") > after) list.add(ev);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("events", list);
            synchronized (this) {
                m.put("maxSeqNo", seqNo);
            }
            sendJson(ex, 200, m);
        } else if (path.equals("/v4/mobile/messaging/acknowledge") && method.equals("POST")) {
            Map<String, Object> a = Json.parseObject(new String(body(ex), StandardCharsets.UTF_8));
            a.put("user", sessionUser(ex));
            acks.add(a);
            sendJson(ex, 200, a);
        } else {
            send(ex, 404, null, null);
        }
    }

    /** POST /v3/admin/auth: user name and password, or a ticket from the sign-in page. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, Object> req = Json.parseObject(new String(body(ex), StandardCharsets.UTF_8));
        String user;
        String ticket = (String) req.get("otdsTicket");
        if (ticket != null) {
            Grant g = check(ticket, "ticket");
            user = g == null ? null : g.user;
        } else {
            user = checkPassword((String) req.get("userName"), (String) req.get("password"));
            if (user != null) ticket = issue("ticket", user, tokenLifetimeMs);
        }
        if (user == null) {
            send(ex, 401, null, null);
            return;
        }
        Map<String, Object> m = profile(user);
        m.put("otagtoken", issue("otag", user, tokenLifetimeMs));
        m.put("otdsticket", ticket);
        m.put("expires", System.currentTimeMillis() + tokenLifetimeMs);
        sendJson(ex, 200, m);
    }

    private Map<String, Object> profile(String user) {
        Map<String, Object> m = new LinkedHashMap<>(users.get(user.toLowerCase()));
        m.remove("password");
        m.putIfAbsent("fullName", m.get("firstName") + " " + m.get("lastName"));
        return m;
    }

    /** The user behind the otagtoken header or the Authorization header (oauth2 access token). */
    private String sessionUser(HttpExchange ex) {
        Grant g = check(ex.getRequestHeaders().getFirst("otagtoken"), "otag");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (g == null && auth != null) g = check(auth.substring(auth.lastIndexOf(' ') + 1), "access");
        return g == null ? null : g.user;
    }

    private boolean authorized(HttpExchange ex) {
        return mode == LoginMode.ANONYMOUS || sessionUser(ex) != null;
    }

    /** POST /upload, multipart/form-data: stores each file part in filesDir, answers names and sizes. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            send(ex, 400, null, null);
            return;
        }
        byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = body(ex);
        List<Object> files = new ArrayList<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        Pattern nameP = Pattern.compile("(?:^|[; ])name=\"([^\"]*)\"");
        Pattern fileP = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher n = nameP.matcher(head);
            Matcher f = fileP.matcher(head);
            String field = n.find() ? n.group(1) : "";
            if (f.find()) {
                String name = Paths.get(f.group(1).replace('\\', '/')).getFileName().toString();
                Files.write(filesDir.resolve(name), content);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("field", field);
                info.put("name", name);
                info.put("size", (long) content.length);
                files.add(info);
            } else {
                fields.put(field, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("files", files);
        m.put("fields", fields);
        sendJson(ex, 200, m);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
