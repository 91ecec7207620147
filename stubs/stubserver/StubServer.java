/*
 * Serves the app's API and pages from one State object: each exchange is parsed into a Req, routed
 * by path while holding the lock on state, and State is saved (when a data folder is set) after
 * every routed request, even a failing one. A Fail thrown by a handler becomes {code, msg, data:
 * null} with status 200; any other runtime exception becomes code 0 with status 500. Most API
 * handlers start with auth, which throws code 3 for a missing or unknown token or a closed user.
 * Synced rows carry a per-user USN counter that sendModify and wordHistory advance and pullDate_3
 * pages through.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's own server: the host behind DataSyncManager.BASE_URL (the Retrofit
 * ApiService, answered as ApiResponse {code, msg, data}, code 1 = success) and the pages and media
 * that the app opens by URL on its other hosts (share pages, pay page, privacy, resend-verification
 * and invitation pages, rich-text media upload and resolve). It keeps accounts, login tokens, each
 * user's synced rows with an update sequence number (USN), article backups, shares, media, bills
 * and mails in memory, and in files under a folder when it is given one. It binds to 127.0.0.1
 * only.
 *
 * <p>Tests start it in-process ({@code StubServer s = StubServer.start(0)}, {@code s.baseUrl()},
 * {@code s.stop()}); from the command line: {@code java stubserver.StubServer PORT [DATA_DIR]}.
 * Bills stay unpaid and users stay non-VIP unless a test calls {@link #markBillPaid} or
 * {@link #setVip}; no HTTP endpoint can do either.
 */
public class StubServer {

    /** Code the client treats as "token no longer valid" (getAuthenticate logs out on it). */
    private static final int CODE_AUTH = 3;
    private static final int CODE_FAIL = 0;
    private static final int CODE_OK = 1;
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_MS = 24L * 3600L * 1000L;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** VIP kinds the pay page offers: label, price in fen, days (0 = forever). */
    private static final String[][] VIP_TYPES = {
            {"month", "月度会员", "1200", "31"},
            {"year", "年度会员", "9800", "366"},
            {"forever", "永久会员", "29800", "0"},
    };

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final State state;
    private final Map<String, byte[]> mediaBytes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // ==================== lifecycle ====================

    /** Starts on 127.0.0.1:port (0 = a free port), keeping everything in memory. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Starts on 127.0.0.1:port. With a dataDir, state is loaded from and saved to
     * dataDir/state.json and media bytes live under dataDir/media.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.state = loadState(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Base URL ending with a slash, as Retrofit requires, e.g. http://127.0.0.1:43125/ . */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : null;
        StubServer server = start(port, dir);
        System.out.println("StubServer listening on " + server.baseUrl()
                + (dir != null ? " (data in " + dir.getAbsolutePath() + ")" : " (in memory)"));
        Thread.currentThread().join();
    }

    // ==================== test hooks (plain Java calls, no HTTP endpoint) ====================

    /** Marks an open bill paid and grants the VIP it was for. False if unknown or already paid. */
    public boolean markBillPaid(String outTradeNo) {
        synchronized (state) {
            Bill bill = state.bills.get(outTradeNo);
            if (bill == null || bill.paid) return false;
            User user = state.users.get(bill.user_uuid);
            if (user == null) return false;
            bill.paid = true;
            bill.paid_at = now();
            String[] type = vipType(bill.vip_type);
            long days = Long.parseLong(type[3]);
            if (days == 0) {
                user.vip_forever = 1;
                user.vip = 1;
            } else {
                long from = Math.max(System.currentTimeMillis(), parseTime(user.vip_last));
                user.vip = 1;
                user.vip_last = formatTime(from + days * DAY_MS);
            }
            user.updated_at = now();
            save();
            return true;
        }
    }

    /** Makes a user (found by email or uuid) VIP for a year, or forever. */
    public boolean setVip(String emailOrUuid, boolean forever) {
        synchronized (state) {
            User user = findUser(emailOrUuid);
            if (user == null) return false;
            user.vip = 1;
            if (forever) {
                user.vip_forever = 1;
            } else {
                user.vip_last = formatTime(System.currentTimeMillis() + 365 * DAY_MS);
            }
            user.updated_at = now();
            save();
            return true;
        }
    }

    /** Sets what check_android_update announces. Until called, versionCode 0 means no update. */
    public void setAndroidRelease(int versionCode, String url, String content) {
        synchronized (state) {
            state.release = new Release();
            state.release.versionCode = versionCode;
            state.release.url = url;
            state.release.content = content;
            save();
        }
    }

    /** Bodies of the mails sent to this address (verification, password reset), oldest first. */
    public List<String> mailsTo(String email) {
        synchronized (state) {
            List<String> bodies = new ArrayList<>();
            for (Mail m : state.mails) {
                if (m.to.equalsIgnoreCase(email)) bodies.add(m.body);
            }
            return bodies;
        }
    }

    /** Bodies of the feedback posted through userResponses_2, oldest first. */
    public List<String> userResponses() {
        synchronized (state) {
            List<String> bodies = new ArrayList<>();
            for (Feedback f : state.responses) bodies.add(f.body);
            return bodies;
        }
    }

    /** Opens a scan-login code, as a desktop login page would show it in its QR code. */
    public String createScanCode() {
        synchronized (state) {
            String code = UUID.randomUUID().toString();
            state.scans.put(code, "");
            save();
            return code;
        }
    }

    /** Uuid of the user whose app confirmed the code, or null while nobody has. */
    public String scanCodeUser(String scanUuid) {
        synchronized (state) {
            String user = state.scans.get(scanUuid);
            return user == null || user.isEmpty() ? null : user;
        }
    }

    // ==================== state ====================

    static class User {
        long id;
        String uuid;
        String name;
        String email = "";
        String password = "";
        String created_at;
        String updated_at;
        String iconurl = "";
        String phone = "";
        long vip;
        long vip_forever;
        String vip_last = "";
        int email_verify;
        boolean closed;
    }

    static class Token {
        long id;
        String user_uuid;
        String name;
        String created_at;
    }

    static class Row {
        String chunkType;
        JsonObject data;
    }

    static class Share {
        String uuid;
        String user_uuid;
        String json_data;
        long visited_count;
        String created_at;
    }

    static class Media {
        String media_uuid;
        String user_uuid;
        String owner_type;
        String owner_uuid;
        String file_name;
        String mime_type;
        long size_bytes;
    }

    static class Bill {
        String out_trade_no;
        String user_uuid;
        String vip_type;
        String phone_type;
        String created_at;
        boolean paid;
        String paid_at;
    }

    static class Mail {
        String to;
        String subject;
        String body;
    }

    static class Feedback {
        String user_uuid;
        String body;
        String created_at;
    }

    static class Release {
        int versionCode;
        String url = "";
        String content = "";
    }

    static class State {
        long nextUserId = 1;
        long nextTokenId = 1;
        long nextBill = 1;
        Map<String, User> users = new LinkedHashMap<>();
        /** "appName_sid" of a third-party account to the user uuid. */
        Map<String, String> thirdParty = new HashMap<>();
        Map<String, Token> tokens = new LinkedHashMap<>();
        Map<String, Long> maxUsn = new HashMap<>();
        /** user uuid to (row uuid to row). */
        Map<String, Map<String, Row>> rows = new HashMap<>();
        /** row uuid to owning user uuid, so one uuid belongs to one user. */
        Map<String, String> rowOwner = new HashMap<>();
        Set<String> reservedBookUuids = new HashSet<>();
        /** article uuid to its backups, oldest first. */
        Map<String, List<JsonObject>> backups = new HashMap<>();
        Map<String, Share> shares = new LinkedHashMap<>();
        Map<String, Media> media = new HashMap<>();
        Map<String, Bill> bills = new LinkedHashMap<>();
        /** mail link code to "verify:uuid" or "reset:uuid". */
        Map<String, String> codes = new HashMap<>();
        List<Mail> mails = new ArrayList<>();
        List<Feedback> responses = new ArrayList<>();
        /** scan-login code to the confirming user uuid ("" while open). */
        Map<String, String> scans = new HashMap<>();
        Release release = new Release();
    }

    private static State loadState(File dir) throws IOException {
        if (dir != null) {
            File f = new File(dir, "state.json");
            if (f.isFile()) {
                return GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), State.class);
            }
        }
        return new State();
    }

    /** Called with the state lock held after every change. */
    private void save() {
        if (dataDir == null) return;
        try {
            dataDir.mkdirs();
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save state in " + dataDir, e);
        }
    }

    // ==================== HTTP plumbing ====================

    /** One parsed request: query and form fields, a JSON body, or multipart parts. */
    static class Req {
        String method;
        String path;
        Map<String, String> fields = new HashMap<>();
        JsonElement json = JsonNull.INSTANCE;
        Map<String, Part> parts = new LinkedHashMap<>();
        String authorization;

        String field(String name) {
            String v = fields.get(name);
            if (v == null && json.isJsonObject()) v = str(json.getAsJsonObject(), name);
            return v == null ? "" : v.trim();
        }
    }

    static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Thrown by a handler to answer {code, msg} with no data. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** What a handler answers: JSON data for ApiResponse, or a raw page/file. */
    static class Out {
        int status = 200;
        String contentType;
        byte[] bytes;

        static Out page(String title, String bodyHtml) {
            Out o = new Out();
            o.contentType = "text/html; charset=utf-8";
            o.bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                    + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>"
                    + bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8);
            return o;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            Req req = parse(ex);
            synchronized (state) {
                try {
                    out = route(req);
                } finally {
                    save();
                }
            }
        } catch (Fail f) {
            out = api(f.code, f.getMessage(), JsonNull.INSTANCE);
        } catch (RuntimeException e) {
            out = api(CODE_FAIL, "服务器错误: " + e, JsonNull.INSTANCE);
            out.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", out.contentType);
        ex.sendResponseHeaders(out.status, out.bytes.length == 0 ? -1 : out.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.bytes);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getPath();
        req.path = path.startsWith("/") ? path.substring(1) : path;
        req.authorization = ex.getRequestHeaders().getFirst("Authorization");
        parseForm(ex.getRequestURI().getRawQuery(), req.fields);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (body.length == 0) return req;
        if (type.startsWith("multipart/")) {
            String boundary = param(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
            if (boundary == null) throw new Fail(CODE_FAIL, "multipart 缺少 boundary");
            for (Part p : parseMultipart(body, boundary)) {
                req.parts.put(p.name, p);
                if (p.fileName == null) req.fields.put(p.name, p.text());
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.fields);
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    req.json = JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    throw new Fail(CODE_FAIL, "JSON 格式错误");
                }
            } else {
                parseForm(text, req.fields);
            }
        }
        return req;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Value of name=value (quotes removed) inside a header such as Content-Disposition. */
    private static String param(String header, String name) {
        if (header == null) return null;
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                String v = p.substring(name.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int he = indexOf(body, headEnd, start);
            if (he < 0) break;
            int next = indexOf(body, delim, he + 4);
            if (next < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, he - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    p.name = param(value, "name");
                    p.fileName = param(value, "filename");
                } else if (key.equals("content-type")) {
                    p.contentType = value;
                }
            }
            // The part's data ends at the CRLF before the next delimiter.
            int end = Math.max(he + 4, next - 2);
            p.data = java.util.Arrays.copyOfRange(body, he + 4, end);
            if (p.name != null) parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Out api(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        Out out = new Out();
        out.contentType = "application/json; charset=utf-8";
        out.bytes = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        return out;
    }

    private static Out ok(String msg, JsonElement data) {
        return api(CODE_OK, msg, data);
    }

    private Out route(Req req) {
        String p = req.path;
        switch (p) {
            // ---- open endpoints ----
            case "api/getServerTime_2": return serverTime();
            case "api/test": return ok("ok", new JsonObject());
            case "api/login_3": return login(req);
            case "api/register_3": return register(req);
            case "api/forgotPassWord_2": return forgotPassword(req);
            case "api/thirdPartyLogin_5": return thirdPartyLogin(req);
            case "api/WXLogin": return wxLogin(req);
            case "api/WXLoginUpdateOrCreateUser": return wxLoginUpdateOrCreate(req);
            case "api/wxFindOldUser": return findOldUser(req);
            case "api/check_android_update": return checkUpdate();
            // ---- endpoints that need the Authorization token ----
            case "api/getAuthenticate_2": return authenticate(req);
            case "api/getSyncState_2": return syncState(req);
            case "api/pullDate_3": return pull(req);
            case "api/sendModify_3": return sendModify(req);
            case "api/handleWordHistory": return wordHistory(req);
            case "api/bindEmail_3": return bindEmail(req);
            case "api/modifyUserName": return modifyUserName(req);
            case "api/uploadAvatar": return uploadAvatar(req);
            case "api/getTokenForUser": return tokenList(req);
            case "api/delTokenForUser": return deleteTokens(req);
            case "api/close_account_check": return closeAccountCheck(req);
            case "api/close_account_action": return closeAccount(req);
            case "api/scanLogin": return scanLogin(req);
            case "api/wxMigrateOldUser": return migrateOldUser(req);
            case "api/media/upload": return mediaUpload(req);
            case "api/media/resolve": return mediaResolve(req);
            case "api/get_unique_book_uuid": return uniqueBookUuid(req);
            case "api/checkIsBookFirstVolume": return firstVolume(req);
            case "api/article_history_count_2": return historyCount(req);
            case "api/article_history_list_2": return historyList(req);
            case "api/article_history_body_2": return historyBody(req);
            case "api/sharePageCreator": return shareCreate(req);
            case "api/shareBoxGet": return shareList(req);
            case "api/shareBoxDel": return shareDelete(req);
            case "api/userResponses_2": return userResponse(req);
            case "api/wx_pay_get_bill": return createBill(req);
            case "api/vip_pay_checkVipBills":
            case "api/vip_pay_checkBillBackGroup": return checkBill(req);
            // ---- pages ----
            case "api/vip_pay/req": return payPage(req);
            case "api/invitation": return invitationPage(req);
            case "yszc.html": return privacyPage();
            case "about.html": return Out.page("关于", "<p>在手机与网页之间同步写作的书籍、章节与设定。</p>");
            case "close_account_info.html": return Out.page("注销须知",
                    "<p>注销后账户及其同步的全部数据将被永久删除，无法恢复。</p>"
                            + "<p>需先验证邮箱，并输入登录密码确认。</p>");
            case "resendVerificationEmailPage/req": return resendPage(req);
            case "verifyEmail": return verifyPage(req);
            case "resetPassword": return resetPage(req);
            default:
                if (p.startsWith("share/")) return sharePage(p.substring("share/".length()));
                if (p.startsWith("media/")) return mediaFile(p.substring("media/".length()));
                if (p.startsWith("images/")) return imageFile(p.substring("images/".length()));
                Out o = api(CODE_FAIL, "没有此接口: " + p, JsonNull.INSTANCE);
                o.status = 404;
                return o;
        }
    }

    // ==================== helpers ====================

    private static String now() {
        return formatTime(System.currentTimeMillis());
    }

    private static String formatTime(long ms) {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date(ms));
    }

    private static long parseTime(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return new SimpleDateFormat(TIME_PATTERN).parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key, long def) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) return def;
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private User findUser(String emailOrUuid) {
        if (emailOrUuid == null || emailOrUuid.isEmpty()) return null;
        User u = state.users.get(emailOrUuid);
        if (u != null) return u;
        for (User x : state.users.values()) {
            if (emailOrUuid.equalsIgnoreCase(x.email)) return x;
        }
        return null;
    }

    private User byEmail(String email) {
        for (User x : state.users.values()) {
            if (!x.closed && !x.email.isEmpty() && x.email.equalsIgnoreCase(email)) return x;
        }
        return null;
    }

    /** The user the request's "Authorization: Bearer TOKEN" names, or Fail with code 3. */
    private User auth(Req req) {
        String h = req.authorization == null ? "" : req.authorization.trim();
        String token = h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
        Token t = token.isEmpty() ? null : state.tokens.get(token);
        User u = t == null ? null : state.users.get(t.user_uuid);
        if (u == null || u.closed) throw new Fail(CODE_AUTH, "登录已失效，请重新登录");
        return u;
    }

    private static String tokenOf(Req req) {
        String h = req.authorization == null ? "" : req.authorization.trim();
        return h.length() > 7 ? h.substring(7).trim() : "";
    }

    private static void require(boolean ok, String msg) {
        if (!ok) throw new Fail(CODE_FAIL, msg);
    }

    /** The client signs its login-type calls with the server time AES-encrypted (privateStr). */
    private static void requireSigned(String privateStr) {
        require(privateStr != null && !privateStr.isEmpty(), "签名错误");
    }

    private User newUser(String uuid, String name) {
        User u = new User();
        u.id = state.nextUserId++;
        u.uuid = uuid;
        u.name = name == null || name.isEmpty() ? "用户" + u.id : name;
        u.created_at = now();
        u.updated_at = u.created_at;
        state.users.put(uuid, u);
        return u;
    }

    private String issueToken(User u, String deviceName) {
        String token = newSecret();
        Token t = new Token();
        t.id = state.nextTokenId++;
        t.user_uuid = u.uuid;
        t.name = deviceName == null || deviceName.isEmpty() ? "未知设备" : deviceName;
        t.created_at = now();
        state.tokens.put(token, t);
        return token;
    }

    /** The user row as the client stores it (users model); no lastUSN/isFirstSync, which stay local. */
    private static JsonObject userJson(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("uuid", u.uuid);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("created_at", u.created_at);
        o.addProperty("updated_at", u.updated_at);
        o.addProperty("iconurl", u.iconurl);
        o.addProperty("phone", u.phone);
        boolean timeVip = u.vip == 1 && parseTime(u.vip_last) > System.currentTimeMillis();
        o.addProperty("vip", u.vip_forever == 1 || timeVip ? 1 : 0);
        o.addProperty("vip_forever", u.vip_forever);
        o.addProperty("vip_last", u.vip_last);
        o.addProperty("email_verify", u.email_verify);
        if (token != null) o.addProperty("token", token);
        return o;
    }

    private void sendMail(User u, String kind, String subject, String text) {
        String code = newSecret();
        state.codes.put(code, kind + ":" + u.uuid);
        Mail m = new Mail();
        m.to = u.email;
        m.subject = subject;
        String page = kind.equals("verify") ? "verifyEmail" : "resetPassword";
        m.body = text + "\n" + baseUrl() + page + "?code=" + code + "\n";
        state.mails.add(m);
    }

    private void sendVerifyMail(User u) {
        sendMail(u, "verify", "请验证您的邮箱", u.name + "，请打开下面的链接验证邮箱：");
    }

    // ==================== accounts ====================

    private Out serverTime() {
        JsonObject d = new JsonObject();
        d.addProperty("ServerTime", String.valueOf(System.currentTimeMillis() / 1000L));
        return ok("ok", d);
    }

    private Out register(Req req) {
        String name = req.field("name");
        String email = req.field("email");
        String password = req.field("password");
        requireSigned(req.field("privateStr"));
        require(!name.isEmpty() && !email.isEmpty() && !password.isEmpty(), "填写不能为空");
        require(email.contains("@"), "邮箱格式错误");
        require(password.equals(req.field("c_password")), "两次密码不一致");
        require(byEmail(email) == null, "该邮箱已注册");
        User u = newUser(UUID.randomUUID().toString(), name);
        u.email = email;
        u.password = password;
        u.email_verify = 0;
        sendVerifyMail(u);
        JsonObject d = new JsonObject();
        d.addProperty("email_verify", 0);
        d.addProperty("new_register_uuid", u.uuid);
        return ok("注册成功，请前往邮箱激活", d);
    }

    private Out login(Req req) {
        String account = req.field("email");
        String password = req.field("password");
        requireSigned(req.field("privateStr"));
        require(!account.isEmpty() && !password.isEmpty(), "邮件 或 密码不能为空");
        User u = byEmail(account);
        if (u == null) {
            for (User x : state.users.values()) {
                if (!x.closed && !x.email.isEmpty() && account.equals(x.name)) u = x;
            }
        }
        require(u != null && u.password.equals(password), "账号或密码错误");
        if (u.email_verify == 0) {
            JsonObject d = new JsonObject();
            d.addProperty("email_verify", 0);
            d.addProperty("email", u.email);
            return ok("该账户邮箱未验证", d);
        }
        return ok("登录成功", userJson(u, issueToken(u, req.field("phone_type"))));
    }

    private Out forgotPassword(Req req) {
        requireSigned(req.field("privateStr"));
        User u = byEmail(req.field("email"));
        require(u != null, "该邮箱未注册");
        sendMail(u, "reset", "重置密码", u.name + "，请打开下面的链接设置新密码：");
        return ok("重置密码邮件已发送，请查收", new JsonObject());
    }

    private Out bindEmail(Req req) {
        User u = auth(req);
        String email = req.field("email");
        String password = req.field("password");
        require(email.contains("@"), "邮箱格式错误");
        require(password.length() >= 6, "请输入六位以上密码");
        User other = byEmail(email);
        require(other == null || other == u, "该邮箱已被使用");
        u.email = email;
        u.password = password;
        u.email_verify = 0;
        u.updated_at = now();
        sendVerifyMail(u);
        JsonObject d = new JsonObject();
        d.addProperty("email_verify", 0);
        return ok("验证邮件已发送", d);
    }

    private Out modifyUserName(Req req) {
        User u = auth(req);
        String name = req.field("name");
        require(!name.isEmpty(), "名称不能为空");
        u.name = name;
        u.updated_at = now();
        JsonObject d = new JsonObject();
        d.addProperty("name", name);
        return ok("修改成功", d);
    }

    private Out authenticate(Req req) {
        User u = auth(req);
        JsonObject d = new JsonObject();
        d.add("user", userJson(u, tokenOf(req)));
        return ok("ok", d);
    }

    private JsonObject tokenJson(String token) {
        Token t = state.tokens.get(token);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("name", t.name);
        o.addProperty("created_at", t.created_at);
        JsonObject info = new JsonObject();
        info.addProperty("phone_type", t.name);
        info.addProperty("created_at", t.created_at);
        o.addProperty("json_data", GSON.toJson(info));
        return o;
    }

    private Out tokenList(Req req) {
        User u = auth(req);
        JsonArray all = new JsonArray();
        for (Map.Entry<String, Token> e : state.tokens.entrySet()) {
            if (e.getValue().user_uuid.equals(u.uuid)) all.add(tokenJson(e.getKey()));
        }
        JsonObject d = new JsonObject();
        d.add("allToken", all);
        d.add("nowToken", tokenJson(tokenOf(req)));
        return ok("ok", d);
    }

    private Out deleteTokens(Req req) {
        User u = auth(req);
        Set<String> ids = new HashSet<>();
        JsonObject body = req.json.isJsonObject() ? req.json.getAsJsonObject() : new JsonObject();
        if (body.has("id") && body.get("id").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("id")) ids.add(e.getAsString());
        }
        require(!ids.isEmpty(), "没有要登出的设备");
        int n = 0;
        for (java.util.Iterator<Token> it = state.tokens.values().iterator(); it.hasNext(); ) {
            Token t = it.next();
            if (t.user_uuid.equals(u.uuid) && ids.contains(String.valueOf(t.id))) {
                it.remove();
                n++;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("deleted", n);
        return ok("已登出", d);
    }

    private Out closeAccountCheck(Req req) {
        User u = auth(req);
        require(!u.email.isEmpty() && u.email_verify == 1, "请先绑定并验证邮箱");
        JsonObject d = new JsonObject();
        d.addProperty("email", u.email);
        return ok("可以注销", d);
    }

    private Out closeAccount(Req req) {
        User u = auth(req);
        require(u.email.equalsIgnoreCase(req.field("email")) && u.password.equals(req.field("password")), "密码错误");
        closeUser(u);
        JsonObject d = new JsonObject();
        d.addProperty("uuid", u.uuid);
        return ok("注销已提交", d);
    }

    private void closeUser(User u) {
        u.closed = true;
        u.updated_at = now();
        state.tokens.values().removeIf(t -> t.user_uuid.equals(u.uuid));
    }

    private Out scanLogin(Req req) {
        User u = auth(req);
        String code = req.field("scan_uuid");
        require(state.scans.containsKey(code) && state.scans.get(code).isEmpty(), "二维码已失效");
        state.scans.put(code, u.uuid);
        JsonObject d = new JsonObject();
        d.addProperty("scan_uuid", code);
        return ok("登录成功", d);
    }

    private Out uploadAvatar(Req req) {
        User u = auth(req);
        Part file = null;
        for (Part p : req.parts.values()) {
            if (p.fileName != null || (p.contentType != null && p.contentType.startsWith("image/"))) file = p;
        }
        require(file != null && file.data.length > 0, "没有图片");
        Media m = storeMedia(u, "users", u.uuid, file);
        u.iconurl = mediaUrl(m);
        if (!req.field("name").isEmpty()) u.name = req.field("name");
        u.updated_at = now();
        JsonObject d = new JsonObject();
        d.add("user", userJson(u, tokenOf(req)));
        return ok("上传成功", d);
    }

    // ---- third-party sign-in (the sign-in SDK itself is stubbed in the app; sid is the identity) ----

    private JsonObject body(Req req) {
        require(req.json.isJsonObject(), "请求格式错误");
        return req.json.getAsJsonObject();
    }

    private Out thirdPartyLogin(Req req) {
        JsonObject b = body(req);
        requireSigned(str(b, "privateStr"));
        String app = req.field("appName");
        String sid = req.field("uuid");
        require(!app.isEmpty() && !sid.isEmpty() && !req.field("sign").isEmpty(), "授权信息不完整");
        String key = app + "_" + sid;
        String uuid = state.thirdParty.get(key);
        User u = uuid == null ? null : state.users.get(uuid);
        boolean created = false;
        if (u == null) {
            require(!state.users.containsKey(key), "账号已存在");
            u = newUser(key, req.field("name"));
            u.iconurl = req.field("iconurl");
            u.email_verify = 1;
            state.thirdParty.put(key, u.uuid);
            created = true;
        }
        require(!u.closed, "该账号已注销");
        JsonObject d = userJson(u, issueToken(u, req.field("phone_type")));
        if (created) d.addProperty("new_register_uuid", u.uuid);
        return ok("登录成功", d);
    }

    private Out wxLogin(Req req) {
        JsonObject b = body(req);
        requireSigned(str(b, "privateStr"));
        String sid = req.field("uuid");
        require(!sid.isEmpty() && !req.field("sign").isEmpty(), "授权信息不完整");
        String uuid = state.thirdParty.get("weixin_" + sid);
        User u = uuid == null ? null : state.users.get(uuid);
        JsonObject d = new JsonObject();
        if (u == null) {
            // Unknown WeChat account: the client asks whether to register or bring an old account.
            d.addProperty("msg", "checkUpdateOldUser");
            d.addProperty("newUserUUID", UUID.randomUUID().toString());
            return ok("新用户", d);
        }
        require(!u.closed, "该账号已注销");
        d.addProperty("msg", "loginDone");
        d.add("user", userJson(u, issueToken(u, req.field("phone_type"))));
        return ok("登录成功", d);
    }

    private Out wxLoginUpdateOrCreate(Req req) {
        JsonObject b = body(req);
        requireSigned(str(b, "privateStr"));
        String sid = req.field("uuid");
        require(!sid.isEmpty() && !req.field("sign").isEmpty(), "授权信息不完整");
        String key = "weixin_" + sid;
        String uuid = state.thirdParty.get(key);
        User u = uuid == null ? null : state.users.get(uuid);
        JsonObject d = new JsonObject();
        if (u != null) {
            require(!u.closed, "该账号已注销");
            d.addProperty("upgradeDone", 1);
        } else {
            String wanted = req.field("newUserUUID");
            u = newUser(wanted.isEmpty() || state.users.containsKey(wanted) ? key : wanted, req.field("name"));
            u.iconurl = req.field("iconurl");
            u.email_verify = 1;
            state.thirdParty.put(key, u.uuid);
            d.addProperty("new_register_uuid", u.uuid);
        }
        d.addProperty("msg", "loginDone");
        d.add("user", userJson(u, issueToken(u, req.field("phone_type"))));
        return ok("登录成功", d);
    }

    /** old_user_uuid carries the old account's email or name, sign its password. */
    private User oldAccount(Req req) {
        String account = req.field("old_user_uuid");
        String password = req.field("sign");
        User old = byEmail(account);
        if (old == null) {
            for (User x : state.users.values()) {
                if (!x.closed && !x.email.isEmpty() && account.equals(x.name)) old = x;
            }
        }
        require(old != null && !password.isEmpty() && old.password.equals(password), "账号或密码错误");
        return old;
    }

    private Out findOldUser(Req req) {
        User old = oldAccount(req);
        JsonObject d = new JsonObject();
        d.addProperty("uuid", old.uuid);
        d.addProperty("name", old.name);
        d.addProperty("email", old.email);
        d.addProperty("rows", userRows(old.uuid).size());
        return ok("找到老账户", d);
    }

    /** Moves every synced row of the old account to the signed-in one, then closes the old one. */
    private Out migrateOldUser(Req req) {
        User me = auth(req);
        User old = oldAccount(req);
        require(old != me, "不能迁移到同一账户");
        List<Row> moved = new ArrayList<>(userRows(old.uuid).values());
        moved.sort((a, b) -> Long.compare(num(a.data, "USN", 0), num(b.data, "USN", 0)));
        Map<String, Row> mine = userRows(me.uuid);
        for (Row r : moved) {
            String uuid = str(r.data, "uuid");
            if (r.data.has("user_uuid")) r.data.addProperty("user_uuid", me.uuid);
            r.data.addProperty("USN", nextUsn(me.uuid));
            mine.put(uuid, r);
            state.rowOwner.put(uuid, me.uuid);
        }
        state.rows.remove(old.uuid);
        if (me.email.isEmpty()) {
            me.email = old.email;
            me.password = old.password;
            me.email_verify = old.email_verify;
        }
        if (old.vip_forever == 1) me.vip_forever = 1;
        if (parseTime(old.vip_last) > parseTime(me.vip_last)) {
            me.vip = old.vip;
            me.vip_last = old.vip_last;
        }
        closeUser(old);
        old.email = "";
        me.updated_at = now();
        JsonObject d = new JsonObject();
        d.addProperty("moved", moved.size());
        return ok("迁移完成", d);
    }

    // ==================== sync ====================

    private Map<String, Row> userRows(String userUuid) {
        return state.rows.computeIfAbsent(userUuid, k -> new LinkedHashMap<>());
    }

    private long nextUsn(String userUuid) {
        long usn = state.maxUsn.getOrDefault(userUuid, 0L) + 1;
        state.maxUsn.put(userUuid, usn);
        return usn;
    }

    private Out syncState(Req req) {
        User u = auth(req);
        JsonObject d = new JsonObject();
        d.addProperty("maxUSN", state.maxUsn.getOrDefault(u.uuid, 0L));
        return ok("ok", d);
    }

    private static JsonObject chunk(Row r) {
        JsonObject c = new JsonObject();
        c.addProperty("chunkType", r.chunkType);
        c.add("chunkDate", r.data);
        return c;
    }

    /** Rows whose USN is above lastUSN, oldest first, at most limit of them. */
    private Out pull(Req req) {
        User u = auth(req);
        long last = num(body(req), "lastUSN", 0);
        long limit = Math.max(1, Math.min(100, num(body(req), "limit", 5)));
        List<Row> newer = new ArrayList<>();
        for (Row r : userRows(u.uuid).values()) {
            if (num(r.data, "USN", 0) > last) newer.add(r);
        }
        newer.sort((a, b) -> Long.compare(num(a.data, "USN", 0), num(b.data, "USN", 0)));
        JsonArray out = new JsonArray();
        for (int i = 0; i < newer.size() && i < limit; i++) out.add(chunk(newer.get(i)));
        return ok("ok", out);
    }

    /**
     * Applies each chunk. A row another user owns, or one that another device changed since the
     * version the sender had (its USN is behind), is answered "conflict" and left as it is; the
     * client then keeps its copy under a new uuid. Books and volumes are not split that way: the
     * last write wins. Everything else is stored (a soft delete only sets is_delete) under the
     * next USN and answered "done".
     */
    private Out sendModify(Req req) {
        User u = auth(req);
        JsonObject b = body(req);
        require(b.has("modifyChunkArr") && b.get("modifyChunkArr").isJsonArray(), "缺少 modifyChunkArr");
        Map<String, Row> mine = userRows(u.uuid);
        JsonArray results = new JsonArray();
        for (JsonElement el : b.getAsJsonArray("modifyChunkArr")) {
            require(el.isJsonObject(), "数据格式错误");
            JsonObject c = el.getAsJsonObject();
            String type = str(c, "chunkType");
            JsonObject d = c.has("chunkDate") && c.get("chunkDate").isJsonObject() ? c.getAsJsonObject("chunkDate") : null;
            String uuid = d == null ? null : str(d, "uuid");
            require(type != null && uuid != null && !uuid.isEmpty(), "数据缺少 chunkType 或 uuid");
            String owner = state.rowOwner.get(uuid);
            Row row = mine.get(uuid);
            boolean bookLevel = type.equals("bookDetail") || type.equals("bookVolume");
            boolean conflict;
            if (owner != null && !owner.equals(u.uuid)) {
                conflict = true;
            } else if (row == null) {
                conflict = false;
            } else {
                boolean sameDevice = String.valueOf(str(row.data, "editDevice")).equals(String.valueOf(str(d, "editDevice")));
                boolean behind = "create".equals(str(c, "action"))
                        || (d.has("USN") && num(row.data, "USN", 0) > num(d, "USN", 0));
                conflict = !bookLevel && !sameDevice && behind;
            }
            JsonObject r = new JsonObject();
            r.addProperty("uuid", uuid);
            if (conflict) {
                r.addProperty("state", "conflict");
                r.addProperty("USN", row == null ? 0 : num(row.data, "USN", 0));
            } else {
                if (row == null) {
                    row = new Row();
                    row.chunkType = type;
                    row.data = new JsonObject();
                    mine.put(uuid, row);
                    state.rowOwner.put(uuid, u.uuid);
                }
                for (Map.Entry<String, JsonElement> e : d.entrySet()) row.data.add(e.getKey(), e.getValue());
                long usn = nextUsn(u.uuid);
                row.data.addProperty("USN", usn);
                if (type.equals("article") && num(row.data, "is_delete", 0) != 1) backupArticle(u, row.data);
                r.addProperty("state", "done");
                r.addProperty("USN", usn);
            }
            results.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("returnModifyArr", results);
        return ok("ok", out);
    }

    /** Keeps a new backup version whenever an article's outline or body changed. */
    private void backupArticle(User u, JsonObject article) {
        String articleUuid = str(article, "uuid");
        List<JsonObject> list = state.backups.computeIfAbsent(articleUuid, k -> new ArrayList<>());
        String brief = String.valueOf(str(article, "brief"));
        String body = String.valueOf(str(article, "body"));
        if (!list.isEmpty()) {
            JsonObject last = list.get(list.size() - 1);
            if (brief.equals(str(last, "brief")) && body.equals(str(last, "body"))) return;
        }
        JsonObject b = new JsonObject();
        b.addProperty("version", list.size() + 1);
        b.addProperty("uuid", UUID.randomUUID().toString());
        b.addProperty("user_uuid", u.uuid);
        b.addProperty("article_uuid", articleUuid);
        b.addProperty("title", str(article, "title"));
        b.addProperty("brief", brief);
        b.addProperty("body", body);
        b.addProperty("created_at", System.currentTimeMillis());
        list.add(b);
    }

    /**
     * Stores one day's word counts (a WordsHistoryItem) in the user's wordHistory row for that
     * year, as a synced row, and answers that row.
     */
    private Out wordHistory(Req req) {
        User u = auth(req);
        JsonObject day = body(req);
        String d = str(day, "d");
        require(d != null && d.length() >= 4, "缺少日期");
        String year = d.substring(0, 4);
        Map<String, Row> mine = userRows(u.uuid);
        Row row = null;
        for (Row r : mine.values()) {
            if (r.chunkType.equals("wordHistory") && year.equals(str(r.data, "date_key"))
                    && num(r.data, "is_delete", 0) != 1) row = r;
        }
        long nowMs = System.currentTimeMillis();
        if (row == null) {
            row = new Row();
            row.chunkType = "wordHistory";
            row.data = new JsonObject();
            String uuid = UUID.randomUUID().toString();
            row.data.addProperty("uuid", uuid);
            row.data.addProperty("user_uuid", u.uuid);
            row.data.addProperty("date_key", year);
            row.data.addProperty("date_list", "[]");
            row.data.addProperty("created_at", nowMs);
            row.data.addProperty("editDevice", "server");
            row.data.addProperty("is_delete", 0);
            mine.put(uuid, row);
            state.rowOwner.put(uuid, u.uuid);
        }
        JsonArray days;
        try {
            JsonElement parsed = JsonParser.parseString(String.valueOf(str(row.data, "date_list")));
            days = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            days = new JsonArray();
        }
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : days) {
            if (e.isJsonObject() && !d.equals(str(e.getAsJsonObject(), "d"))) sorted.add(e.getAsJsonObject());
        }
        sorted.add(day);
        sorted.sort((a, b) -> String.valueOf(str(a, "d")).compareTo(String.valueOf(str(b, "d"))));
        JsonArray list = new JsonArray();
        for (JsonObject o : sorted) list.add(o);
        row.data.addProperty("date_list", GSON.toJson(list));
        row.data.addProperty("updated_at", nowMs);
        row.data.addProperty("modify_at", nowMs);
        row.data.addProperty("USN", nextUsn(u.uuid));
        JsonArray out = new JsonArray();
        out.add(chunk(row));
        return ok("ok", out);
    }

    private Out uniqueBookUuid(Req req) {
        auth(req);
        String uuid;
        do {
            uuid = UUID.randomUUID().toString();
        } while (state.rowOwner.containsKey(uuid) || state.reservedBookUuids.contains(uuid));
        state.reservedBookUuids.add(uuid);
        JsonObject d = new JsonObject();
        d.addProperty("book_uuid", uuid);
        return ok("ok", d);
    }

    private List<JsonObject> live(String userUuid, String type, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (Row r : userRows(userUuid).values()) {
            if (r.chunkType.equals(type) && num(r.data, "is_delete", 0) != 1
                    && (key == null || String.valueOf(value).equals(str(r.data, key)))) {
                out.add(r.data);
            }
        }
        out.sort((a, b) -> Long.compare(num(a, "created_at", 0), num(b, "created_at", 0)));
        return out;
    }

    private Out firstVolume(Req req) {
        User u = auth(req);
        JsonObject post = body(req).has("postData") && body(req).get("postData").isJsonObject()
                ? body(req).getAsJsonObject("postData") : new JsonObject();
        String book = str(post, "book_uuid");
        require(book != null && !book.isEmpty(), "缺少 book_uuid");
        JsonObject d = new JsonObject();
        d.addProperty("book_uuid", book);
        d.addProperty("isBookFirstVolume", live(u.uuid, "bookVolume", "book_uuid", book).isEmpty() ? "true" : "false");
        return ok("ok", d);
    }

    // ---- article history (backups kept by sendModify) ----

    private List<JsonObject> backupsOf(User u, String articleUuid) {
        require(!articleUuid.isEmpty(), "缺少 article_uuid");
        require(u.uuid.equals(state.rowOwner.get(articleUuid)), "没有此文章");
        return state.backups.getOrDefault(articleUuid, Collections.emptyList());
    }

    private Out historyCount(Req req) {
        User u = auth(req);
        JsonObject d = new JsonObject();
        d.addProperty("total", backupsOf(u, req.field("article_uuid")).size());
        return ok("ok", d);
    }

    private Out historyList(Req req) {
        User u = auth(req);
        List<JsonObject> list = backupsOf(u, req.field("article_uuid"));
        JsonArray arr = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject o = new JsonObject();
            o.add("version", list.get(i).get("version"));
            o.add("created_at", list.get(i).get("created_at"));
            o.add("uuid", list.get(i).get("uuid"));
            arr.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("articles", arr);
        return ok("ok", d);
    }

    /** The client sends the backup's own uuid in article_uuid here. */
    private Out historyBody(Req req) {
        User u = auth(req);
        String backupUuid = req.field("article_uuid");
        for (List<JsonObject> list : state.backups.values()) {
            for (JsonObject b : list) {
                if (backupUuid.equals(str(b, "uuid")) && u.uuid.equals(str(b, "user_uuid"))) {
                    JsonObject d = new JsonObject();
                    d.add("articles", b);
                    return ok("ok", d);
                }
            }
        }
        throw new Fail(CODE_FAIL, "没有此备份");
    }

    // ==================== media ====================

    private Media storeMedia(User u, String ownerType, String ownerUuid, Part file) {
        Media m = new Media();
        m.media_uuid = UUID.randomUUID().toString();
        m.user_uuid = u.uuid;
        m.owner_type = ownerType;
        m.owner_uuid = ownerUuid;
        String ct = file.contentType == null || file.contentType.isEmpty() || file.contentType.endsWith("/*")
                ? guessMime(file.fileName) : file.contentType;
        m.mime_type = ct;
        String name = file.fileName == null ? "" : file.fileName;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot).toLowerCase() : ".bin";
        m.file_name = m.media_uuid + ext;
        m.size_bytes = file.data.length;
        if (dataDir != null) {
            File dir = new File(dataDir, "media");
            dir.mkdirs();
            try {
                Files.write(new File(dir, m.file_name).toPath(), file.data);
            } catch (IOException e) {
                throw new IllegalStateException("cannot store media", e);
            }
        } else {
            mediaBytes.put(m.file_name, file.data);
        }
        state.media.put(m.media_uuid, m);
        return m;
    }

    private static String guessMime(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    private String mediaUrl(Media m) {
        return baseUrl() + "media/" + m.file_name;
    }

    private JsonObject mediaJson(Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("media_uuid", m.media_uuid);
        o.addProperty("storage_url", mediaUrl(m));
        o.addProperty("thumb_url", mediaUrl(m));
        o.addProperty("mime_type", m.mime_type);
        o.addProperty("size_bytes", m.size_bytes);
        o.addProperty("owner_type", m.owner_type);
        o.addProperty("owner_uuid", m.owner_uuid);
        return o;
    }

    private Out mediaUpload(Req req) {
        User u = auth(req);
        Part file = req.parts.get("media_file");
        require(file != null && file.fileName != null && file.data.length > 0, "图片数据为空");
        String ownerType = req.field("owner_type");
        String ownerUuid = req.field("owner_uuid");
        require(!ownerType.isEmpty() && !ownerUuid.isEmpty(), "缺少 owner_type 或 owner_uuid");
        return ok("上传成功", mediaJson(storeMedia(u, ownerType, ownerUuid, file)));
    }

    /** Answers the user's own media among the asked uuids; unknown ones are left out. */
    private Out mediaResolve(Req req) {
        User u = auth(req);
        JsonObject b = body(req);
        require(b.has("media_uuids") && b.get("media_uuids").isJsonArray(), "缺少 media_uuids");
        JsonObject map = new JsonObject();
        for (JsonElement e : b.getAsJsonArray("media_uuids")) {
            Media m = state.media.get(e.getAsString());
            if (m != null && m.user_uuid.equals(u.uuid)) map.add(m.media_uuid, mediaJson(m));
        }
        JsonObject d = new JsonObject();
        d.add("media_map", map);
        return ok("ok", d);
    }

    /** The site's own images that the app names by URL (placeholders shipped beside this class, under images/). */
    private Out imageFile(String fileName) {
        byte[] bytes = null;
        try (java.io.InputStream in = StubServer.class.getResourceAsStream("images/" + fileName)) {
            if (in != null) bytes = in.readAllBytes();
        } catch (IOException e) {
            bytes = null;
        }
        return file(bytes, fileName.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    private Out mediaFile(String fileName) {
        byte[] bytes = null;
        String mime = "application/octet-stream";
        for (Media m : state.media.values()) {
            if (m.file_name.equals(fileName)) {
                mime = m.mime_type;
                if (dataDir != null) {
                    try {
                        bytes = Files.readAllBytes(new File(new File(dataDir, "media"), fileName).toPath());
                    } catch (IOException e) {
                        bytes = null;
                    }
                } else {
                    bytes = mediaBytes.get(fileName);
                }
            }
        }
        return file(bytes, mime);
    }

    /** A file's bytes as the answer, or 404 when there are none. */
    private static Out file(byte[] bytes, String mime) {
        Out o = new Out();
        if (bytes == null) {
            o.status = 404;
            o.contentType = "text/plain; charset=utf-8";
            o.bytes = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            o.contentType = mime;
            o.bytes = bytes;
        }
        return o;
    }

    // ==================== shares ====================

    private JsonObject shareJson(Share s) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", s.uuid);
        o.addProperty("json_data", s.json_data);
        o.addProperty("visited_count", String.valueOf(s.visited_count));
        o.addProperty("created_at", s.created_at);
        return o;
    }

    private Out shareCreate(Req req) {
        User u = auth(req);
        String json = req.field("json_data");
        JsonObject params;
        try {
            params = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(CODE_FAIL, "分享内容格式错误");
        }
        require(str(params, "action") != null, "缺少分享类型");
        Share s = new Share();
        s.uuid = UUID.randomUUID().toString();
        s.user_uuid = u.uuid;
        s.json_data = json;
        s.created_at = now();
        state.shares.put(s.uuid, s);
        JsonObject d = shareJson(s);
        d.addProperty("shareUUID", s.uuid);
        d.addProperty("title", str(params, "title"));
        return ok("分享已创建", d);
    }

    private Out shareList(Req req) {
        User u = auth(req);
        List<Share> mine = new ArrayList<>();
        for (Share s : state.shares.values()) {
            if (s.user_uuid.equals(u.uuid)) mine.add(s);
        }
        Collections.reverse(mine);
        JsonArray arr = new JsonArray();
        for (Share s : mine) arr.add(shareJson(s));
        JsonObject d = new JsonObject();
        d.add("shareContents", arr);
        return ok("ok", d);
    }

    private Out shareDelete(Req req) {
        User u = auth(req);
        JsonObject b = body(req);
        require(b.has("uuidArr") && b.get("uuidArr").isJsonArray(), "缺少 uuidArr");
        int n = 0;
        for (JsonElement e : b.getAsJsonArray("uuidArr")) {
            Share s = e.isJsonNull() ? null : state.shares.get(e.getAsString());
            if (s != null && s.user_uuid.equals(u.uuid)) {
                state.shares.remove(s.uuid);
                n++;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("deleted", n);
        return ok("已撤回", d);
    }

    /** Articles of a comma-separated order first, then the rest of the list in creation order. */
    private static List<JsonObject> ordered(List<JsonObject> rows, String order) {
        List<JsonObject> out = new ArrayList<>();
        if (order != null) {
            for (String uuid : order.split(",")) {
                for (JsonObject r : rows) {
                    if (uuid.trim().equals(str(r, "uuid")) && !out.contains(r)) out.add(r);
                }
            }
        }
        for (JsonObject r : rows) {
            if (!out.contains(r)) out.add(r);
        }
        return out;
    }

    private static String section(JsonObject row, String textKey) {
        String text = str(row, textKey);
        return "<h3>" + esc(str(row, "title")) + "</h3><p style=\"white-space:pre-wrap\">"
                + esc(text == null ? "" : text) + "</p>";
    }

    private Out sharePage(String uuid) {
        Share s = state.shares.get(uuid);
        if (s == null) {
            Out o = Out.page("分享不存在", "<p>该分享已撤回或不存在。</p>");
            o.status = 404;
            return o;
        }
        s.visited_count++;
        JsonObject p = JsonParser.parseString(s.json_data).getAsJsonObject();
        String action = String.valueOf(str(p, "action"));
        String owner = s.user_uuid;
        String book = str(p, "book_uuid");
        StringBuilder html = new StringBuilder();
        User u = state.users.get(owner);
        html.append("<p>来自 ").append(esc(u == null ? "" : u.name)).append(" 的分享</p>");
        switch (action) {
            case "shareArticle":
                for (JsonObject a : live(owner, "article", "uuid", str(p, "article_uuid"))) html.append(section(a, "body"));
                break;
            case "shareBook":
            case "shareBookBrief": {
                List<JsonObject> books = live(owner, "bookDetail", "uuid", book);
                String order = books.isEmpty() ? null : str(books.get(0), "article_order");
                for (JsonObject a : ordered(live(owner, "article", "book_uuid", book), order)) {
                    html.append(section(a, action.equals("shareBook") ? "body" : "brief"));
                }
                break;
            }
            case "shareBookVolume":
                for (JsonObject v : live(owner, "bookVolume", "uuid", str(p, "volume_uuid"))) {
                    html.append("<h3>").append(esc(str(v, "title"))).append("</h3>");
                    List<JsonObject> inVolume = new ArrayList<>();
                    for (String a : String.valueOf(str(v, "articles_order")).split(",")) {
                        inVolume.addAll(live(owner, "article", "uuid", a.trim()));
                    }
                    for (JsonObject a : inVolume) html.append(section(a, "body"));
                }
                break;
            case "shareRoleOneSet": {
                String role = str(p, "role_uuid");
                for (JsonObject r : live(owner, "role", "uuid", role)) html.append(section(r, "brief"));
                for (JsonObject r : live(owner, "role", "parent_uuid", role)) {
                    if (!String.valueOf(role).equals(str(r, "uuid"))) html.append(section(r, "brief"));
                }
                break;
            }
            default:
                // shareRoleAllSet, shareRelation, shareRoleRelationship: the book's cards.
                for (JsonObject r : live(owner, "role", "book_uuid", book)) html.append(section(r, "brief"));
                break;
        }
        return Out.page(String.valueOf(str(p, "title")), html.toString());
    }

    // ==================== feedback, update ====================

    private Out userResponse(Req req) {
        User u = auth(req);
        JsonObject b = body(req);
        JsonObject inner = b.has("userResponse") && b.get("userResponse").isJsonObject()
                ? b.getAsJsonObject("userResponse") : new JsonObject();
        String text = str(inner, "body");
        require(text != null && !text.trim().isEmpty(), "反馈内容不能为空");
        Feedback f = new Feedback();
        f.user_uuid = u.uuid;
        f.body = text;
        f.created_at = now();
        state.responses.add(f);
        return ok("感谢反馈", new JsonObject());
    }

    private Out checkUpdate() {
        JsonObject d = new JsonObject();
        d.addProperty("versionCode", state.release.versionCode);
        d.addProperty("url", state.release.url);
        d.addProperty("content", state.release.content);
        return ok("ok", d);
    }

    // ==================== pay (answers unpaid until a test marks a bill paid) ====================

    private static String[] vipType(String name) {
        for (String[] t : VIP_TYPES) {
            if (t[0].equals(name)) return t;
        }
        return null;
    }

    private Out createBill(Req req) {
        User u = auth(req);
        String type = req.field("vip_type");
        require(vipType(type) != null, "没有此会员类型");
        Bill b = new Bill();
        b.out_trade_no = "S" + System.currentTimeMillis() + "_" + (state.nextBill++);
        b.user_uuid = u.uuid;
        b.vip_type = type;
        b.phone_type = req.field("phone_type");
        b.created_at = now();
        state.bills.put(b.out_trade_no, b);
        Map<String, String> pay = new java.util.TreeMap<>();
        pay.put("appid", "stub-app");
        pay.put("partnerid", "stub-partner");
        pay.put("prepayid", "prepay_" + b.out_trade_no);
        pay.put("noncestr", newSecret().substring(0, 16));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        pay.put("sign", sha256(signed.toString()).toUpperCase());
        JsonObject billData = new JsonObject();
        for (Map.Entry<String, String> e : pay.entrySet()) billData.addProperty(e.getKey(), e.getValue());
        JsonObject d = new JsonObject();
        d.add("billData", billData);
        d.addProperty("out_trade_no", b.out_trade_no);
        d.addProperty("vip_type", type);
        d.addProperty("total_fee", vipType(type)[2]);
        return ok("ok", d);
    }

    private Out checkBill(Req req) {
        User u = auth(req);
        Bill b = state.bills.get(req.field("out_trade_no"));
        require(b != null && b.user_uuid.equals(u.uuid), "没有此订单");
        JsonObject d = new JsonObject();
        d.addProperty("out_trade_no", b.out_trade_no);
        d.addProperty("result", b.paid ? "SUCCESS" : "NOTPAY");
        return ok("ok", d);
    }

    private Out payPage(Req req) {
        User u = state.users.get(req.field("user_uuid"));
        if (u == null || u.closed) return Out.page("开通会员", "<p>用户不存在，请重新登录。</p>");
        JsonObject info = userJson(u, null);
        StringBuilder html = new StringBuilder();
        html.append("<p>").append(esc(u.name)).append("，当前：")
                .append(u.vip_forever == 1 ? "永久会员" : info.get("vip").getAsInt() == 1 ? "会员至 " + esc(u.vip_last) : "非会员")
                .append("</p><ul>");
        for (String[] t : VIP_TYPES) {
            html.append("<li>").append(esc(t[1])).append(" ￥").append(Integer.parseInt(t[2]) / 100.0)
                    .append(" <button onclick=\"android.getBill('").append(t[0]).append("')\">开通</button></li>");
        }
        html.append("</ul>");
        return Out.page("开通会员", html.toString());
    }

    // ==================== pages ====================

    private Out privacyPage() {
        return Out.page("用户协议与隐私政策",
                "<p>本服务仅为您保存账户信息（昵称、邮箱、登录设备）以及您主动同步的写作数据，"
                        + "用于在您的设备之间同步与备份。我们不会将这些数据提供给第三方。</p>"
                        + "<p>您可以随时在设置中登出设备或注销账户。</p>");
    }

    private Out invitationPage(Req req) {
        User u = state.users.get(req.field("invite_from"));
        String who = u == null || u.closed ? "你的朋友" : u.name;
        return Out.page("邀请", "<p>" + esc(who) + " 邀请你一起写作。</p>"
                + "<p>安装应用后用邮箱注册即可开始。</p>");
    }

    private Out resendPage(Req req) {
        String email = req.field("email");
        String form = "<form method=\"get\" action=\"" + baseUrl() + "resendVerificationEmailPage/req\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"注册邮箱\" value=\"" + esc(email) + "\">"
                + "<button type=\"submit\">重新发送验证邮件</button></form>";
        if (email.isEmpty()) return Out.page("重新发送验证邮件", form);
        User u = byEmail(email);
        String result;
        if (u == null) {
            result = "该邮箱未注册。";
        } else if (u.email_verify == 1) {
            result = "该邮箱已验证，请直接登录。";
        } else {
            sendVerifyMail(u);
            result = "验证邮件已发送到 " + u.email + "，请查收。";
        }
        return Out.page("重新发送验证邮件", "<p>" + esc(result) + "</p>" + form);
    }

    private User userForCode(String code, String kind) {
        String v = state.codes.get(code);
        if (v == null || !v.startsWith(kind + ":")) return null;
        User u = state.users.get(v.substring(kind.length() + 1));
        return u == null || u.closed ? null : u;
    }

    private Out verifyPage(Req req) {
        String code = req.field("code");
        User u = userForCode(code, "verify");
        if (u == null) return Out.page("邮箱验证", "<p>链接无效或已使用。</p>");
        state.codes.remove(code);
        u.email_verify = 1;
        u.updated_at = now();
        return Out.page("邮箱验证", "<p>" + esc(u.email) + " 验证成功，请回到应用登录。</p>");
    }

    private Out resetPage(Req req) {
        String code = req.field("code");
        User u = userForCode(code, "reset");
        if (u == null) return Out.page("重置密码", "<p>链接无效或已使用。</p>");
        String password = req.field("password");
        if (req.method.equals("POST")) {
            if (password.length() < 6) {
                return Out.page("重置密码", "<p>请输入六位以上密码。</p>" + resetForm(code));
            }
            state.codes.remove(code);
            u.password = password;
            u.updated_at = now();
            // Every device signs in again with the new password.
            state.tokens.values().removeIf(t -> t.user_uuid.equals(u.uuid));
            return Out.page("重置密码", "<p>密码已重置，请回到应用登录。</p>");
        }
        return Out.page("重置密码", "<p>" + esc(u.email) + "</p>" + resetForm(code));
    }

    private String resetForm(String code) {
        return "<form method=\"post\" action=\"" + baseUrl() + "resetPassword?code="
                + URLEncoder.encode(code, StandardCharsets.UTF_8) + "\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"新密码\">"
                + "<button type=\"submit\">设置新密码</button></form>";
    }
}
