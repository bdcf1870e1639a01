/*
 * Stand-in of the app's JSON server, written for this project's tests and for starting the app
 * against a local server; it is not the real server. It serves the paths below /api/v1 on
 * 127.0.0.1 with com.sun.net.httpserver and answers every call with the {code,msg,data} envelope
 * that the app's Api unwraps. The state is a Store seeded from stubs/data.json; login tokens,
 * second-step tickets and SMS codes live in memory. The routes come from one module class per
 * area (AuthApi, HomeApi, TaskMsgApi, AccountDataApi, ContentPublishApi, SiteVideoApi).
 */
package com.calsavex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. {@code main} starts it on the port given as the first argument (8080 by
 * default); tests start it through {@code TestServer}.
 */
public final class StubServer {

    /** Every route is served below this prefix, as the app's Api.BASE ends with it. */
    static final String PREFIX = "/api/v1";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final Store store = new Store();
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    /** Login token → user id; ended tokens are removed. */
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Ticket of a password login waiting for its second-step code → user id. */
    final Map<String, Long> tickets = new ConcurrentHashMap<>();
    /** Last SMS code sent, keyed by phone + "|" + scene; removed once used. */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;
        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private StubServer(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on " + s.base() + PREFIX);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with every module's routes. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StubServer s = new StubServer(http);
            AuthApi.install(s);
            HomeApi.install(s);
            TaskMsgApi.install(s);
            AccountDataApi.install(s);
            ContentPublishApi.install(s);
            SiteVideoApi.install(s);
            // The default executor serves one exchange at a time, so handlers never run together.
            http.createContext("/", s::serve);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public Store store() { return store; }

    /** Reloads the state from the data file and forgets all tokens, tickets and SMS codes. */
    public synchronized void reset() {
        store.load();
        tokens.clear();
        tickets.clear();
        smsCodes.clear();
    }

    public void stop() { http.stop(0); }

    /** The last code sent by /auth/sms/send to this phone for this scene, null when none is pending. */
    public String lastSmsCode(String phone, String scene) {
        return smsCodes.get(phone + "|" + scene);
    }

    /** The regex must match the whole path below /api/v1, query excluded; the first match wins. */
    public void get(String pathRegex, Handler h) { routes.add(new Route("GET", Pattern.compile(pathRegex), h)); }

    public void post(String pathRegex, Handler h) { routes.add(new Route("POST", Pattern.compile(pathRegex), h)); }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject env = new JsonObject();
        byte[] raw = null;
        try {
            Route route = null;
            Matcher m = null;
            if (path.startsWith(PREFIX)) {
                for (Route r : routes) {
                    if (!r.method.equals(method)) continue;
                    m = r.pattern.matcher(path.substring(PREFIX.length()));
                    if (m.matches()) { route = r; break; }
                }
            }
            if (route == null) {
                status = 404;
                envelope(env, 404, "no such path: " + method + " " + path, null);
            } else {
                Object out;
                synchronized (this) {
                    out = route.handler.handle(new Call(this, ex, m));
                }
                // A byte array is sent as a file (e.g. an update package), not wrapped.
                if (out instanceof byte[]) raw = (byte[]) out;
                else envelope(env, 200, "ok", out);
            }
        } catch (StubError e) {
            envelope(env, e.code, e.getMessage(), null);
        } catch (Call.Unauthorized e) {
            status = 401;
            envelope(env, 401, "登录已过期，请重新登录", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            envelope(env, 500, String.valueOf(e), null);
        }
        System.out.println("[stub] " + method + " " + ex.getRequestURI() + " -> " + status
                + (raw != null ? " (" + raw.length + " bytes)" : " code " + env.get("code")));
        byte[] bytes = raw != null ? raw : GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                raw != null ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void envelope(JsonObject env, int code, String msg, Object data) {
        env.addProperty("code", code);
        env.addProperty("msg", msg);
        // No data is left out rather than sent as null: the app reads data as JsonObject on some
        // calls, where Gson refuses a JSON null and the server's message would be lost.
        if (data != null) env.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
    }
}
