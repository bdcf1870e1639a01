/*
 * Stand-in of the app's server (written for this project's tests and start): the site routes (/site/*)
 * and the video routes (/video*). Sites and videos are the caller's "sites" / "videos" records
 * (by "userId"); "templates" and "regions" are shared by everyone. A region record is
 * {"name", "parent"}: provinces have an empty parent, cities name their province. A site's
 * regionDomain is what the app sends, "<province>" or "<province>/<city>", and a region plus
 * directory belongs to one site only, whoever owns it. Video generation is not simulated over
 * time: /generate leaves the video at "scripting".
 */
package com.calsavex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class SiteVideoApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final List<String> STYLES = Arrays.asList("business", "lively", "tech", "warm");
    private static final List<String> ASPECTS = Arrays.asList("9:16", "16:9");
    private static final List<Integer> DURATIONS = Arrays.asList(15, 30, 45, 60);

    private SiteVideoApi() {}

    static void install(StubServer s) {
        // ---------- sites ----------

        // Newest first, so a site just created heads the list.
        s.get("/site/my", c -> {
            List<JsonObject> mine = owned(s, "sites", c.user());
            JsonArray out = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) out.add(mine.get(i));
            return out;
        });

        s.get("/site/templates", c -> {
            c.user();
            int page = Math.max(1, c.intQuery("page", 1));
            int size = Math.max(1, c.intQuery("size", 10));
            return Store.records(s.store().list("templates").asList(), page, size);
        });

        // Provinces without ?parent, that province's cities with it (none for an unknown name).
        s.get("/site/regions", c -> {
            c.user();
            String parent = c.query("parent") == null ? "" : c.query("parent").trim();
            JsonArray out = new JsonArray();
            for (JsonElement el : s.store().list("regions")) {
                JsonObject r = el.getAsJsonObject();
                if (parent.equals(str(r, "parent"))) out.add(str(r, "name"));
            }
            return out;
        });

        s.post("/site/check-dir", c -> {
            c.user();
            String region = str(c.body(), "regionDomain").trim();
            String dir = str(c.body(), "dir").trim();
            if (region.isEmpty()) throw new StubError(400, "请先选择地区");
            if (dir.isEmpty()) throw new StubError(400, "请填写企业目录名");
            String why = dirProblem(s, region, dir);
            JsonObject o = new JsonObject();
            o.addProperty("available", why == null);
            o.addProperty("needTrademark", false);
            o.addProperty("reason", why);
            o.addProperty("dir", dir);
            return o;
        });

        s.post("/site/create", c -> {
            JsonObject u = c.user();
            String code = str(c.body(), "templateCode").trim();
            String region = str(c.body(), "regionDomain").trim();
            String dir = str(c.body(), "dirPath").trim();
            JsonObject tpl = null;
            for (JsonElement el : s.store().list("templates")) {
                if (!code.isEmpty() && code.equals(str(el.getAsJsonObject(), "templateCode"))) tpl = el.getAsJsonObject();
            }
            if (tpl == null) throw new StubError(400, "请选择一套模板");
            if (region.isEmpty()) throw new StubError(400, "请先选择地区");
            if (dir.isEmpty()) throw new StubError(400, "请填写企业目录名");
            String why = dirProblem(s, region, dir);
            if (why != null) throw new StubError(400, why);

            JsonObject site = new JsonObject();
            site.addProperty("id", s.store().nextId());
            site.add("userId", u.get("id"));
            site.addProperty("regionDomain", region);
            site.addProperty("dirPath", dir);
            site.addProperty("buildMode", "ai");
            site.addProperty("buildModeLabel", "AI建站");
            site.addProperty("status", "draft");
            site.addProperty("visitPv", 0);
            site.addProperty("visitUv", 0);
            site.add("url", JsonNull.INSTANCE);
            site.add("onlineAt", JsonNull.INSTANCE);
            site.addProperty("createdAt", now());
            site.addProperty("templateCode", code);
            site.addProperty("templateName", str(tpl, "name"));
            s.store().list("sites").add(site);
            tpl.addProperty("useCount", intOf(tpl, "useCount") + 1);
            return site;
        });

        // A draft or offline site goes online (and gets its address the first time).
        s.post("/site/publish/(\\d+)", c -> {
            JsonObject site = ownedById(s, "sites", c, "站点不存在");
            if ("online".equals(str(site, "status"))) throw new StubError(400, "站点已上线");
            site.addProperty("status", "online");
            site.addProperty("onlineAt", now());
            if (str(site, "url").isEmpty()) {
                site.addProperty("url", "https://" + str(site, "dirPath").toLowerCase(Locale.ROOT) + ".site.example/");
            }
            return null;
        });

        s.post("/site/offline/(\\d+)", c -> {
            JsonObject site = ownedById(s, "sites", c, "站点不存在");
            if (!"online".equals(str(site, "status"))) throw new StubError(400, "站点未上线");
            site.addProperty("status", "offline");
            return null;
        });

        // ---------- videos ----------

        // The whole list, newest first; the app filters and pages it itself.
        s.get("/video", c -> {
            List<JsonObject> mine = owned(s, "videos", c.user());
            JsonArray out = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) out.add(mine.get(i));
            return out;
        });

        s.get("/video/(\\d+)", c -> ownedById(s, "videos", c, "视频不存在"));

        s.post("/video/create", c -> {
            JsonObject u = c.user();
            JsonObject b = c.body();
            String title = str(b, "title").trim();
            if (title.isEmpty()) throw new StubError(400, "请填写视频标题");
            String style = STYLES.contains(str(b, "style")) ? str(b, "style") : "business";
            String aspect = ASPECTS.contains(str(b, "aspect")) ? str(b, "aspect") : "9:16";
            int duration = DURATIONS.contains(intOf(b, "durationSec")) ? intOf(b, "durationSec") : 30;

            JsonObject v = new JsonObject();
            v.addProperty("id", s.store().nextId());
            v.add("userId", u.get("id"));
            v.addProperty("title", title);
            v.addProperty("topic", str(b, "topic").trim());
            v.addProperty("durationSec", duration);
            v.addProperty("style", style);
            v.addProperty("aspect", aspect);
            v.addProperty("voiceover", intOf(b, "voiceover"));
            v.addProperty("status", "draft");
            v.add("videoUrl", JsonNull.INSTANCE);
            v.add("coverUrl", JsonNull.INSTANCE);
            // 10 credits per 15 seconds.
            v.addProperty("estCredits", duration / 15 * 10);
            v.addProperty("creditsCost", 0);
            v.add("failReason", JsonNull.INSTANCE);
            v.addProperty("createdAt", now());
            v.addProperty("updatedAt", now());
            v.addProperty("sourceType", str(b, "sourceType").isEmpty() ? "graphic" : str(b, "sourceType"));
            v.add("platformTarget", JsonNull.INSTANCE);
            v.add("remark", JsonNull.INSTANCE);
            s.store().list("videos").add(v);
            return v;
        });

        // (Re)starts production: any status but published goes back to scripting.
        s.post("/video/(\\d+)/generate", c -> {
            JsonObject v = ownedById(s, "videos", c, "视频不存在");
            if ("published".equals(str(v, "status"))) throw new StubError(400, "已发布的视频不能重新生成");
            v.addProperty("status", "scripting");
            v.add("failReason", JsonNull.INSTANCE);
            v.add("videoUrl", JsonNull.INSTANCE);
            v.addProperty("creditsCost", intOf(v, "estCredits"));
            v.addProperty("updatedAt", now());
            JsonObject o = new JsonObject();
            o.addProperty("message", "已发起生成，预计 30~90 秒");
            return o;
        });

        s.post("/video/(\\d+)/confirm", c -> {
            JsonObject v = ownedById(s, "videos", c, "视频不存在");
            if (!"pending_preview".equals(str(v, "status"))) throw new StubError(400, "该视频当前不能确认发布");
            v.addProperty("status", "published");
            v.addProperty("updatedAt", now());
            JsonObject o = new JsonObject();
            o.add("video", v);
            o.addProperty("message", "已确认发布");
            return o;
        });
    }

    /** Why that region + directory cannot be used, null when it can. */
    private static String dirProblem(StubServer s, String region, String dir) {
        if (!dir.matches("[A-Za-z0-9][A-Za-z0-9-]{1,30}")) return "目录名需为 2~31 位字母、数字或短横线";
        for (JsonElement el : s.store().list("sites")) {
            JsonObject site = el.getAsJsonObject();
            if (region.equals(str(site, "regionDomain").trim())
                    && dir.equalsIgnoreCase(str(site, "dirPath").trim())) {
                return "该目录已被占用";
            }
        }
        return null;
    }

    /** The caller's records of a list, in data order. */
    private static List<JsonObject> owned(StubServer s, String list, JsonObject user) {
        long uid = user.get("id").getAsLong();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : s.store().list(list)) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("userId") && o.get("userId").getAsLong() == uid) out.add(o);
        }
        return out;
    }

    /** The caller's record with the id of path group 1; another user's record counts as missing. */
    private static JsonObject ownedById(StubServer s, String list, Call c, String missing) {
        long uid = c.user().get("id").getAsLong();
        JsonObject o = s.store().byId(list, Long.parseLong(c.group(1)));
        if (o == null || !o.has("userId") || o.get("userId").getAsLong() != uid) throw new StubError(404, missing);
        return o;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() ? "" : el.getAsString();
    }

    private static int intOf(JsonObject o, String key) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
