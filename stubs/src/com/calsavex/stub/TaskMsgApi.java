/*
 * Stand-in of the app's server (written for this project's tests and start): the publish-task
 * routes (/publish/tasks, /publish/retry/{id}) and the notice routes (/notify/*).
 * Tasks live in the "tasks" collection, notices in "notices"; both carry "userId" and are listed
 * newest first (highest id first). /gov/todo-counts (HomeApi) counts the user's notices whose
 * readFlag is false, so every notice keeps readFlag as true/false.
 */
package com.calsavex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TaskMsgApi {

    /** The categories the message chips filter on; each one gets an unread count, 0 included. */
    private static final String[] CATEGORIES = {"system", "content", "account", "data"};

    static void install(StubServer s) {
        s.get("/publish/tasks", TaskMsgApi::tasks);
        s.post("/publish/retry/(\\d+)", TaskMsgApi::retry);
        s.get("/notify/list", TaskMsgApi::noticeList);
        s.post("/notify/read", TaskMsgApi::read);
        s.post("/notify/read-all", TaskMsgApi::readAll);
    }

    /** GET /publish/tasks?page&size&status: status is empty (all) or a comma list. */
    private static Object tasks(Call c) {
        long uid = c.user().get("id").getAsLong();
        String status = c.query("status");
        Set<String> wanted = new HashSet<>();
        if (status != null && !status.trim().isEmpty()) {
            for (String v : status.split(",")) if (!v.trim().isEmpty()) wanted.add(v.trim());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : mine(c, "tasks", uid)) {
            if (wanted.isEmpty() || wanted.contains(str(t, "status"))) rows.add(t);
        }
        int size = Math.max(1, c.intQuery("size", 20));
        int page = Math.max(1, c.intQuery("page", 1));
        return Store.records(rows, page, size);
    }

    /** POST /publish/retry/{id}: a failed or rejected task goes back in the queue. */
    private static Object retry(Call c) {
        long uid = c.user().get("id").getAsLong();
        JsonObject t = c.server().store().byId("tasks", Long.parseLong(c.group(1)));
        if (t == null || !owned(t, uid)) throw new StubError(404, "任务不存在");
        String status = str(t, "status");
        if (!"failed".equals(status) && !"rejected".equals(status)) {
            throw new StubError(400, "该任务当前状态不可重试");
        }
        t.addProperty("status", "pending");
        t.add("failReason", null);
        t.add("rejectReason", null);
        t.addProperty("retryCount", (t.has("retryCount") && !t.get("retryCount").isJsonNull()
                ? t.get("retryCount").getAsInt() : 0) + 1);
        t.addProperty("stepDesc", "已重新提交，排队等待发布");
        return null;
    }

    /** GET /notify/list?category&page&size: total of the filter, unread per category, one page of rows. */
    private static Object noticeList(Call c) {
        long uid = c.user().get("id").getAsLong();
        String category = c.query("category");
        boolean all = category == null || category.trim().isEmpty();
        Map<String, Integer> unread = new LinkedHashMap<>();
        for (String cat : CATEGORIES) unread.put(cat, 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : mine(c, "notices", uid)) {
            String cat = str(n, "category");
            if (!isRead(n)) unread.merge(cat == null ? "system" : cat, 1, Integer::sum);
            if (all || category.trim().equals(cat)) rows.add(n);
        }
        int size = Math.max(1, c.intQuery("size", 20));
        int page = Math.max(1, c.intQuery("page", 1));
        JsonObject out = new JsonObject();
        out.addProperty("total", rows.size());
        JsonObject u = new JsonObject();
        for (Map.Entry<String, Integer> e : unread.entrySet()) u.addProperty(e.getKey(), e.getValue());
        out.add("unread", u);
        out.add("rows", Store.page(rows, page, size));
        return out;
    }

    /** POST /notify/read {id}: that notice of the caller becomes read. */
    private static Object read(Call c) {
        long uid = c.user().get("id").getAsLong();
        JsonElement id = c.body().get("id");
        if (id == null || id.isJsonNull()) throw new StubError(400, "缺少消息 id");
        JsonObject n = c.server().store().byId("notices", id.getAsLong());
        if (n == null || !owned(n, uid)) throw new StubError(404, "消息不存在");
        n.addProperty("readFlag", true);
        return null;
    }

    /** POST /notify/read-all: every notice of the caller becomes read. */
    private static Object readAll(Call c) {
        long uid = c.user().get("id").getAsLong();
        for (JsonObject n : mine(c, "notices", uid)) n.addProperty("readFlag", true);
        return null;
    }

    /** The caller's records of a collection, highest id first. */
    private static List<JsonObject> mine(Call c, String list, long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : c.server().store().list(list)) {
            if (el.isJsonObject() && owned(el.getAsJsonObject(), uid)) out.add(el.getAsJsonObject());
        }
        out.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        return out;
    }

    private static boolean owned(JsonObject r, long uid) {
        JsonElement u = r.get("userId");
        return u != null && !u.isJsonNull() && u.getAsLong() == uid;
    }

    private static boolean isRead(JsonObject n) {
        JsonElement f = n.get("readFlag");
        return f != null && !f.isJsonNull() && f.getAsBoolean();
    }

    private static String str(JsonObject r, String name) {
        JsonElement e = r.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
