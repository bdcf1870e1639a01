/*
 * Test support, not a test: starts the stand-in server (stubs/, com.calsavex.stub) for the
 * Robolectric tests, resets it and the app's login between tests, logs a seeded user in, and
 * lets pending HTTP calls and main-looper work finish.
 */
package com.calsavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.TokenStore;
import com.calsavex.app.model.UserInfo;
import com.calsavex.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.shadows.ShadowLooper;

/**
 * The stand-in runs on the port of the system property {@code calsavex.host}
 * ("http://127.0.0.1:PORT", which the app's Api also reads); without it a free port is taken
 * and the property set.
 *
 * <p>Seeded users (stubs/data.json; SMS codes are fresh per send, see {@link #login}):
 * <ul>
 *   <li>1: 13800000001, password "pass1234", customer, nickname 张小满, real-name verified,
 *       enterprise 星桥科技（杭州）有限公司.</li>
 *   <li>2: 13800000002, password "staff1234", userType and portal "staff" (销售版).</li>
 *   <li>3: 13800000003, password "admin1234", superAdmin, portal "admin"; needCode: the password
 *       login answers a ticket, and the second step takes admin2fa "246810" (a resend through
 *       /auth/sms/send scene "admin2fa" replaces it with the sent code).</li>
 *   <li>4: 13800000004, no password, customer with no names, not verified, no enterprise.</li>
 * </ul>
 * An SMS login of any other phone creates a new customer.
 */
public final class TestServer {

    private static final String KEEPER = "calsavex-stub-keeper";
    private static StubServer server;
    private static Thread keeper;

    private TestServer() {}

    /**
     * The running stand-in, started once per JVM. Robolectric loads this class once per sandbox,
     * so a server started by another sandbox is stopped first (its keeper thread stops it when
     * interrupted) and a new one takes the same port.
     */
    public static synchronized StubServer server() {
        if (server != null && keeper.isAlive()) return server;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!KEEPER.equals(t.getName())) continue;
            t.interrupt();
            try { t.join(5000); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        String host = System.getProperty("calsavex.host");
        StubServer s = StubServer.start(host == null ? 0 : URI.create(host).getPort());
        if (host == null) System.setProperty("calsavex.host", s.base());
        keeper = new Thread(() -> {
            try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { s.stop(); }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
        server = s;
        return s;
    }

    /** Reloads the stand-in's state and logs the app out locally, as its logout does. */
    public static void reset() {
        server().reset();
        // TokenStore is a singleton that outlives one test, with its update-check stamps; it is
        // opened afresh on this test's app, whose storage starts empty.
        try {
            java.lang.reflect.Field f = TokenStore.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TokenStore.init(org.robolectric.RuntimeEnvironment.getApplication());
        Session.get().clear();
    }

    /**
     * Logs the user of that phone in through the stand-in's SMS login and stores the token and
     * user as LoginActivity does after a successful login. Returns the token.
     */
    public static String login(String phone) {
        StubServer s = server();
        call("/auth/sms/send", "{\"phone\":\"" + phone + "\",\"scene\":\"login\"}");
        JsonObject data = call("/auth/login", "{\"phone\":\"" + phone + "\",\"code\":\""
                + s.lastSmsCode(phone, "login") + "\"}").getAsJsonObject("data");
        String token = data.get("token").getAsString();
        String user = data.get("userInfo").toString();
        TokenStore.get().saveLogin(token, user, phone);
        Session.get().setUser(new Gson().fromJson(user, UserInfo.class));
        return token;
    }

    private static JsonObject call(String path, String json) {
        Request req = new Request.Builder().url(server().base() + "/api/v1" + path)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))).build();
        try (Response resp = Api.client().newCall(req).execute()) {
            JsonObject env = JsonParser.parseString(resp.body().string()).getAsJsonObject();
            if (env.get("code").getAsInt() != 200) throw new IllegalStateException(path + ": " + env);
            return env;
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /**
     * Waits (at most about 10 s) until OkHttp has no running or queued call and the main looper
     * has nothing due, idling the looper in between. Delayed tasks are not run.
     */
    public static void settle() {
        Dispatcher d = Api.client().dispatcher();
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (d.runningCallsCount() + d.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((d.runningCallsCount() + d.queuedCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /**
     * Settles, then advances the main looper's clock by ms, stopping at each delayed task that
     * falls due (e.g. the splash's postDelayed) to run it and settle again.
     */
    public static void settleFor(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + ms;
        settle();
        for (long now; (now = SystemClock.uptimeMillis()) < until; settle()) {
            long next = main.getNextScheduledTaskTime().toMillis();
            main.idleFor(Duration.ofMillis(next > now && next < until ? next - now : until - now));
        }
    }
}
