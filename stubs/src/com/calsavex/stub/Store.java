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

    /** A fresh id, above every id in the data. */
    public synchronized long nextId() { return ++lastId; }
}
