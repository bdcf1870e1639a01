/*
 * Stand-in of the app's server (written for this project's tests and start): its state, a Gson
 * tree read from stubs/data.json (or the file named by the system property calsavex.stub.data).
 */
package com.calsavex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * One top-level array per collection; records carry a numeric "id", and those that belong to a
 * user carry "userId". Handlers change the tree in place.
 */
public final class Store {

    private final Path file = Paths.get(System.getProperty("calsavex.stub.data", "stubs/data.json"));
    private JsonObject root;
    private long lastId;

    Store() {
        load();
    }

    /** Reads the data file again, dropping every change. */
    synchronized void load() {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("stub data " + file.toAbsolutePath(), e);
        }
        lastId = 0;
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                lastId = Math.max(lastId, idOf(el));
            }
        }
    }

    private static long idOf(JsonElement el) {
        try {
            return el.getAsJsonObject().get("id").getAsLong();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public synchronized JsonObject root() { return root; }

    /** The top-level array of that name, created empty when absent. */
    public synchronized JsonArray list(String name) {
        JsonElement el = root.get(name);
        if (el == null || !el.isJsonArray()) {
            el = new JsonArray();
            root.add(name, el);
        }
        return el.getAsJsonArray();
    }

    /** The record of that list with that id, null when none. */
    public synchronized JsonObject byId(String list, long id) {
        for (JsonElement el : list(list)) {
            if (idOf(el) == id) return el.getAsJsonObject();
        }
        return null;
    }

    /**
     * Copies of the rows of one page (1-based): answers are serialised after the server's lock is
     * let go, so they must not share records with the state.
     */
    public static JsonArray page(List<? extends JsonElement> rows, int page, int size) {
        JsonArray out = new JsonArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < Math.min(rows.size(), from + size); i++) {
            out.add(rows.get((int) i).deepCopy());
        }
        return out;
    }

    /** One page of rows as the paged lists answer it: {records, total, current, size, pages}. */
    public static JsonObject records(List<? extends JsonElement> rows, int page, int size) {
        JsonObject out = new JsonObject();
        out.add("records", page(rows, page, size));
        out.addProperty("total", rows.size());
        out.addProperty("current", page);
        out.addProperty("size", size);
        out.addProperty("pages", (rows.size() + size - 1) / size);
        return out;
    }

    /** A fresh id, above every id in the data. */
    public synchronized long nextId() { return ++lastId; }
}
