/*
 * Stand-in of the app's server (written for this project's tests and start): the account routes
 * (/account/{id}/sync-stats, /account/refresh-all, /account/onboard-status) and the GEO data
 * routes (/geo/*). The account routes change the caller's "accounts" records, which HomeApi lists
 * at /account/list. "onboard" holds the platforms one can open an account on; "geo" holds the
 * caller's monitored keywords (kind "keyword") and the AI answers sampled for them (kind
 * "sample": engine, keyword, ageDays, mentioned, firstPara, siteRef, sentiment, competitors,
 * citations), from which every GEO answer is counted.
 */
package com.calsavex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AccountDataApi {

    private AccountDataApi() {}

    static void install(StubServer s) {
        // Syncing stamps the account's sync time and clears its last sync error; an account that
        // dropped its login, or whose platform has no stats sync, is refused.
        s.post("/account/(\\d+)/sync-stats", c -> {
            JsonObject a = s.store().byId("accounts", Long.parseLong(c.group(1)));
            if (a == null || !owned(a, c.user())) throw new StubError(404, "账号不存在");
            if (a.has("syncSupported") && !a.get("syncSupported").isJsonNull()
                    && !a.get("syncSupported").getAsBoolean()) {
                throw new StubError(400, "该平台暂不支持数据同步");
            }
            if (offline(a)) throw new StubError(400, "账号已掉线，请重新登录后再同步");
            String now = now();
            a.addProperty("lastSyncAt", now);
            a.addProperty("statSyncTime", now);
            a.remove("lastSyncError");
            return "已同步「" + str(a, "accountName") + "」的数据";
        });

        // Re-validates every account of the caller: a session past its expiry drops the login
        // (loginStatus 2, with a note); an account still online gets its data synced now.
        s.post("/account/refresh-all", c -> {
            long uid = uid(c.user());
            int checked = 0;
            int expired = 0;
            String now = now();
            for (JsonObject a : mine(s, "accounts", uid)) {
                checked++;
                if (offline(a)) continue;
                if (isPast(str(a, "sessionExpireTime"))) {
                    a.addProperty("loginStatus", 2);
                    a.addProperty("abnormalNote", "登录已过期，请重新登录");
                    expired++;
                } else if (intOf(a, "loginStatus", -1) == 1) {
                    a.addProperty("lastSyncAt", now);
                    a.addProperty("statSyncTime", now);
                    a.remove("lastSyncError");
                }
            }
            return "已校验 " + checked + " 个账号" + (expired > 0 ? "，" + expired + " 个需重新登录" : "");
        });

        // A platform is registered when the caller has an account on it (same platformCode).
        s.get("/account/onboard-status", c -> {
            Set<String> joinedCodes = new HashSet<>();
            for (JsonObject a : mine(s, "accounts", uid(c.user()))) joinedCodes.add(str(a, "platformCode"));
            JsonArray list = new JsonArray();
            int joined = 0;
            int registrable = 0;
            for (JsonElement el : s.store().list("onboard")) {
                JsonObject p = el.getAsJsonObject();
                boolean registered = joinedCodes.contains(str(p, "platformCode"));
                boolean bindable = p.has("bindable") && p.get("bindable").getAsBoolean();
                if (registered) joined++;
                else if (bindable) registrable++;
                JsonObject o = new JsonObject();
                o.addProperty("platformCode", str(p, "platformCode"));
                o.addProperty("platformName", str(p, "platformName"));
                o.addProperty("engineText", str(p, "engineText"));
                o.addProperty("registered", registered);
                o.addProperty("bindable", bindable);
                o.addProperty("statusText", registered ? "已开通" : bindable ? "可绑定" : "即将开放");
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("total", list.size());
            o.addProperty("joined", joined);
            o.addProperty("registrable", registrable);
            o.add("list", list);
            return o;
        });

        // Overview over all samples; per engine its mention and site-citation rates; per keyword
        // its mention rate. No samples: no overview and empty lists.
        s.get("/geo/report", c -> {
            List<JsonObject> samples = samples(s, uid(c.user()), Integer.MAX_VALUE);
            JsonObject o = new JsonObject();
            if (!samples.isEmpty()) {
                JsonObject overview = new JsonObject();
                overview.addProperty("samples", samples.size());
                overview.addProperty("mentioned", count(samples, "mentioned"));
                overview.addProperty("mentionRate", rate(count(samples, "mentioned"), samples.size()));
                o.add("overview", overview);
            }
            JsonArray engines = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> e : groupBy(samples, "engine").entrySet()) {
                JsonObject en = new JsonObject();
                en.addProperty("engine", e.getKey());
                en.addProperty("samples", e.getValue().size());
                en.addProperty("mentionRate", rate(count(e.getValue(), "mentioned"), e.getValue().size()));
                en.addProperty("siteRefRate", rate(count(e.getValue(), "siteRef"), e.getValue().size()));
                engines.add(en);
            }
            o.add("engines", engines);
            JsonArray keywords = new JsonArray();
            for (Map.Entry<String, List<JsonObject>> e : groupBy(samples, "keyword").entrySet()) {
                JsonObject k = new JsonObject();
                k.addProperty("keyword", e.getKey());
                k.addProperty("samples", e.getValue().size());
                k.addProperty("mentioned", count(e.getValue(), "mentioned"));
                k.addProperty("mentionRate", rate(count(e.getValue(), "mentioned"), e.getValue().size()));
                keywords.add(k);
            }
            o.add("keywords", keywords);
            return o;
        });

        s.get("/geo/keywords", c -> {
            JsonArray out = new JsonArray();
            for (JsonObject g : mine(s, "geo", uid(c.user()))) {
                if (!"keyword".equals(str(g, "kind"))) continue;
                JsonObject k = new JsonObject();
                for (String f : new String[] {"id", "keyword", "kwType", "weight", "status"}) {
                    if (g.has(f)) k.add(f, g.get(f));
                }
                out.add(k);
            }
            return out;
        });

        // Sites cited by the samples of the last `days` days: citations per domain and the
        // distinct articles among them, most cited first.
        s.get("/geo/citations", c -> {
            int days = c.intQuery("days", 30);
            Map<String, JsonObject> sites = new LinkedHashMap<>();
            Map<String, Set<String>> articles = new LinkedHashMap<>();
            for (JsonObject smp : samples(s, uid(c.user()), days)) {
                if (!smp.has("citations")) continue;
                for (JsonElement el : smp.getAsJsonArray("citations")) {
                    JsonObject ct = el.getAsJsonObject();
                    String domain = str(ct, "domain");
                    JsonObject site = sites.get(domain);
                    if (site == null) {
                        site = new JsonObject();
                        site.addProperty("domain", domain);
                        site.addProperty("sourceType", str(ct, "sourceType"));
                        site.addProperty("refCount", 0);
                        sites.put(domain, site);
                        articles.put(domain, new HashSet<>());
                    }
                    site.addProperty("refCount", site.get("refCount").getAsInt() + 1);
                    articles.get(domain).add(str(ct, "url"));
                }
            }
            List<JsonObject> top = new ArrayList<>(sites.values());
            for (JsonObject site : top) site.addProperty("articleCount", articles.get(str(site, "domain")).size());
            top.sort((a, b) -> b.get("refCount").getAsInt() - a.get("refCount").getAsInt());
            JsonArray topSites = new JsonArray();
            top.forEach(topSites::add);
            JsonObject o = new JsonObject();
            o.addProperty("days", days);
            o.add("topSites", topSites);
            return o;
        });

        // The brand's mention and first-paragraph rates over all samples, and each competitor's
        // share of the samples that name it, highest first. No samples: brand {} and no rows.
        s.get("/geo/landscape", c -> {
            List<JsonObject> samples = samples(s, uid(c.user()), Integer.MAX_VALUE);
            JsonObject brand = new JsonObject();
            Map<String, Integer> named = new LinkedHashMap<>();
            if (!samples.isEmpty()) {
                brand.addProperty("samples", samples.size());
                brand.addProperty("mentionRate", rate(count(samples, "mentioned"), samples.size()));
                brand.addProperty("firstParaRate", rate(count(samples, "firstPara"), samples.size()));
            }
            for (JsonObject smp : samples) {
                if (!smp.has("competitors")) continue;
                for (JsonElement el : smp.getAsJsonArray("competitors")) named.merge(el.getAsString(), 1, Integer::sum);
            }
            List<Map.Entry<String, Integer>> rows = new ArrayList<>(named.entrySet());
            rows.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray competitors = new JsonArray();
            for (Map.Entry<String, Integer> e : rows) {
                JsonObject comp = new JsonObject();
                comp.addProperty("name", e.getKey());
                comp.addProperty("mentionRate", rate(e.getValue(), samples.size()));
                competitors.add(comp);
            }
            JsonObject o = new JsonObject();
            o.add("brand", brand);
            o.add("competitors", competitors);
            return o;
        });

        // Sentiment of the answers that mention the brand in the last `days` days.
        s.get("/geo/sentiment", c -> {
            int days = c.intQuery("days", 30);
            int total = 0;
            Map<String, Integer> by = new LinkedHashMap<>();
            for (JsonObject smp : samples(s, uid(c.user()), days)) {
                if (!bool(smp, "mentioned")) continue;
                total++;
                by.merge(str(smp, "sentiment"), 1, Integer::sum);
            }
            JsonObject o = new JsonObject();
            o.addProperty("days", days);
            o.addProperty("total", total);
            o.addProperty("positiveRate", rate(by.getOrDefault("positive", 0), total));
            o.addProperty("neutralRate", rate(by.getOrDefault("neutral", 0), total));
            o.addProperty("negativeRate", rate(by.getOrDefault("negative", 0), total));
            return o;
        });
    }

    private static long uid(JsonObject user) {
        return user.get("id").getAsLong();
    }

    private static boolean owned(JsonObject rec, JsonObject user) {
        return rec.has("userId") && rec.get("userId").getAsLong() == uid(user);
    }

    /** The records of that list belonging to the user, in stored order. */
    private static List<JsonObject> mine(StubServer s, String list, long uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : s.store().list(list)) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("userId") && o.get("userId").getAsLong() == uid) out.add(o);
        }
        return out;
    }

    /** The user's GEO samples taken fewer than `days` days ago. */
    private static List<JsonObject> samples(StubServer s, long uid, int days) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : mine(s, "geo", uid)) {
            if ("sample".equals(str(g, "kind")) && intOf(g, "ageDays", 0) < days) out.add(g);
        }
        return out;
    }

    private static Map<String, List<JsonObject>> groupBy(List<JsonObject> recs, String field) {
        Map<String, List<JsonObject>> out = new LinkedHashMap<>();
        for (JsonObject r : recs) out.computeIfAbsent(str(r, field), k -> new ArrayList<>()).add(r);
        return out;
    }

    private static int count(List<JsonObject> recs, String flag) {
        int n = 0;
        for (JsonObject r : recs) if (bool(r, flag)) n++;
        return n;
    }

    /** A percentage (0–100) with one decimal; 0 when there is nothing to divide by. */
    private static double rate(int part, int whole) {
        return whole <= 0 ? 0 : Math.round(part * 1000.0 / whole) / 10.0;
    }

    /** As the app's AccountItem.offline(): loginStatus 2 or an offline/risk/banned status. */
    private static boolean offline(JsonObject a) {
        String st = str(a, "status");
        return intOf(a, "loginStatus", -1) == 2 || "offline".equals(st) || "risk".equals(st) || "banned".equals(st);
    }

    /** True for a time ("yyyy-MM-dd HH:mm[:ss]" or ISO, zone optional) before now; false when blank or unreadable. */
    private static boolean isPast(String time) {
        if (time.isEmpty()) return false;
        String t = time.replace(' ', 'T');
        try {
            return OffsetDateTime.parse(t).isBefore(OffsetDateTime.now());
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toOffsetDateTime()
                        .isBefore(OffsetDateTime.now());
            } catch (DateTimeParseException e2) {
                return false;
            }
        }
    }

    private static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String str(JsonObject o, String f) {
        JsonElement el = o.get(f);
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    private static boolean bool(JsonObject o, String f) {
        JsonElement el = o.get(f);
        return el != null && !el.isJsonNull() && el.getAsBoolean();
    }

    private static int intOf(JsonObject o, String f, int def) {
        JsonElement el = o.get(f);
        return el == null || el.isJsonNull() ? def : el.getAsInt();
    }
}
