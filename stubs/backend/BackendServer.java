/*
 * Stand-in for the app's REST backend (AppConfig.url, served under /v1.1) and for the Qiniu photo
 * storage (an upload host on a port of its own and on port 80, the public download base at
 * /photos/), in memory, for the tests and the start runner. It replaces the remote API server and
 * the Qiniu cloud: every answer is built from its own state (accounts, tokens, verification codes,
 * schools, classes, join requests, notices with read marks, photos and the uploaded files, the
 * invitation SMS it would send), nothing is canned.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

public class BackendServer {

    /** The OAuth client the app authenticates as (HTTP Basic on /oauth/token), see services.Request. */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String BASE = "/v1.1";
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final int TOKEN_SECONDS = 3600;
    private static final int CODE_SECONDS = 120;
    private static final int UPLOAD_TOKEN_SECONDS = 3600;
    private static final Map<String, String> RELATIONSHIPS = new LinkedHashMap<>();
    static {
        String[] pairs = {"FATHER", "爸爸", "MOTHER", "妈妈", "GRAND_FATHER", "爷爷", "GRAND_MOTHER", "奶奶",
                "MATERNAL_GRAND_FATHER", "外公", "MATERNAL_GRAND_MOTHER", "外婆"};
        for (int i = 0; i < pairs.length; i += 2) RELATIONSHIPS.put(pairs[i], pairs[i + 1]);
    }

    static class User { int id; String username, password, name, avatar; int status; Integer teacherId, parentId; }
    static class Teacher { int id; String name, mobile, avatar; }
    static class Parent { int id; String name, mobile, avatar, relationship; Set<Integer> kids = new LinkedHashSet<>(); }
    static class Kid { int id; String name; Date birthdate; int gender = 1; Set<Integer> parents = new LinkedHashSet<>(); }
    static class School { int id; String name, address, province, city, latitude, longitude; }
    static class Clazz { int id; String name; int school; Set<Integer> teachers = new LinkedHashSet<>(), kids = new LinkedHashSet<>(); }
    static class Req { int id, clazz; Integer kid, parent, teacher, confirmedBy; boolean confirmed; Date requestedAt, confirmedAt; }
    static class Post { int id, author; String message; Date sentAt; Set<Integer> classes = new LinkedHashSet<>(), readers = new LinkedHashSet<>(); }
    static class Photo { int id, author; String message, url; Date sentAt; Set<Integer> classes = new LinkedHashSet<>(); }
    static class Code { String code; Date expiredAt; }
    static class Token { int user; long expires; }

    /** A business error: sent as {"error":{"code","message","status"}} with a status that is never 403 or 500. */
    static class Err extends RuntimeException {
        final int status, code;
        Err(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** A ready envelope (paged lists carry href/previous/next beside data). */
    static class Page { final JsonObject env; Page(JsonObject env) { this.env = env; } }

    private final HttpServer server;
    private final ServerSocket uploads;
    private ServerSocket uploadsOnPort80;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Teacher> teachers = new LinkedHashMap<>();
    private final Map<Integer, Parent> parents = new LinkedHashMap<>();
    private final Map<Integer, Kid> kids = new LinkedHashMap<>();
    private final Map<Integer, School> schools = new LinkedHashMap<>();
    private final Map<Integer, Clazz> classes = new LinkedHashMap<>();
    private final Map<Integer, Req> requests = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final Map<String, List<Code>> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, Long> uploadTokens = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<>();
    private final List<JsonObject> outbox = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE + "/", this::rest);
        server.createContext("/photos/", this::download);
        server.start();
        // The Qiniu SDK takes an upload as done only when the reply has a header named exactly
        // "X-Reqid"; HttpServer rewrites header names ("X-reqid"), so the upload host is a plain socket.
        uploads = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The Qiniu SDK builds the mkfile URI without the port, so the upload host also answers on
        // port 80 of the same address, as storage reached on its default port does.
        try {
            uploadsOnPort80 = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            // port 80 is taken or not allowed here
        }
        for (ServerSocket host : new ServerSocket[]{uploads, uploadsOnPort80}) {
            if (host == null) continue;
            Thread accept = new Thread(() -> acceptUploads(host), "backend-uploads");
            accept.setDaemon(true);
            accept.start();
        }
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base URL for AppConfig.url, e.g. http://127.0.0.1:PORT/v1.1 */
    public String url() { return "http://127.0.0.1:" + port() + BASE; }

    /** The public download base for AppConfig.photoUrl, e.g. http://127.0.0.1:PORT/photos/ */
    public String photoUrl() { return "http://127.0.0.1:" + port() + "/photos/"; }

    /** The Qiniu upload host (form upload is a POST to its root), e.g. http://127.0.0.1:UPLOAD_PORT */
    public String uploadUrl() { return "http://127.0.0.1:" + uploads.getLocalPort(); }

    /** The invitation SMS sent so far: inviter, inviterName, inviteeMobile and invitee ("parent" or "teacher"). */
    public synchronized List<JsonObject> invitations() { return new ArrayList<>(outbox); }

    public void stop() {
        server.stop(0);
        try { uploads.close(); } catch (IOException ignored) { }
        try { if (uploadsOnPort80 != null) uploadsOnPort80.close(); } catch (IOException ignored) { }
    }

    // ------------------------------------------------------------------ transport

    private class Call {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        String[] g;
        byte[] raw;
        JsonObject body;

        Call(HttpExchange ex, String path) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            String q = ex.getRequestURI().getRawQuery();
            // raw (unencoded) UTF-8 arrives as one char per byte: read it back as UTF-8
            if (q != null && q.chars().allMatch(ch -> ch < 256)) q = new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (q != null) for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) query.put(pair.substring(0, i), decode(pair.substring(i + 1)));
            }
        }

        boolean is(String m, String regex) {
            if (!method.equals(m)) return false;
            Matcher mt = Pattern.compile(regex).matcher(path);
            if (!mt.matches()) return false;
            g = new String[mt.groupCount() + 1];
            for (int i = 0; i <= mt.groupCount(); i++) g[i] = mt.group(i);
            return true;
        }

        int n(int group) { return Integer.parseInt(g[group]); }

        byte[] raw() throws IOException {
            if (raw == null) try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
            return raw;
        }

        JsonObject body() throws IOException {
            if (body == null) {
                String text = new String(raw(), StandardCharsets.UTF_8).trim();
                JsonElement e = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                if (!e.isJsonObject()) throw new Err(400, 40000, "请求内容必须是JSON对象");
                body = e.getAsJsonObject();
            }
            return body;
        }

        String q(String key) { return query.get(key); }

        int qi(String key, int def) {
            try { return Integer.parseInt(query.get(key).trim()); } catch (RuntimeException e) { return def; }
        }

        /** The user of the bearer token: 401 without one, 403 only for an unknown or expired token. */
        User me() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            String[] parts = h == null ? new String[0] : h.trim().split("\\s+", 2);
            if (parts.length < 2 || !parts[0].equalsIgnoreCase("bearer")) throw new Err(401, 40100, "请先登录");
            Token t = accessTokens.get(parts[1]);
            if (t == null || t.expires < System.currentTimeMillis()) throw new Err(403, 40300, "登录凭证无效或已过期");
            return users.get(t.user);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(Err e) {
        JsonObject err = new JsonObject();
        err.addProperty("code", e.code);
        err.addProperty("message", e.getMessage() == null ? "请求失败" : e.getMessage());
        err.addProperty("status", e.status);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private void rest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Call c = new Call(ex, path);
        int status = 200;
        JsonObject out;
        try {
            synchronized (this) {
                if (path.equals("/oauth/token") && c.method.equals("POST")) {
                    out = token(c);
                } else {
                    Object r = route(c);
                    if (r instanceof Page) {
                        out = ((Page) r).env;
                    } else {
                        out = new JsonObject();
                        out.add("data", r == null ? JsonNull.INSTANCE : (JsonElement) r);
                    }
                }
            }
        } catch (Err e) {
            status = e.status;
            out = error(e);
        } catch (RuntimeException e) {
            status = 400;
            out = error(new Err(400, 40000, "请求无效: " + e.getMessage()));
        }
        if (status == 403) {
            send(ex, 403, null, new byte[0]);
        } else {
            sendJson(ex, status, out);
        }
    }

    // ------------------------------------------------------------------ router

    private Object route(Call c) throws IOException {
        // account
        if (c.is("POST", "/verification") || c.is("POST", "/verification/nosms")) return issueCode(str(c.body(), "username"));
        if (c.is("POST", "/users")) return signup(c.body());
        if (c.is("POST", "/changepassword")) return changePassword(c.body());
        if (c.is("GET", "/users/me")) return userJson(c.me());
        if (c.is("PUT", "/user/me")) return updateMe(c.me(), c.body());
        if (c.is("GET", "/users/([^/]+)")) {
            c.me();
            User u = userByName(c.g[1].replace(" ", "").replace("-", "").trim());
            return u == null ? null : userJson(u);
        }
        if (c.is("GET", "/teacher/me")) return myTeacher(c.me()) == null ? null : teacherJson(myTeacher(c.me()));
        if (c.is("GET", "/parent/me")) return myParent(c.me()) == null ? null : parentJson(myParent(c.me()), null);

        // schools and classes
        if (c.is("GET", "/schools/search")) {
            c.me();
            String name = c.q("name") == null ? "" : c.q("name").trim();
            return arr(schools.values().stream().filter(s -> s.name != null && s.name.contains(name)), this::schoolJson);
        }
        if (c.is("GET", "/schools/search/nearby")) { c.me(); return nearby(c); }
        if (c.is("GET", "/schools/([^/]+)/classes/search")) {
            c.me();
            String name = c.q("name") == null ? "" : c.q("name").trim();
            return arr(schoolClasses(c.g[1]).filter(k -> k.name.contains(name)), this::classJson);
        }
        if (c.is("GET", "/schools/([^/]+)/classes")) { c.me(); return arr(schoolClasses(c.g[1]), this::classJson); }
        if (c.is("POST", "/schools/([^/]+)/classes")) {
            School s = "null".equals(c.g[1]) ? null : schools.get(parseId(c.g[1]));
            if (s == null && !"null".equals(c.g[1])) throw new Err(404, 30400, "学校不存在");
            return createClass(c.me(), c.body(), s);
        }
        if (c.is("PUT", "/schools/(\\d+)")) {
            User u = c.me();
            School s = schools.get(c.n(1));
            if (s == null) throw new Err(404, 30400, "学校不存在");
            Teacher t = myTeacher(u);
            if (t == null || classes.values().stream().noneMatch(k -> k.school == s.id && k.teachers.contains(t.id)))
                throw new Err(400, 30002, "您不是该学校的老师");
            if (notEmpty(str(c.body(), "name"))) s.name = str(c.body(), "name");
            if (str(c.body(), "address") != null) s.address = str(c.body(), "address");
            return schoolJson(s);
        }
        if (c.is("POST", "/classes")) return createClass(c.me(), c.body(), null);
        if (c.is("GET", "/classes")) return arr(userClasses(c.me()).stream(), this::classJson);
        if (c.is("PUT", "/classes/(\\d+)")) {
            Clazz k = clazz(c.n(1));
            teacherOf(c.me(), k);
            String name = str(c.body(), "name");
            if (notEmpty(name)) k.name = name.trim();
            return classJson(k);
        }
        if (c.is("DELETE", "/classes/(\\d+)")) {
            Clazz k = clazz(c.n(1));
            teacherOf(c.me(), k);
            JsonObject gone = classJson(k);
            classes.remove(k.id);
            requests.values().removeIf(r -> r.clazz == k.id);
            return gone;
        }
        if (c.is("GET", "/teachers/me/classes")) {
            Teacher t = myTeacher(c.me());
            return arr(t == null ? java.util.stream.Stream.empty() : teacherClasses(t.id).stream(), this::classJson);
        }
        if (c.is("GET", "/teachers/(\\d+)/classes")) { c.me(); return arr(teacherClasses(c.n(1)).stream(), this::classJson); }
        if (c.is("GET", "/parents/me/classes")) return arr(parentClasses(myParent(c.me())).stream(), this::classJson);
        if (c.is("GET", "/kids/(\\d+)/classes")) {
            c.me();
            int kid = c.n(1);
            return arr(classes.values().stream().filter(k -> k.kids.contains(kid)), this::classJson);
        }

        // members and contacts
        if (c.is("POST", "/classes/(\\d+)/teachers")) return addTeacher(c.me(), clazz(c.n(1)), c.body());
        if (c.is("POST", "/classes/(\\d+)/kids")) return addKid(c.me(), clazz(c.n(1)), c.body());
        if (c.is("DELETE", "/classes/(\\d+)/teachers/(\\d+)")) {
            Clazz k = clazz(c.n(1));
            teacherOf(c.me(), k);
            Teacher t = teachers.get(c.n(2));
            if (t == null || !k.teachers.remove(t.id)) throw new Err(404, 30405, "该老师不在班级中");
            return teacherJson(t);
        }
        if (c.is("DELETE", "/classes/(\\d+)/kids/(\\d+)")) {
            Clazz k = clazz(c.n(1));
            teacherOf(c.me(), k);
            Kid kid = kids.get(c.n(2));
            if (kid == null || !k.kids.remove(kid.id)) throw new Err(404, 30406, "该孩子不在班级中");
            return kidJson(kid, true);
        }
        if (c.is("GET", "/classes/(\\d+)/teachers")) { c.me(); return arr(clazz(c.n(1)).teachers.stream().map(teachers::get), this::teacherJson); }
        if (c.is("GET", "/classes/(\\d+)/parents")) {
            c.me();
            Clazz k = clazz(c.n(1));
            return arr(classParents(List.of(k)).stream(), p -> parentJson(p, List.of(k)));
        }
        if (c.is("GET", "/classes/(\\d+)/kids")) { c.me(); return arr(clazz(c.n(1)).kids.stream().map(kids::get), k -> kidJson(k, true)); }
        if (c.is("GET", "/parents/me/teachers")) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (Clazz k : parentClasses(myParent(c.me()))) ids.addAll(k.teachers);
            return arr(ids.stream().map(teachers::get), this::teacherJson);
        }
        if (c.is("GET", "/teachers/me/parents")) {
            Teacher t = myTeacher(c.me());
            List<Clazz> mine = t == null ? List.of() : teacherClasses(t.id);
            return arr(classParents(mine).stream(), p -> parentJson(p, mine));
        }
        if (c.is("GET", "/teachers/search")) {
            c.me();
            Teacher t = teacherByMobile(c.q("mobile"));
            return arr(t == null ? java.util.stream.Stream.<Teacher>empty() : java.util.stream.Stream.of(t), this::teacherJson);
        }
        if (c.is("GET", "/parents/search")) {
            c.me();
            Parent p = parentByMobile(c.q("mobile"));
            return p == null ? null : parentJson(p, null);
        }
        if (c.is("PUT", "/kids/(\\d+)")) {
            Parent p = myParent(c.me());
            Kid kid = kids.get(c.n(1));
            if (kid == null) throw new Err(404, 30407, "孩子不存在");
            if (p == null || !p.kids.contains(kid.id)) throw new Err(400, 30003, "只能修改自己孩子的资料");
            updateKid(kid, c.body());
            return kidJson(kid, true);
        }

        // join requests
        if (c.is("POST", "/kids/requests")) return submitKidRequest(c.me(), c.body());
        if (c.is("POST", "/teachers/requests")) return submitTeacherRequest(c.me(), c.body());
        if (c.is("GET", "/(kids|teachers)/requests")) {
            Teacher t = myTeacher(c.me());
            boolean kid = c.g[1].equals("kids");
            return arr(requests.values().stream().filter(r -> !r.confirmed && (r.kid != null) == kid && t != null
                    && classes.get(r.clazz).teachers.contains(t.id)), this::requestJson);
        }
        if (c.is("DELETE", "/(kids|teachers)/requests")) return confirm(c.me(), c.body(), c.g[1].equals("kids"));

        // invitations
        if (c.is("POST", "/invitation/(parent|teacher)")) return invite(c.me(), c.body(), c.g[1]);

        // notices and feeds
        if (c.is("GET", "/posts")) {
            User u = c.me();
            Set<Integer> mine = ids(userClasses(u));
            boolean teacher = myTeacher(u) != null;
            return page(c, sorted(posts.values(), p -> (teacher || due(p.sentAt)) && overlaps(p.classes, mine), p -> p.sentAt, p -> p.id), this::postJson);
        }
        if (c.is("GET", "/teachers/me/posts")) {
            User u = c.me();
            return page(c, sorted(posts.values(), p -> p.author == u.id, p -> p.sentAt, p -> p.id), this::postJson);
        }
        if (c.is("GET", "/classes/(\\d+)/posts")) {
            c.me();
            int id = clazz(c.n(1)).id;
            return page(c, sorted(posts.values(), p -> p.classes.contains(id), p -> p.sentAt, p -> p.id), this::postJson);
        }
        if (c.is("POST", "/posts")) return createPost(c.me(), c.body());
        if (c.is("DELETE", "/posts/(\\d+)")) {
            Post p = post(c.n(1));
            if (p.author != c.me().id) throw new Err(400, 40001, "只有发布者可以删除该通知");
            posts.remove(p.id);
            return postJson(p);
        }
        if (c.is("GET", "/posts/(\\d+)/(read|unread)")) {
            c.me();
            Post p = post(c.n(1));
            boolean read = c.g[2].equals("read");
            List<Clazz> in = postClasses(p);
            return arr(classParents(in).stream().filter(x -> p.readers.contains(x.id) == read), x -> parentJson(x, in));
        }
        if (c.is("GET", "/feeds/posts")) {
            User u = c.me();
            Parent me = myParent(u);
            Set<Integer> mine = ids(userClasses(u));
            return page(c, sorted(posts.values(), p -> due(p.sentAt) && overlaps(p.classes, mine), p -> p.sentAt, p -> p.id),
                    p -> feedJson(p, me, mine));
        }
        if (c.is("GET", "/feeds/photos")) {
            Set<Integer> mine = ids(userClasses(c.me()));
            return page(c, sorted(photos.values(), p -> overlaps(p.classes, mine), p -> p.sentAt, p -> p.id), this::photoJson);
        }
        if (c.is("POST", "/feeds/(\\d+)/read")) {
            Parent me = myParent(c.me());
            Post p = post(c.n(1));
            if (me != null && overlaps(p.classes, ids(parentClasses(me))) && due(p.sentAt)) p.readers.add(me.id);
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("read", me != null && p.readers.contains(me.id));
            return o;
        }

        // photos
        if (c.is("GET", "/photos/uploadTokenNew")) {
            c.me();
            JsonObject o = new JsonObject();
            o.addProperty("token", newUploadToken());
            return o;
        }
        if (c.is("GET", "/photos")) {
            Set<Integer> mine = ids(userClasses(c.me()));
            return page(c, sorted(photos.values(), p -> overlaps(p.classes, mine), p -> p.sentAt, p -> p.id), this::photoJson);
        }
        if (c.is("GET", "/teachers/me/photos")) {
            User u = c.me();
            return page(c, sorted(photos.values(), p -> p.author == u.id, p -> p.sentAt, p -> p.id), this::photoJson);
        }
        if (c.is("GET", "/classes/(\\d+)/photos")) {
            c.me();
            int id = clazz(c.n(1)).id;
            return page(c, sorted(photos.values(), p -> p.classes.contains(id), p -> p.sentAt, p -> p.id), this::photoJson);
        }
        if (c.is("POST", "/photos")) return createPhoto(c.me(), c.body());
        if (c.is("PUT", "/photos/(\\d+)") || c.is("DELETE", "/photos/(\\d+)")) {
            Photo p = photos.get(c.n(1));
            if (p == null) throw new Err(404, 50400, "照片不存在");
            if (p.author != c.me().id) throw new Err(400, 50001, "只有上传者可以修改或删除该照片");
            if (c.method.equals("DELETE")) photos.remove(p.id);
            else if (str(c.body(), "message") != null) p.message = str(c.body(), "message");
            return photoJson(p);
        }
        throw new Err(404, 40400, "接口不存在: " + c.method + " " + c.path);
    }

    // ------------------------------------------------------------------ token endpoint

    private JsonObject token(Call c) throws IOException {
        String h = c.ex.getRequestHeaders().getFirst("Authorization");
        String client = null;
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try { client = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { }
        }
        if (!(CLIENT_ID + ":" + CLIENT_SECRET).equals(client)) throw new Err(401, 40101, "客户端认证失败");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(c.raw(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        User u;
        if ("password".equals(form.get("grant_type"))) {
            u = userByName(form.get("username"));
            if (u == null || !u.password.equals(form.get("password"))) throw new Err(400, 40002, "用户名或密码错误");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            Integer id = refreshTokens.remove(form.get("refresh_token"));
            if (id == null) throw new Err(400, 40003, "登录已失效，请重新登录");
            u = users.get(id);
        } else {
            throw new Err(400, 40004, "不支持的授权方式");
        }
        Token t = new Token();
        t.user = u.id;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        String access = randomString(), refresh = randomString();
        accessTokens.put(access, t);
        refreshTokens.put(refresh, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    private String randomString() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ------------------------------------------------------------------ accounts

    private JsonObject issueCode(String username) {
        if (!notEmpty(username)) throw new Err(400, 20100, "手机号不能为空");
        Code k = new Code();
        k.code = String.format("%06d", random.nextInt(1000000));
        k.expiredAt = new Date(System.currentTimeMillis() + CODE_SECONDS * 1000L);
        codes.computeIfAbsent(username.trim(), x -> new ArrayList<>()).add(k);
        JsonObject o = new JsonObject();
        o.addProperty("code", k.code);
        o.addProperty("duration", CODE_SECONDS);
        o.addProperty("expiredAt", iso(k.expiredAt));
        return o;
    }

    private void useCode(String username, String code) {
        List<Code> list = codes.getOrDefault(username, new ArrayList<>());
        Code hit = list.stream().filter(k -> k.code.equals(code) && k.expiredAt.after(new Date())).findFirst().orElse(null);
        if (hit == null) throw new Err(400, 20102, "验证码错误或已过期");
        list.remove(hit);
    }

    private JsonObject signup(JsonObject b) {
        String username = str(b, "username"), password = str(b, "password");
        if (!notEmpty(username)) throw new Err(400, 20100, "手机号不能为空");
        if (!notEmpty(password)) throw new Err(400, 20104, "密码不能为空");
        username = username.trim();
        if (userByName(username) != null) throw new Err(409, 20103, "该手机号已注册");
        useCode(username, str(b, "code"));
        User u = new User();
        u.id = nextId++;
        u.username = username;
        u.password = password;
        users.put(u.id, u);
        return userJson(u);
    }

    private JsonObject changePassword(JsonObject b) {
        String username = str(b, "username") == null ? "" : str(b, "username").trim();
        User u = userByName(username);
        if (u == null) throw new Err(404, 20101, "该帐号没有注册");
        if (!notEmpty(str(b, "password"))) throw new Err(400, 20104, "密码不能为空");
        useCode(username, str(b, "code"));
        u.password = str(b, "password");
        return userJson(u);
    }

    private JsonObject updateMe(User u, JsonObject b) {
        if (notEmpty(str(b, "name"))) u.name = str(b, "name");
        if (notEmpty(str(b, "avatar"))) u.avatar = str(b, "avatar");
        JsonObject tb = obj(b, "teacher"), pb = obj(b, "parent");
        if (tb != null) {
            Teacher t = claimTeacher(u, str(tb, "name"));
            u.status = 1;
            if (u.avatar != null) t.avatar = u.avatar;
        }
        if (pb != null) {
            Parent p = claimParent(u, pb);
            for (JsonObject kb : objs(pb, "kids")) {
                Integer id = num(kb, "id");
                if (id == null) link(p, updateKid(newKid(), kb));
                else if (p.kids.contains(id)) updateKid(kids.get(id), kb);
            }
            u.status = 1;
            if (u.avatar != null) p.avatar = u.avatar;
        }
        return userJson(u);
    }

    /** A user's teacher record is the one holding their mobile; it is made when missing. */
    private Teacher claimTeacher(User u, String name) {
        if (u.parentId != null) throw new Err(409, 20201, "该帐号已是家长帐号");
        Teacher t = teacherByMobile(u.username);
        if (t == null) {
            if (parentByMobile(u.username) != null) throw new Err(409, 20201, "该手机号已被添加为家长");
            t = new Teacher();
            t.id = nextId++;
            t.mobile = u.username;
            t.name = u.name;
            teachers.put(t.id, t);
        }
        if (notEmpty(name)) t.name = name;
        u.teacherId = t.id;
        return t;
    }

    private Parent claimParent(User u, JsonObject pb) {
        if (u.teacherId != null) throw new Err(409, 20202, "该帐号已是老师帐号");
        Parent p = parentByMobile(u.username);
        if (p == null) {
            if (teacherByMobile(u.username) != null) throw new Err(409, 20202, "该手机号已被添加为老师");
            p = new Parent();
            p.id = nextId++;
            p.mobile = u.username;
            p.name = u.name;
            parents.put(p.id, p);
        }
        if (pb != null) {
            if (notEmpty(str(pb, "name"))) p.name = str(pb, "name");
            String rel = str(pb, "relationshipId");
            JsonElement re = el(pb, "relationship");
            if (re != null) rel = re.isJsonObject() ? str(re.getAsJsonObject(), "code") : re.getAsString();
            if (rel != null && RELATIONSHIPS.containsKey(rel)) p.relationship = rel;
        }
        u.parentId = p.id;
        return p;
    }

    private Kid newKid() {
        Kid k = new Kid();
        k.id = nextId++;
        kids.put(k.id, k);
        return k;
    }

    private Kid updateKid(Kid k, JsonObject b) {
        if (notEmpty(str(b, "name"))) k.name = str(b, "name");
        JsonElement g = el(b, "gender");
        if (g != null) {
            Integer id = g.isJsonObject() ? num(g.getAsJsonObject(), "id") : Integer.valueOf(g.getAsString());
            if (id != null && (id == 1 || id == 2)) k.gender = id;
        }
        if (el(b, "birthdate") != null) k.birthdate = date(el(b, "birthdate"));
        return k;
    }

    private static void link(Parent p, Kid k) {
        p.kids.add(k.id);
        k.parents.add(p.id);
    }

    // ------------------------------------------------------------------ schools and classes

    private School newSchool(JsonObject b) {
        if (b == null || !notEmpty(str(b, "name"))) throw new Err(400, 30101, "学校名称不能为空");
        JsonObject loc = obj(b, "location");
        School s = new School();
        s.id = nextId++;
        s.name = str(b, "name").trim();
        s.address = str(b, "address") != null ? str(b, "address") : str(loc, "address");
        s.province = str(b, "province") != null ? str(b, "province") : str(loc, "province");
        s.city = str(b, "city") != null ? str(b, "city") : str(loc, "city");
        s.latitude = str(b, "latitude") != null ? str(b, "latitude") : str(loc, "latitude");
        s.longitude = str(b, "longitude") != null ? str(b, "longitude") : str(loc, "longitude");
        schools.put(s.id, s);
        return s;
    }

    private JsonObject createClass(User u, JsonObject b, School s) {
        String name = str(b, "name");
        if (!notEmpty(name)) throw new Err(400, 30102, "班级名称不能为空");
        if (s == null) {
            JsonObject sb = obj(b, "school");
            Integer sid = num(sb, "id");
            s = sid != null ? schools.get(sid) : null;
            if (s == null && sid != null) throw new Err(404, 30400, "学校不存在");
        }
        final int sid = s == null ? -1 : s.id;
        if (classes.values().stream().anyMatch(k -> k.school == sid && k.name.equals(name.trim())))
            throw new Err(409, 30103, "该学校已有同名班级");
        List<JsonObject> tbs = objs(b, "teachers");
        Teacher t = claimTeacher(u, tbs.isEmpty() ? null : str(tbs.get(0), "name"));
        u.status = 1;
        if (s == null) s = newSchool(obj(b, "school"));
        Clazz k = new Clazz();
        k.id = nextId++;
        k.name = name.trim();
        k.school = s.id;
        k.teachers.add(t.id);
        classes.put(k.id, k);
        return classJson(k);
    }

    private java.util.stream.Stream<Clazz> schoolClasses(String id) {
        Integer sid = parseId(id);
        return classes.values().stream().filter(k -> sid != null && k.school == sid);
    }

    private JsonArray nearby(Call c) {
        double lat, lng;
        try {
            lat = Double.parseDouble(c.q("latitude"));
            lng = Double.parseDouble(c.q("longitude"));
        } catch (RuntimeException e) {
            throw new Err(400, 30104, "位置不正确");
        }
        int radius = c.qi("radius", 2000), limit = c.qi("limit", 30);
        List<Object[]> found = new ArrayList<>();
        for (School s : schools.values()) {
            try {
                double d = distance(lat, lng, Double.parseDouble(s.latitude), Double.parseDouble(s.longitude));
                if (d <= radius) found.add(new Object[]{s, d});
            } catch (RuntimeException ignored) {
                // schools without coordinates are not near anything
            }
        }
        found.sort(Comparator.comparingDouble(o -> (Double) o[1]));
        JsonArray a = new JsonArray();
        for (Object[] o : found.subList(0, Math.min(limit, found.size()))) {
            JsonObject j = schoolJson((School) o[0]);
            j.addProperty("distance", String.valueOf(Math.round((Double) o[1])));
            a.add(j);
        }
        return a;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private Clazz clazz(int id) {
        Clazz k = classes.get(id);
        if (k == null) throw new Err(404, 30404, "班级不存在");
        return k;
    }

    private Teacher teacherOf(User u, Clazz k) {
        Teacher t = myTeacher(u);
        if (t == null || !k.teachers.contains(t.id)) throw new Err(400, 30001, "您不是该班级的老师");
        return t;
    }

    /** A teacher by mobile, a placeholder record when the number has none yet. */
    private JsonObject addTeacher(User u, Clazz k, JsonObject b) {
        teacherOf(u, k);
        String mobile = mobile(str(b, "mobile"));
        User other = userByName(mobile);
        if ((other != null && other.parentId != null) || parentByMobile(mobile) != null)
            throw new Err(409, 30201, "该手机号已是家长，不能添加为老师");
        Teacher t = teacherByMobile(mobile);
        if (t == null) {
            t = new Teacher();
            t.id = nextId++;
            t.mobile = mobile;
            teachers.put(t.id, t);
        }
        if (!k.teachers.add(t.id)) throw new Err(409, 30202, "该老师已在班级中");
        return teacherJson(t);
    }

    /** A parent by mobile; a number without records gets a Parent and a Kid. */
    private JsonObject addKid(User u, Clazz k, JsonObject b) {
        teacherOf(u, k);
        List<JsonObject> pbs = objs(b, "parents");
        String mobile = mobile(pbs.isEmpty() ? null : str(pbs.get(0), "mobile"));
        User other = userByName(mobile);
        if ((other != null && other.teacherId != null) || teacherByMobile(mobile) != null)
            throw new Err(409, 30203, "该手机号已是老师，不能添加为家长");
        Parent p = parentByMobile(mobile);
        if (p == null) {
            p = new Parent();
            p.id = nextId++;
            p.mobile = mobile;
            parents.put(p.id, p);
        }
        if (p.kids.isEmpty()) link(p, updateKid(newKid(), b));
        Kid kid = kids.get(p.kids.iterator().next());
        if (!k.kids.add(kid.id)) throw new Err(409, 30204, "该家长已在班级中");
        JsonObject o = kidJson(kid, false);
        JsonArray ps = new JsonArray();
        ps.add(parentJson(p, List.of(k)));
        o.add("parents", ps);
        return o;
    }

    private static String mobile(String m) {
        String s = m == null ? "" : m.replace(" ", "").replace("-", "").trim();
        if (s.isEmpty()) throw new Err(400, 30205, "手机号不能为空");
        return s;
    }

    // ------------------------------------------------------------------ join requests

    private JsonObject submitKidRequest(User u, JsonObject b) {
        Clazz k = clazz(requireId(obj(b, "clazz")));
        Parent p = claimParent(u, obj(b, "requestedBy"));
        u.status = 1;
        JsonObject kb = obj(b, "kid");
        Integer kidId = num(kb, "id");
        Kid kid;
        if (kidId != null && p.kids.contains(kidId)) {
            kid = kids.get(kidId);
        } else if (kidId == null && kb != null) {
            kid = updateKid(newKid(), kb);
            link(p, kid);
        } else {
            throw new Err(400, 30301, "请填写孩子的资料");
        }
        if (k.kids.contains(kid.id)) throw new Err(409, 30302, "孩子已在该班级中");
        if (requests.values().stream().anyMatch(r -> !r.confirmed && r.clazz == k.id && kid.id == (r.kid == null ? -1 : r.kid)))
            throw new Err(409, 30303, "已提交过申请，请等待老师确认");
        Req r = newRequest(k);
        r.kid = kid.id;
        r.parent = p.id;
        return requestJson(r);
    }

    private JsonObject submitTeacherRequest(User u, JsonObject b) {
        Clazz k = clazz(requireId(obj(b, "clazz")));
        Teacher t = claimTeacher(u, str(obj(b, "teacher"), "name"));
        u.status = 1;
        if (k.teachers.contains(t.id)) throw new Err(409, 30304, "您已是该班级的老师");
        if (requests.values().stream().anyMatch(r -> !r.confirmed && r.clazz == k.id && t.id == (r.teacher == null ? -1 : r.teacher)))
            throw new Err(409, 30303, "已提交过申请，请等待老师确认");
        Req r = newRequest(k);
        r.teacher = t.id;
        return requestJson(r);
    }

    private Req newRequest(Clazz k) {
        Req r = new Req();
        r.id = nextId++;
        r.clazz = k.id;
        r.requestedAt = new Date();
        requests.put(r.id, r);
        return r;
    }

    private JsonObject confirm(User u, JsonObject b, boolean kid) {
        Req r = requests.get(requireId(b));
        if (r == null || (r.kid != null) != kid) throw new Err(404, 30404, "申请不存在");
        Clazz k = clazz(r.clazz);
        Teacher t = teacherOf(u, k);
        if (!r.confirmed) {
            if (kid) k.kids.add(r.kid);
            else k.teachers.add(r.teacher);
            r.confirmed = true;
            r.confirmedBy = t.id;
            r.confirmedAt = new Date();
        }
        return requestJson(r);
    }

    private static int requireId(JsonObject o) {
        Integer id = num(o, "id");
        if (id == null) throw new Err(400, 40005, "缺少id");
        return id;
    }

    /** A registered number is refused; each accepted invitation is kept as the SMS outbox. */
    private JsonObject invite(User u, JsonObject b, String invitee) {
        String mobile = mobile(str(b, "inviteeMobile"));
        if (userByName(mobile) != null) throw new Err(409, 60001, "该手机号已注册，无需邀请");
        JsonObject o = new JsonObject();
        o.addProperty("inviter", num(b, "inviter") != null ? num(b, "inviter") : u.id);
        o.addProperty("inviterName", str(b, "inviterName") != null ? str(b, "inviterName") : u.name);
        o.addProperty("inviteeMobile", mobile);
        JsonObject sms = o.deepCopy();
        sms.addProperty("invitee", invitee);
        outbox.add(sms);
        return o;
    }

    // ------------------------------------------------------------------ notices and photos

    private JsonObject createPost(User u, JsonObject b) {
        Teacher t = myTeacher(u);
        if (t == null) throw new Err(400, 40010, "只有老师可以发布通知");
        if (!notEmpty(str(b, "message"))) throw new Err(400, 40011, "通知内容不能为空");
        Post p = new Post();
        for (JsonObject kb : objs(b, "classes")) {
            Clazz k = clazz(requireId(kb));
            teacherOf(u, k);
            p.classes.add(k.id);
        }
        if (p.classes.isEmpty()) throw new Err(400, 40012, "请选择班级");
        p.id = nextId++;
        p.author = u.id;
        p.message = str(b, "message");
        p.sentAt = el(b, "sentAt") == null ? new Date() : date(el(b, "sentAt"));
        posts.put(p.id, p);
        return postJson(p);
    }

    private Post post(int id) {
        Post p = posts.get(id);
        if (p == null) throw new Err(404, 40404, "通知不存在");
        return p;
    }

    private List<Clazz> postClasses(Post p) {
        return p.classes.stream().map(classes::get).filter(k -> k != null).collect(Collectors.toList());
    }

    private JsonObject createPhoto(User u, JsonObject b) {
        Teacher t = myTeacher(u);
        if (t == null) throw new Err(400, 50010, "只有老师可以上传照片");
        if (!notEmpty(str(b, "url"))) throw new Err(400, 50011, "照片地址不能为空");
        Photo p = new Photo();
        p.classes.addAll(ids(teacherClasses(t.id)));
        if (p.classes.isEmpty()) throw new Err(400, 50012, "您还没有加入班级");
        p.id = nextId++;
        p.author = u.id;
        p.url = str(b, "url");
        p.message = str(b, "message");
        p.sentAt = new Date();
        photos.put(p.id, p);
        return photoJson(p);
    }

    private String newUploadToken() {
        long deadline = System.currentTimeMillis() / 1000 + UPLOAD_TOKEN_SECONDS;
        Base64.Encoder b64 = Base64.getUrlEncoder();
        String policy = b64.encodeToString(("{\"scope\":\"pigeon\",\"deadline\":" + deadline + "}").getBytes(StandardCharsets.UTF_8));
        String token = "pigeon:" + b64.encodeToString(sha1((randomString() + policy).getBytes(StandardCharsets.UTF_8))) + ":" + policy;
        uploadTokens.put(token, deadline * 1000);
        return token;
    }

    // ------------------------------------------------------------------ Qiniu upload host and downloads

    private void acceptUploads(ServerSocket host) {
        while (!host.isClosed()) {
            try {
                Socket socket = host.accept();
                Thread t = new Thread(() -> serveUpload(socket), "backend-upload");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serveUpload(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            OutputStream out = s.getOutputStream();
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            int status = 200;
            JsonObject o;
            try {
                synchronized (this) { o = upload(request[0], request[1].split("\\?")[0], headers, body); }
            } catch (Err e) {
                status = e.status;
                o = new JsonObject();
                o.addProperty("error", e.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                o = new JsonObject();
                o.addProperty("error", String.valueOf(e.getMessage()));
            }
            byte[] bytes = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nX-Reqid: "
                    + randomString() + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken connection ends that upload only
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Form upload (POST / with token, key, file) and the resumable mkblk/bput/mkfile calls. */
    private JsonObject upload(String method, String path, Map<String, String> headers, byte[] body) throws IOException {
        Matcher m;
        if (!method.equals("POST")) {
            throw new Err(405, 405, "method not allowed");
        } else if (path.equals("/")) {
            Map<String, byte[]> parts = multipart(headers.get("content-type"), body);
            checkUploadToken(parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null);
            if (!parts.containsKey("file")) throw new Err(400, 400, "file is missing");
            return store(parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null, parts.get("file"));
        } else if ((m = Pattern.compile("/mkblk/(\\d+)").matcher(path)).matches()) {
            checkUpToken(headers);
            String ctx = randomString();
            blocks.put(ctx, new ByteArrayOutputStream());
            return chunk(ctx, body);
        } else if ((m = Pattern.compile("/bput/([^/]+)/(\\d+)").matcher(path)).matches()) {
            checkUpToken(headers);
            ByteArrayOutputStream block = blocks.get(m.group(1));
            if (block == null || block.size() != Integer.parseInt(m.group(2))) throw new Err(701, 701, "invalid context or offset");
            return chunk(m.group(1), body);
        } else if ((m = Pattern.compile("/mkfile/(\\d+)(/.*)?").matcher(path)).matches()) {
            checkUpToken(headers);
            String key = null;
            String[] seg = m.group(2) == null ? new String[0] : m.group(2).substring(1).split("/");
            // Only the key segment of the mkfile path is read; other segments such as mimeType,
            // which Qiniu stores with the file, are skipped, and downloads guess the type from the
            // bytes instead.
            for (int i = 0; i + 1 < seg.length; i += 2) {
                if (seg[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx.trim());
                if (block == null) throw new Err(701, 701, "invalid context");
                block.writeTo(all);
            }
            if (all.size() != Long.parseLong(m.group(1))) throw new Err(400, 400, "size mismatch");
            return store(key, all.toByteArray());
        }
        throw new Err(404, 404, "no such entry");
    }

    private JsonObject chunk(String ctx, byte[] data) {
        ByteArrayOutputStream block = blocks.get(ctx);
        block.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        JsonObject o = new JsonObject();
        o.addProperty("ctx", ctx);
        o.addProperty("checksum", Base64.getUrlEncoder().encodeToString(sha1(data)));
        o.addProperty("crc32", crc.getValue());
        o.addProperty("offset", block.size());
        o.addProperty("host", uploadUrl());
        return o;
    }

    private JsonObject store(String key, byte[] data) {
        byte[] etag = new byte[21];
        etag[0] = 0x16;
        System.arraycopy(sha1(data), 0, etag, 1, 20);
        String hash = Base64.getUrlEncoder().encodeToString(etag);
        if (key == null) key = hash;
        if (files.containsKey(key) && !Arrays.equals(files.get(key), data)) throw new Err(614, 614, "file exists");
        files.put(key, data);
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("hash", hash);
        return o;
    }

    private void checkUpToken(Map<String, String> headers) {
        String h = headers.get("authorization");
        checkUploadToken(h != null && h.startsWith("UpToken ") ? h.substring(8).trim() : null);
    }

    /**
     * A token passes if newUploadToken issued it and its deadline has not passed; Qiniu instead
     * verifies the token's signature against the account keys and the bucket named in its policy
     * scope, which this stub never reads.
     */
    private void checkUploadToken(String token) {
        Long deadline = token == null ? null : uploadTokens.get(token);
        if (deadline == null || deadline < System.currentTimeMillis()) throw new Err(401, 401, "bad token");
    }

    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) throw new Err(400, 400, "not a multipart form");
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, crlf2, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) parts.put(n.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void download(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/photos/".length());
        byte[] data;
        synchronized (this) { data = files.get(key); }
        if (data == null || !ex.getRequestMethod().equals("GET")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(data));
        send(ex, 200, type == null ? "application/octet-stream" : type, data);
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ lookups

    private User userByName(String username) {
        return username == null ? null : users.values().stream().filter(u -> u.username.equals(username.trim())).findFirst().orElse(null);
    }

    private Teacher teacherByMobile(String mobile) {
        return mobile == null ? null : teachers.values().stream().filter(t -> mobile.trim().equals(t.mobile)).findFirst().orElse(null);
    }

    private Parent parentByMobile(String mobile) {
        return mobile == null ? null : parents.values().stream().filter(p -> mobile.trim().equals(p.mobile)).findFirst().orElse(null);
    }

    private Teacher myTeacher(User u) { return u.teacherId == null ? null : teachers.get(u.teacherId); }

    private Parent myParent(User u) { return u.parentId == null ? null : parents.get(u.parentId); }

    private List<Clazz> teacherClasses(int teacher) {
        return classes.values().stream().filter(k -> k.teachers.contains(teacher)).collect(Collectors.toList());
    }

    private List<Clazz> parentClasses(Parent p) {
        if (p == null) return new ArrayList<>();
        return classes.values().stream().filter(k -> k.kids.stream().anyMatch(p.kids::contains)).collect(Collectors.toList());
    }

    private List<Clazz> userClasses(User u) {
        return myTeacher(u) != null ? teacherClasses(u.teacherId) : parentClasses(myParent(u));
    }

    /** The distinct parents of the kids in these classes. */
    private List<Parent> classParents(List<Clazz> in) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Clazz k : in) for (int kid : k.kids) ids.addAll(kids.get(kid).parents);
        return ids.stream().map(parents::get).collect(Collectors.toList());
    }

    private static Set<Integer> ids(List<Clazz> in) {
        return in.stream().map(k -> k.id).collect(Collectors.toSet());
    }

    private static boolean overlaps(Set<Integer> a, Set<Integer> b) {
        return a.stream().anyMatch(b::contains);
    }

    private static boolean due(Date sentAt) {
        return !sentAt.after(new Date());
    }

    private static <T> List<T> sorted(Collection<T> all, Predicate<T> keep, Function<T, Date> at, Function<T, Integer> id) {
        return all.stream().filter(keep)
                .sorted(Comparator.comparing(at).thenComparing(id).reversed())
                .collect(Collectors.toList());
    }

    private static Integer parseId(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    // ------------------------------------------------------------------ JSON shapes

    private <T> Page page(Call c, List<T> all, Function<T, JsonElement> view) {
        int offset = Math.max(0, c.qi("offset", 0)), limit = c.qi("limit", 10);
        if (limit <= 0) limit = 10;
        JsonArray data = new JsonArray();
        for (T t : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) data.add(view.apply(t));
        JsonObject env = new JsonObject();
        env.add("data", data);
        env.addProperty("href", c.path + "?offset=" + offset + "&limit=" + limit);
        env.addProperty("previous", offset > 0 ? c.path + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
        env.addProperty("next", offset + limit < all.size() ? c.path + "?offset=" + (offset + limit) + "&limit=" + limit : null);
        return new Page(env);
    }

    private static <T> JsonArray arr(java.util.stream.Stream<T> items, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        items.filter(x -> x != null).forEach(x -> a.add(view.apply(x)));
        return a;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        put(o, "name", u.name);
        put(o, "avatar", u.avatar);
        o.addProperty("status", u.status);
        o.add("teacherId", u.teacherId == null ? JsonNull.INSTANCE : new JsonPrimitive(u.teacherId));
        o.add("parentId", u.parentId == null ? JsonNull.INSTANCE : new JsonPrimitive(u.parentId));
        if (myTeacher(u) != null) o.add("teacher", teacherJson(myTeacher(u)));
        if (myParent(u) != null) o.add("parent", parentJson(myParent(u), null));
        return o;
    }

    private JsonObject authorJson(int userId) {
        User u = users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        put(o, "name", u.name);
        put(o, "avatar", u.avatar);
        return o;
    }

    private JsonObject teacherJson(Teacher t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        put(o, "name", t.name);
        put(o, "mobile", t.mobile);
        put(o, "avatar", t.avatar);
        return o;
    }

    /** A parent with their kids; with classes given, only the kids in those classes. */
    private JsonObject parentJson(Parent p, List<Clazz> in) {
        JsonObject o = parentBare(p);
        Set<Integer> shown = new LinkedHashSet<>();
        for (int kid : p.kids) if (in == null || in.stream().anyMatch(k -> k.kids.contains(kid))) shown.add(kid);
        o.add("kids", arr(shown.stream().map(kids::get), k -> kidJson(k, false)));
        return o;
    }

    private JsonObject parentBare(Parent p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        put(o, "name", p.name);
        put(o, "mobile", p.mobile);
        put(o, "avatar", p.avatar);
        if (p.relationship != null) {
            JsonObject r = new JsonObject();
            r.addProperty("code", p.relationship);
            r.addProperty("text", RELATIONSHIPS.get(p.relationship));
            o.add("relationship", r);
            o.addProperty("relationshipId", p.relationship);
        }
        return o;
    }

    private JsonObject kidJson(Kid k, boolean withParents) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        put(o, "name", k.name);
        put(o, "birthdate", k.birthdate == null ? null : iso(k.birthdate));
        JsonObject g = new JsonObject();
        g.addProperty("id", k.gender);
        g.addProperty("text", k.gender == 2 ? "女" : "男");
        o.add("gender", g);
        if (withParents) o.add("parents", arr(k.parents.stream().map(parents::get), this::parentBare));
        return o;
    }

    private JsonObject schoolJson(School s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        put(o, "name", s.name);
        put(o, "address", s.address);
        put(o, "province", s.province);
        put(o, "city", s.city);
        put(o, "latitude", s.latitude);
        put(o, "longitude", s.longitude);
        return o;
    }

    private JsonObject classJson(Clazz k) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("name", k.name);
        o.addProperty("size", classParents(List.of(k)).size());
        if (schools.containsKey(k.school)) o.add("school", schoolJson(schools.get(k.school)));
        o.add("teachers", arr(k.teachers.stream().map(teachers::get), this::teacherJson));
        return o;
    }

    private JsonObject requestJson(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        Clazz k = classes.get(r.clazz);
        o.add("clazz", classJson(k));
        if (schools.containsKey(k.school)) o.add("school", schoolJson(schools.get(k.school)));
        o.addProperty("confirmed", r.confirmed);
        if (r.confirmedBy != null) o.add("confirmedBy", teacherJson(teachers.get(r.confirmedBy)));
        put(o, "confirmedAt", r.confirmedAt == null ? null : iso(r.confirmedAt));
        o.addProperty("requestedAt", iso(r.requestedAt));
        if (r.kid != null) o.add("kid", kidJson(kids.get(r.kid), false));
        if (r.parent != null) o.add("requestedBy", parentBare(parents.get(r.parent)));
        if (r.teacher != null) o.add("teacher", teacherJson(teachers.get(r.teacher)));
        return o;
    }

    private JsonObject postJson(Post p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("message", p.message);
        o.addProperty("sentAt", iso(p.sentAt));
        o.add("author", authorJson(p.author));
        List<Clazz> in = postClasses(p);
        o.add("classes", arr(in.stream(), this::classJson));
        List<Parent> audience = classParents(in);
        long read = audience.stream().filter(x -> p.readers.contains(x.id)).count();
        o.addProperty("parentsOfRead", read);
        o.addProperty("parentsOfUnread", audience.size() - read);
        return o;
    }

    private JsonObject feedJson(Post p, Parent me, Set<Integer> mine) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("message", p.message);
        o.addProperty("sentAt", iso(p.sentAt));
        o.add("author", authorJson(p.author));
        p.classes.stream().filter(mine::contains).findFirst().ifPresent(id -> o.add("clazz", classJson(classes.get(id))));
        o.addProperty("read", me != null && p.readers.contains(me.id));
        return o;
    }

    private JsonObject photoJson(Photo p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        put(o, "message", p.message);
        o.addProperty("sentAt", iso(p.sentAt));
        o.add("author", authorJson(p.author));
        JsonObject url = new JsonObject();
        url.addProperty("xxhdpi", p.url + (p.url.contains("?") ? "" : "?imageView2/2/w/480"));
        url.addProperty("original", p.url);
        o.add("url", url);
        return o;
    }

    // ------------------------------------------------------------------ small JSON helpers

    private static void put(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }

    private static JsonElement el(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = el(o, key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Integer num(JsonObject o, String key) {
        return str(o, key) == null ? null : parseId(str(o, key));
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = el(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static List<JsonObject> objs(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement e = el(o, key);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) list.add(x.getAsJsonObject());
        return list;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(ISO, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Date date(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return new Date(e.getAsLong());
        SimpleDateFormat f = new SimpleDateFormat(ISO, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(e.getAsString());
        } catch (ParseException | UnsupportedOperationException | IllegalStateException x) {
            throw new Err(400, 40006, "日期格式不正确: " + e);
        }
    }
}
