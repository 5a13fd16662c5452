// Stand-in for the app's backend server and its file storage (see the class comment).
package com.priratra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend server and its file storage: a small working replacement on
 * loopback that keeps its state in memory. API calls are GETs answering JSON ({"code":0,...} or
 * {"code":N,"msg":...}); /oss/ stores objects by PUT and serves them by GET; /pub/ serves the
 * page files beside this class; /office/GoViewer stands in for the online document viewer.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18089;

    /** One endpoint: answers the whole response JSON, or throws ApiError. */
    public interface Api {
        JSONObject handle(Request req) throws Exception;
    }

    /** A refusal the app sees as {"code":code,"msg":msg}. */
    public static class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An API request: its query parameters and the user its credential names (0 for none). */
    public static class Request {
        public final Map<String, String> params;
        public final int uid;

        Request(Map<String, String> params, int uid) {
            this.params = params;
            this.uid = uid;
        }

        public String get(String name) {
            return params.get(name);
        }

        public String need(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) throw new ApiError(2, "missing " + name);
            return v;
        }

        public int getInt(String name, int def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** The logged-in user, or a refusal. */
        public int user() {
            if (uid <= 0) throw new ApiError(401, "not logged in");
            return uid;
        }
    }

    final Map<String, Api> apis = new HashMap<>();
    final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final int port;
    private HttpServer http;
    private int lastUid = 1000;

    public StubServer(int port) {
        this.port = port;
        UserApi.register(this);
        JobApi.register(this);
    }

    public void add(String path, Api api) {
        apis.put(path, api);
    }

    /** Base URL of this server, for links it hands out. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Stores an object and answers its URL. */
    public String putFile(String path, byte[] data) {
        files.put(path, data);
        return baseUrl() + "/oss/" + path;
    }

    /** A new user id. */
    public synchronized int newUid() {
        return ++lastUid;
    }

    /** A token for an existing user. */
    public String tokenFor(int uid) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + uid;
        tokens.put(token, uid);
        return token;
    }

    public static JSONObject ok(Object data) throws Exception {
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("msg", "ok");
        if (data != null) o.put("data", data);
        return o;
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/oss/")) {
                String key = path.substring(5);
                if ("PUT".equals(ex.getRequestMethod())) {
                    body = putFile(key, readAll(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    body = files.get(key);
                    type = "application/octet-stream";
                    if (body == null) {
                        status = 404;
                        body = new byte[0];
                    }
                }
            } else if (path.startsWith("/pub/") && path.endsWith(".html") && StubServer.class.getResource(path.substring(5)) != null) {
                body = readResource(path.substring(5)).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.equals("/office/GoViewer")) {
                // 在线文档查看器不重建：一页写明所给的文件并链接到它
                String file = String.valueOf(parseQuery(ex.getRequestURI().getRawQuery()).get("fileurl"))
                        .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
                body = ("<html><body><a href=\"" + file + "\">" + file + "</a></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                body = call(path, ex.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs one API call; a refusal becomes its error JSON. */
    JSONObject call(String path, String query) throws Exception {
        Map<String, String> params = parseQuery(query);
        Api api = apis.get(path);
        Integer uid = params.get("token") == null ? null : tokens.get(params.get("token"));
        boolean own = uid != null && String.valueOf(uid).equals(params.get("uid"));
        try {
            if (api == null) throw new ApiError(404, "no such api " + path);
            synchronized (this) {
                return api.handle(new Request(params, own ? uid : 0));
            }
        } catch (ApiError e) {
            JSONObject o = new JSONObject();
            o.put("code", e.code);
            o.put("msg", e.getMessage());
            return o;
        }
    }

    static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    /** A data file shipped beside this class. */
    static String readResource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer(port).start();
        System.out.println("stub server on http://127.0.0.1:" + port);
    }
}
