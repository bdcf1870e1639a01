/*
 * Stand-in of the app's server (written for this project's tests and start): what a handler
 * reads of one request (path groups, query, JSON body, caller).
 */
package com.calsavex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/** One request as a handler sees it. */
public final class Call {

    /** Thrown by user() when the caller has no live token; the server answers HTTP 401. */
    static final class Unauthorized extends RuntimeException {
        Unauthorized() { super(null, null, false, false); }
    }

    private final StubServer server;
    private final HttpExchange ex;
    private final Matcher match;
    private final String rawBody;
    private final Map<String, String> query = new HashMap<>();
    private JsonObject body;

    Call(StubServer server, HttpExchange ex, Matcher match) {
        this.server = server;
        this.ex = ex;
        this.match = match;
        try {
            rawBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.putIfAbsent(decode(name), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    /** %XX escapes are decoded (the app encodes only some values); '+' stays '+'. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The path regex's group i. */
    public String group(int i) { return match.group(i); }

    /** The query value ("" for "name=" or a bare name), null when absent. */
    public String query(String name) { return query.get(name); }

    /** The query value as an int; def when absent, empty or not a number. */
    public int intQuery(String name, int def) {
        try {
            return Integer.parseInt(query.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The POSTed JSON object; {} when the body is empty or not an object. */
    public JsonObject body() {
        if (body == null) {
            JsonElement el = null;
            try {
                el = rawBody.trim().isEmpty() ? null : JsonParser.parseString(rawBody);
            } catch (RuntimeException e) {
                throw new StubError(400, "请求体不是 JSON");
            }
            body = el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        }
        return body;
    }

    /** A request header, null when absent. */
    public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    /** The Bearer token sent, "" when none. */
    public String token() {
        String h = header("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    /** The caller's user record; a missing, unknown or ended token makes the answer HTTP 401. */
    public JsonObject user() {
        Long id = server.tokens.get(token());
        JsonObject u = id == null ? null : server.store().byId("users", id);
        if (u == null) throw new Unauthorized();
        return u;
    }

    public StubServer server() { return server; }
}
