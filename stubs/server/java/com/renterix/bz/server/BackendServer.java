/*
 * Stand-in for the app's backend: a small local server on AppUrl.PORT that answers the app's API
 * (POST /app/api with opttype and jdata: ART_TYPE, ART_LIST, LOGIN) from stubs/server/data.json and
 * serves the pages, images and apk of stubs/server/files. Paths are relative to the project root.
 */
package com.renterix.bz.server;

import com.google.gson.*;
import com.renterix.bz.net.AppUrl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** The backend stand-in: {@link #start()} runs one instance in this process, {@link #main} runs it alone. */
public class BackendServer {

    public static final String DATA_FILE = "stubs/server/data.json";
    public static final String FILES_DIR = "stubs/server/files";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final Pattern ARTICLE = Pattern.compile("/article/(\\d+)\\.html");
    private static final Pattern ACTIVITY = Pattern.compile("/activity/(\\d+)\\.html");
    private static BackendServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final List<JsonObject> articles = new ArrayList<>();
    private final Path files;
    private final HttpServer server;
    private final ExecutorService executor;

    private BackendServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            articles.add(e.getAsJsonObject());
        }
        articles.sort((a, b) -> Long.compare(id(a), id(b)));
        files = Paths.get(FILES_DIR).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppUrl.PORT), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server, or returns the one already running in this process. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer();
            } catch (IOException e) {
                throw new UncheckedIOException("backend stand-in could not start on port " + AppUrl.PORT, e);
            }
        }
        return running;
    }

    /** Stops the server and frees its port. */
    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in listening on " + AppUrl.HOST + " (API " + AppUrl.APP_LOG_URL + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && "/app/api".equals(path)) {
                Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
                params.putAll(parseBody(ex));
                String json = gson.toJson(api(params.get("opttype"), params.get("jdata")));
                send(ex, 200, "application/json;charset=utf-8", json.getBytes(UTF_8));
            } else if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
            } else {
                send(ex, 405, "text/plain;charset=utf-8", "method not allowed".getBytes(UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Computes the answer of one API call. */
    private JsonObject api(String opttype, String jdata) {
        if (!"ART_TYPE".equals(opttype) && !"ART_LIST".equals(opttype) && !"LOGIN".equals(opttype)) {
            return obj("ret", "fail", "msg", "未知的请求类型");
        }
        try {
            JsonElement p = JsonParser.parseString(jdata == null ? "" : jdata).getAsJsonObject().get("pars");
            JsonObject pars = p == null || p.isJsonNull() ? new JsonObject() : p.getAsJsonObject();
            return "ART_TYPE".equals(opttype) ? artTypes() : "ART_LIST".equals(opttype) ? artList(pars) : login(pars);
        } catch (RuntimeException e) {
            return obj("ret", "fail", "msg", "请求数据错误");
        }
    }

    private JsonObject artTypes() {
        JsonArray datas = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("types")) {
            JsonObject t = e.getAsJsonObject();
            datas.add(obj("art_typeid", str(t, "art_typeid"), "art_typename", str(t, "art_typename")));
        }
        return obj("ret", "ok", "datas", datas);
    }

    /** The articles of pars.art_type with art_id above pars.start_id, ascending, at most pars.pagesize. */
    private JsonObject artList(JsonObject pars) {
        String type = str(pars, "art_type");
        long startId = num(pars, "start_id", 0);
        long pageSize = num(pars, "pagesize", 10);
        JsonArray datas = new JsonArray();
        for (JsonObject a : articles) {
            if (datas.size() < pageSize && type.equals(str(a, "art_typeid")) && id(a) > startId) {
                String pic = str(a, "art_pic");
                datas.add(obj("art_id", String.valueOf(id(a)), "art_title", str(a, "art_title"),
                        "art_url", AppUrl.HOST + "/article/" + id(a) + ".html",
                        "art_pic", pic.isEmpty() ? "" : AppUrl.HOST + pic, "art_picmode", str(a, "art_picmode")));
            }
        }
        JsonArray activitys = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("activitys")) {
            JsonObject act = e.getAsJsonObject();
            activitys.add(obj("title", str(act, "title"), "url", AppUrl.HOST + str(act, "url")));
        }
        return obj("ret", "ok", "datas", datas, "activitys", activitys);
    }

    /** Checks mobile and pwd against the users; a match gets its openid and a fresh token. */
    private JsonObject login(JsonObject pars) {
        String mobile = str(pars, "mobile").trim();
        String pwd = str(pars, "pwd");
        if (mobile.isEmpty() || pwd.isEmpty()) {
            return obj("ret", "fail", "msg", "请输入手机号和密码");
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (mobile.equals(str(u, "mobile")) && pwd.equals(str(u, "pwd"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                return obj("ret", "ok", "msg", "登录成功", "datas", obj("openid", str(u, "openid"), "token", token));
            }
        }
        return obj("ret", "fail", "msg", "手机号或密码错误");
    }

    /** Serves an article or activity page built from the data, or a file under FILES_DIR. */
    private void get(HttpExchange ex, String path) throws IOException {
        Matcher art = ARTICLE.matcher(path);
        Matcher act = ACTIVITY.matcher(path);
        if (art.matches() || act.matches()) {
            String title = null;
            JsonArray acts = data.getAsJsonArray("activitys");
            for (JsonObject a : articles) {
                title = art.matches() && art.group(1).equals(String.valueOf(id(a))) ? str(a, "art_title") : title;
            }
            int n = act.matches() && act.group(1).length() < 7 ? Integer.parseInt(act.group(1)) : 0;
            if (n >= 1 && n <= acts.size()) {
                title = str(acts.get(n - 1).getAsJsonObject(), "title");
            }
            if (title == null) {
                notFound(ex);
                return;
            }
            String t = escape(title);
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t + "</title>"
                    + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body><h1>" + t + "</h1><p>"
                    + (art.matches() ? "文章编号 " + art.group(1) : "活动 " + n + "，欢迎参加！") + "</p></body></html>\n";
            send(ex, 200, "text/html;charset=utf-8", html.getBytes(UTF_8));
            return;
        }
        Path file = files;
        try {
            file = files.resolve(path.replaceFirst("^/+", "")).normalize();
        } catch (InvalidPathException e) {
            // an impossible file name is simply not found
        }
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.startsWith("htm") ? "text/html;charset=utf-8" : ext.equals("png") ? "image/png"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("apk") ? APK_TYPE
                : ext.equals("json") ? "application/json;charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain;charset=utf-8", "404 not found".getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Form fields of a POST body: url-encoded or multipart/form-data. */
    private static Map<String, String> parseBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        // Latin-1 keeps every byte as one char, so multipart parts can be cut as text and decoded as UTF-8.
        String body = new String(buf.toByteArray(), ISO_8859_1);
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || !bm.find()) {
            return parseQuery(body);
        }
        Map<String, String> out = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"")
                    .matcher(split < 0 ? "" : part.substring(0, split));
            if (nm.find()) {
                String value = part.substring(split + 4).replaceFirst("\r\n$", "");
                out.put(nm.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return out;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // a badly encoded pair is skipped; the request then lacks that parameter
            }
        }
        return out;
    }

    /** A JSON object from key, value, key, value... (values are strings or JSON elements). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive((String) v));
        }
        return o;
    }

    /** A member as a number, def when missing or empty. */
    private static long num(JsonObject o, String key, long def) {
        String v = str(o, key).trim();
        return v.isEmpty() ? def : Long.parseLong(v);
    }

    /** A member as a string ("" when missing, null or not a plain value). */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static long id(JsonObject article) {
        return Long.parseLong(str(article, "art_id"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
