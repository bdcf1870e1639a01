/*
 * Stand-in of the app's server (written for this project's tests and start): login and the
 * caller's profile. /auth/sms/send stands in for the SMS gateway: it prints each fresh code on
 * the console and keeps it for StubServer.lastSmsCode. Users are the "users" records of the data,
 * with phone, password, admin2fa (the second-step code) and needCode beside the UserInfo fields.
 */
package com.calsavex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.UUID;

final class AuthApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The fields of the app's UserInfo that /user/info and the login answer carry. */
    private static final String[] USER_FIELDS = {"phone", "nickname", "realName", "displayName", "avatar",
            "inviteCode", "realnameVerified", "superAdmin", "userType", "portal", "enterprise"};

    private AuthApi() {}

    static void install(StubServer s) {
        s.post("/auth/sms/send", c -> {
            String phone = str(c.body(), "phone");
            String scene = str(c.body(), "scene");
            if (phone.isEmpty()) throw new StubError(400, "请输入手机号");
            if (scene.isEmpty()) scene = "login";
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            if ("admin2fa".equals(scene)) {
                // The second step checks the ticket's user's admin2fa, so a resend replaces it.
                JsonObject u = byPhone(s, phone);
                if (u == null) throw new StubError(404, "该手机号未注册");
                u.addProperty("admin2fa", code);
            }
            s.smsCodes.put(phone + "|" + scene, code);
            System.out.println("[stub] SMS to " + phone + " (" + scene + "): " + code);
            return null;
        });

        s.post("/auth/login", c -> {
            String phone = str(c.body(), "phone");
            String key = phone + "|login";
            String sent = s.smsCodes.get(key);
            if (sent == null || !sent.equals(str(c.body(), "code"))) {
                throw new StubError(400, "验证码错误或已过期");
            }
            s.smsCodes.remove(key);
            JsonObject u = byPhone(s, phone);
            if (u == null) u = newUser(s, phone);
            return loginAnswer(s, u);
        });

        s.post("/auth/login-password", c -> {
            JsonObject u = byPhone(s, str(c.body(), "account"));
            String password = u == null ? "" : str(u, "password");
            if (password.isEmpty() || !password.equals(str(c.body(), "password"))) {
                throw new StubError(400, "账号或密码错误");
            }
            if (!bool(u, "needCode")) return loginAnswer(s, u);
            String ticket = UUID.randomUUID().toString().replace("-", "");
            s.tickets.put(ticket, u.get("id").getAsLong());
            JsonObject o = new JsonObject();
            o.addProperty("needCode", true);
            o.addProperty("ticket", ticket);
            o.addProperty("phoneMask", mask(str(u, "phone")));
            o.addProperty("hint", "管理员账号需二次验证，请输入验证码");
            return o;
        });

        s.post("/auth/login-password-code", c -> {
            Long id = s.tickets.get(str(c.body(), "ticket"));
            JsonObject u = id == null ? null : s.store().byId("users", id);
            if (u == null) throw new StubError(400, "校验已过期，请重新登录");
            String code = str(c.body(), "code");
            if (code.isEmpty() || !code.equals(str(u, "admin2fa"))) throw new StubError(400, "验证码错误");
            s.tickets.remove(str(c.body(), "ticket"));
            return loginAnswer(s, u);
        });

        s.get("/user/info", c -> userInfo(c.user()));

        // Ending an unknown token is not refused: the app sends this after it has logged out.
        s.post("/auth/logout", c -> {
            s.tokens.remove(c.token());
            return null;
        });
    }

    /** The UserInfo view of a user record (no password or codes); "userId" is the record's id. */
    static JsonObject userInfo(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("userId", u.get("id"));
        for (String f : USER_FIELDS) {
            if (u.has(f)) o.add(f, u.get(f));
        }
        return o;
    }

    private static JsonObject loginAnswer(StubServer s, JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u.get("id").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.add("userInfo", userInfo(u));
        return o;
    }

    private static JsonObject byPhone(StubServer s, String phone) {
        for (JsonElement el : s.store().list("users")) {
            JsonObject u = el.getAsJsonObject();
            if (!phone.isEmpty() && phone.equals(str(u, "phone"))) return u;
        }
        return null;
    }

    /** A customer made on the first SMS login of an unknown phone. */
    private static JsonObject newUser(StubServer s, String phone) {
        JsonObject u = new JsonObject();
        u.addProperty("id", s.store().nextId());
        u.addProperty("phone", phone);
        u.addProperty("nickname", "");
        u.addProperty("realName", "");
        u.addProperty("displayName", "");
        u.addProperty("avatar", "");
        u.addProperty("inviteCode", "");
        u.addProperty("realnameVerified", false);
        u.addProperty("superAdmin", false);
        u.addProperty("userType", "customer");
        u.addProperty("portal", "customer");
        u.addProperty("password", "");
        u.addProperty("admin2fa", "");
        u.addProperty("needCode", false);
        s.store().list("users").add(u);
        return u;
    }

    private static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() || !el.isJsonPrimitive() ? "" : el.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }
}
