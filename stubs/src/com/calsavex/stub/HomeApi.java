/*
 * Stand-in of the app's server (written for this project's tests and start): the home and mine
 * screens' routes (/gov/todo-counts, /credit/summary, /plan/current, /stats/daily, /stats/trend,
 * /account/list, /tasks/my) and the update check (version manifest, package file, download log).
 *
 * Data: "credits", "plans", "accounts" and "stats" records carry the user's "userId"; a "stats"
 * record is one day's figures, its day given as "daysAgo" (0 = today) so the seed stays current.
 * "tasks" and "notices" are read as the task and message routes keep them. The object "version"
 * holds the manifest; the system property calsavex.stub.latest, when set, overrides its
 * latest.versionNo. The package file is made here, so its size and sha256 follow the version.
 * A route whose path (as installed below, e.g. "/stats/daily") is listed in the state's array
 * "failing" answers code 500, so that a test can make one section fail.
 */
package com.calsavex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HomeApi {

    /** Task statuses still in progress ("status=action" of /tasks/my), as the app's home card counts them. */
    private static final Set<String> ACTION = new HashSet<>(Arrays.asList("pending", "pending_review",
            "pending_link", "pending_local", "pending_client", "running", "reviewing", "paused"));
    private static final String MANIFEST = "/gov/client-version/manifest";
    private static final String PACKAGE = "/gov/client-version/package/";

    private HomeApi() {}

    static void install(StubServer s) {
        get(s, "/gov/todo-counts", c -> {
            long uid = uid(c);
            int unread = 0, action = 0, offline = 0;
            for (JsonObject n : mine(s, "notices", uid)) if (!bool(n, "readFlag")) unread++;
            for (JsonObject t : mine(s, "tasks", uid)) if (ACTION.contains(str(t, "status"))) action++;
            for (JsonObject a : mine(s, "accounts", uid)) if (offline(a)) offline++;
            JsonObject o = new JsonObject();
            o.addProperty("msgUnread", unread);
            o.addProperty("taskAction", action);
            o.addProperty("accountOffline", offline);
            return o;
        });

        get(s, "/credit/summary", c -> last(mine(s, "credits", uid(c))));

        // The plan that started last; none → data null ("未开通套餐").
        get(s, "/plan/current", c -> {
            List<JsonObject> plans = mine(s, "plans", uid(c));
            plans.sort(Comparator.comparing(p -> str(p, "startTime")));
            return last(plans);
        });

        get(s, "/stats/daily", c -> {
            long uid = uid(c);
            JsonObject today = null;
            long readTotal = 0;
            for (JsonObject d : mine(s, "stats", uid)) {
                readTotal += num(d, "totalRead");
                if (num(d, "daysAgo") == 0) today = d;
            }
            JsonObject o = new JsonObject();
            o.addProperty("date", LocalDate.now().toString());
            for (String f : new String[]{"publishSuccess", "publishFailed", "totalRead", "totalLike",
                    "totalComment", "articlePublished", "videoPublished"}) {
                o.addProperty(f, today == null ? 0 : num(today, f));
            }
            JsonObject lead = new JsonObject();
            lead.addProperty("total", today == null ? 0 : num(today, "leads"));
            o.add("leadStat", lead);
            List<JsonObject> accounts = mine(s, "accounts", uid);
            Set<String> platforms = new HashSet<>();
            for (JsonObject a : accounts) platforms.add(str(a, "platform"));
            JsonObject assets = new JsonObject();
            assets.addProperty("platformTotal", platforms.size());
            assets.addProperty("accountTotal", accounts.size());
            assets.addProperty("readTotal", readTotal);
            assets.addProperty("contentTotal", mine(s, "contents", uid).size());
            o.add("assets", assets);
            o.add("postStats", today != null && today.has("postStats") ? today.get("postStats") : new JsonArray());
            return o;
        });

        // One point per day, oldest first; a user with no figures at all gets an empty list.
        get(s, "/stats/trend", c -> {
            int days = Math.max(1, Math.min(90, c.intQuery("days", 7)));
            List<JsonObject> stats = mine(s, "stats", uid(c));
            JsonArray out = new JsonArray();
            if (stats.isEmpty()) return out;
            for (int ago = days - 1; ago >= 0; ago--) {
                long read = 0, like = 0;
                for (JsonObject d : stats) {
                    if (num(d, "daysAgo") != ago) continue;
                    read += num(d, "totalRead");
                    like += num(d, "totalLike");
                }
                JsonObject p = new JsonObject();
                p.addProperty("date", LocalDate.now().minusDays(ago).toString());
                p.addProperty("read", read);
                p.addProperty("like", like);
                out.add(p);
            }
            return out;
        });

        get(s, "/account/list", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : mine(s, "accounts", uid(c))) out.add(a);
            return out;
        });

        // status "action" = in progress; another value = that status; none or "" = all. Newest first.
        get(s, "/tasks/my", c -> {
            String status = c.query("status");
            int page = Math.max(1, c.intQuery("page", 1));
            int size = Math.max(1, c.intQuery("size", 10));
            List<JsonObject> all = mine(s, "tasks", uid(c));
            List<JsonObject> hits = new ArrayList<>();
            JsonObject counts = new JsonObject();
            int needAction = 0;
            for (JsonObject t : all) {
                String st = str(t, "status");
                counts.addProperty(st, counts.has(st) ? counts.get(st).getAsInt() + 1 : 1);
                boolean open = ACTION.contains(st);
                if (open) needAction++;
                if (status == null || status.isEmpty() || ("action".equals(status) ? open : status.equals(st))) {
                    hits.add(t);
                }
            }
            hits.sort(Comparator.comparing((JsonObject t) -> str(t, "createdAt"))
                    .thenComparing(t -> num(t, "id")).reversed());
            JsonArray items = Store.page(hits, page, size);
            JsonObject o = new JsonObject();
            o.add("counts", counts);
            o.addProperty("total", hits.size());
            o.addProperty("needAction", needAction);
            o.add("items", items);
            return o;
        });

        // Public (UpdateManager sends no token).
        get(s, MANIFEST, c -> {
            JsonObject v = s.store().root().getAsJsonObject("version");
            String platform = c.query("platform");
            JsonObject o = new JsonObject();
            o.addProperty("platform", platform == null ? "android" : platform);
            o.addProperty("checkedAt", LocalDateTime.now().withNano(0).toString());
            boolean ours = v != null && (platform == null || platform.equals(str(v, "platform")));
            JsonObject latest = ours && v.has("latest") ? v.getAsJsonObject("latest").deepCopy() : null;
            if (latest != null) {
                String no = System.getProperty("calsavex.stub.latest", "");
                if (!no.isEmpty()) latest.addProperty("versionNo", no);
                byte[] pkg = pkg(str(latest, "versionNo"));
                String file = "calsavex-" + str(latest, "versionNo") + ".apk";
                latest.addProperty("fileName", file);
                latest.addProperty("downloadUrl", s.base() + StubServer.PREFIX + PACKAGE + file);
                latest.addProperty("fileSizeMb", Math.round(pkg.length / 1048576.0 * 100) / 100.0);
                latest.addProperty("sha256", sha256(pkg));
            }
            o.add("latest", latest == null ? JsonNull.INSTANCE : latest);
            o.add("history", ours && v.has("history") ? v.get("history") : new JsonArray());
            return o;
        });

        // The package file: bytes, sent as a file (public).
        get(s, PACKAGE + "calsavex-(.+)\\.apk", c -> pkg(c.group(1)));

        // Kept in the state's "downloadLogs"; the body is stored as sent, with the caller when known.
        Handler log = c -> {
            JsonObject r = c.body().deepCopy();
            r.addProperty("id", s.store().nextId());
            Long uid = s.tokens.get(c.token());
            if (uid != null) r.addProperty("userId", uid);
            r.addProperty("loggedAt", LocalDateTime.now().withNano(0).toString());
            s.store().list("downloadLogs").add(r);
            return null;
        };
        s.post("/gov/client-version/download-log", log);
        s.get("/gov/client-version/download-log", log);
    }

    /** Installs a GET route that answers code 500 while its path is listed in "failing". */
    private static void get(StubServer s, String path, Handler h) {
        s.get(path, c -> {
            if (s.store().list("failing").contains(new JsonPrimitive(path))) {
                throw new StubError(500, "服务繁忙，请稍后重试");
            }
            return h.handle(c);
        });
    }

    private static long uid(Call c) { return c.user().get("id").getAsLong(); }

    /** The user's records of that list, as copies without "userId". */
    private static List<JsonObject> mine(StubServer s, String list, long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : s.store().list(list)) {
            JsonObject o = el.getAsJsonObject();
            if (num(o, "userId") != uid) continue;
            JsonObject copy = o.deepCopy();
            copy.remove("userId");
            out.add(copy);
        }
        return out;
    }

    private static JsonObject last(List<JsonObject> l) { return l.isEmpty() ? null : l.get(l.size() - 1); }

    /** As the app's AccountItem.offline(). */
    private static boolean offline(JsonObject a) {
        String st = str(a, "status");
        return num(a, "loginStatus") == 2 || "offline".equals(st) || "risk".equals(st) || "banned".equals(st);
    }

    /** A small stand-in package for that version (about 64 KB, so a download shows progress). */
    private static byte[] pkg(String versionNo) {
        byte[] line = ("calsavex stand-in package " + versionNo + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[64 * 1024];
        for (int i = 0; i < out.length; i++) out[i] = line[i % line.length];
        return out;
    }

    private static String sha256(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() ? "" : el.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement el = o.get(key);
        try {
            return el == null || el.isJsonNull() ? 0 : el.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }
}
