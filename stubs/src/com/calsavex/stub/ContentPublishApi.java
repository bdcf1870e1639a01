/*
 * Stand-in of the app's server (written for this project's tests and start): the content routes
 * (/content/*) and /publish/create. Content lives in the "contents" collection, publish tasks in "tasks" (read back by TaskMsgApi's
 * /publish/tasks) and accounts in "accounts" (HomeApi's /account/list); every record carries the
 * owner's userId and every answer is computed from that state.
 */
package com.calsavex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ContentPublishApi {

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Hits below this similarity (percent) are not reported by the duplicate check. */
    private static final double DUP_THRESHOLD = 40;

    private ContentPublishApi() {}

    static void install(StubServer s) {
        s.get("/content/my", ContentPublishApi::myContents);
        s.get("/content/detail/(\\d+)", c -> own(c, Long.parseLong(c.group(1))));
        s.get("/content/duplicate-check/(\\d+)", ContentPublishApi::duplicateCheck);
        s.post("/content/delete/(\\d+)", c -> {
            JsonObject item = own(c, Long.parseLong(c.group(1)));
            c.server().store().list("contents").remove(item);
            return null;
        });
        s.post("/content/generate", ContentPublishApi::generate);
        s.post("/publish/create", ContentPublishApi::createTasks);
    }

    /** The caller's contents, newest first, filtered by status (comma list) and title keyword, then paged. */
    private static Object myContents(Call c) {
        long uid = uid(c);
        int page = Math.max(1, c.intQuery("page", 1));
        int size = Math.max(1, c.intQuery("size", 20));
        Set<String> statuses = csv(c.query("status"));
        String keyword = c.query("keyword") == null ? "" : c.query("keyword").trim();

        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : c.server().store().list("contents")) {
            JsonObject o = e.getAsJsonObject();
            if (!owned(o, uid)) continue;
            if (!statuses.isEmpty() && !statuses.contains(str(o, "status"))) continue;
            if (!keyword.isEmpty() && !str(o, "title").contains(keyword)) continue;
            hits.add(o);
        }
        hits.sort((a, b) -> {
            int t = str(b, "createdAt").compareTo(str(a, "createdAt"));
            return t != 0 ? t : Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong());
        });

        return Store.records(hits, page, size);
    }

    /** Other contents of the same user whose text overlaps this one's (character bigrams, Dice, percent). */
    private static Object duplicateCheck(Call c) {
        long uid = uid(c);
        JsonObject me = own(c, Long.parseLong(c.group(1)));
        Set<String> mine = bigrams(text(me));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : c.server().store().list("contents")) {
            JsonObject o = e.getAsJsonObject();
            if (!owned(o, uid) || o == me) continue;
            Set<String> other = bigrams(text(o));
            if (mine.isEmpty() || other.isEmpty()) continue;
            Set<String> both = new HashSet<>(mine);
            both.retainAll(other);
            double sim = Math.round(2000.0 * both.size() / (mine.size() + other.size())) / 10.0;
            if (sim < DUP_THRESHOLD) continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("contentId", o.get("id").getAsLong());
            hit.addProperty("title", str(o, "title"));
            hit.addProperty("similarity", sim);
            hit.addProperty("status", str(o, "status"));
            hits.add(hit);
        }
        hits.sort((a, b) -> Double.compare(b.get("similarity").getAsDouble(), a.get("similarity").getAsDouble()));
        JsonArray out = new JsonArray();
        hits.forEach(out::add);
        return out;
    }

    /** Queues an AI article: a new "pending" content item titled by the topic. */
    private static Object generate(Call c) {
        long uid = uid(c);
        JsonObject body = c.body();
        String topic = str(body, "topic").trim();
        if (topic.isEmpty()) throw new StubError(400, "请填写内容主题");
        Store store = c.server().store();
        String now = now();
        JsonObject item = new JsonObject();
        item.addProperty("id", store.nextId());
        item.addProperty("userId", uid);
        item.addProperty("title", topic);
        item.addProperty("contentType", "article");
        item.addProperty("status", "pending");
        item.addProperty("aiGenerated", true);
        item.addProperty("sourceType", "ai");
        item.addProperty("keywords", str(body, "keywords").trim());
        item.addProperty("style", str(body, "style"));
        item.addProperty("createdAt", now);
        item.addProperty("updatedAt", now);
        store.list("contents").add(item);
        return item;
    }

    /** One task per chosen account; scheduled when scheduledAt ("yyyy-MM-ddTHH:mm") is given. */
    private static Object createTasks(Call c) {
        long uid = uid(c);
        JsonObject body = c.body();
        Store store = c.server().store();
        if (!body.has("contentId") || body.get("contentId").isJsonNull()) throw new StubError(400, "请选择要发布的内容");
        JsonObject content = own(c, body.get("contentId").getAsLong());
        if (!Arrays.asList("draft", "confirmed", "published").contains(str(content, "status"))) {
            throw new StubError(400, "该内容当前状态不能发布");
        }
        JsonArray ids = body.has("accountIds") && body.get("accountIds").isJsonArray()
                ? body.getAsJsonArray("accountIds") : new JsonArray();
        if (ids.size() == 0) throw new StubError(400, "请至少选择一个发布账号");
        String scheduledAt = null;
        if (body.has("scheduledAt") && !body.get("scheduledAt").isJsonNull()) {
            try {
                scheduledAt = LocalDateTime.parse(body.get("scheduledAt").getAsString()).format(TS);
            } catch (DateTimeParseException e) {
                throw new StubError(400, "定时时间格式不正确");
            }
        }
        List<JsonObject> accounts = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject a = store.byId("accounts", id.getAsLong());
            if (a == null || !owned(a, uid)) throw new StubError(404, "账号不存在");
            boolean offline = (a.has("loginStatus") && a.get("loginStatus").getAsInt() == 2)
                    || Arrays.asList("offline", "risk", "banned").contains(str(a, "status"));
            boolean verified = a.has("enterpriseVerified") && a.get("enterpriseVerified").getAsBoolean();
            if (!"ready".equals(str(a, "status")) || offline || !verified) {
                throw new StubError(400, "账号「" + str(a, "accountName") + "」当前不可发布");
            }
            accounts.add(a);
        }
        String now = now();
        JsonArray taskIds = new JsonArray();
        for (JsonObject a : accounts) {
            JsonObject t = new JsonObject();
            long id = store.nextId();
            t.addProperty("id", id);
            t.addProperty("userId", uid);
            t.addProperty("title", str(content, "title"));
            t.addProperty("taskType", "article");
            t.addProperty("platform", str(a, "platform"));
            t.addProperty("platformName", str(a, "platformName"));
            t.addProperty("accountName", str(a, "accountName"));
            t.addProperty("status", scheduledAt != null ? "scheduled" : "pending");
            t.addProperty("retryCount", 0);
            t.addProperty("createdAt", now);
            if (scheduledAt != null) t.addProperty("scheduledAt", scheduledAt);
            t.addProperty("contentId", content.get("id").getAsLong());
            store.list("tasks").add(t);
            taskIds.add(id);
        }
        JsonObject out = new JsonObject();
        out.add("taskIds", taskIds);
        return out;
    }

    // ------------------- helpers -------------------

    /** The caller's content item with this id; another user's item counts as missing. */
    private static JsonObject own(Call c, long id) {
        JsonObject o = c.server().store().byId("contents", id);
        if (o == null || !owned(o, uid(c))) throw new StubError(404, "内容不存在或已删除");
        return o;
    }

    private static long uid(Call c) {
        return c.user().get("id").getAsLong();
    }

    private static boolean owned(JsonObject o, long uid) {
        return o.has("userId") && o.get("userId").getAsLong() == uid;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Set<String> csv(String raw) {
        Set<String> out = new HashSet<>();
        if (raw == null) return out;
        for (String s : raw.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** Title plus the body with its HTML tags and whitespace removed. */
    private static String text(JsonObject o) {
        return (str(o, "title") + str(o, "body")).replaceAll("<[^>]+>", "").replaceAll("\\s+", "");
    }

    private static Set<String> bigrams(String s) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i + 2 <= s.length(); i++) out.add(s.substring(i, i + 2));
        return out;
    }

    private static String now() {
        return LocalDateTime.now().format(TS);
    }
}
