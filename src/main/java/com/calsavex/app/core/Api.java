/*
 * Wraps OkHttp and Gson for the server's JSON endpoints. The public get and post methods build a
 * request through builder, which resolves the URL against BASE, adds the X-Portal header from the
 * shared portal field and, for authenticated calls, a bearer token from TokenStore. enqueue then
 * runs the request asynchronously and unwraps the {code,msg,data} envelope. Every outcome reaches
 * the Callback on the main thread, and a 401 also clears the stored token and fires
 * onUnauthorized. syncGet is a blocking variant for worker threads.
 */
package com.calsavex.app.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp + Gson 简易封装。
 * 接口约定：Header Authorization: Bearer token，返回 {code, msg, data}。
 * 回调一律切回主线程。
 */
public final class Api {

    public static final String BASE = System.getProperty("calsavex.host", "https://ai.example") + "/api/v1";
    public static final String HOST = System.getProperty("calsavex.host", "https://ai.example");

    // 当前门户（默认 customer，登录后按角色切换）
    public static volatile String portal = RoleConfig.CUSTOMER;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    private static final Gson GSON = new Gson();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Serves only run(); asynchronous requests go through OkHttp's own dispatcher, not this pool.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    private Api() {}

    /** 标准包壳：{code,msg,data} */
    public static class R<T> {
        public int code;
        public String msg;
        public T data;
    }

    /**
     * Exactly one method is called per request, always on the main thread; code is -1 for network
     * or read failures, 401 for an expired login, and otherwise the envelope code or the HTTP
     * status.
     */
    public interface Callback<T> {
        void onSuccess(T data);
        void onError(String message, int code);
    }

    public static OkHttpClient client() { return CLIENT; }
    public static Gson gson() { return GSON; }

    // ---------------- 公开方法 ----------------

    public static <T> void get(String path, Type dataType, Callback<T> cb) {
        Request req = builder(path, true).get().build();
        enqueue(req, dataType, cb);
    }

    public static <T> void post(String path, Map<String, Object> body, Type dataType, Callback<T> cb) {
        // A null body is sent as an empty JSON object, not as an empty request body.
        String json = body == null ? "{}" : GSON.toJson(body);
        Request req = builder(path, true)
                .post(RequestBody.create(json, JSON)).build();
        enqueue(req, dataType, cb);
    }

    /**
     * publicPost and publicGet never attach Authorization, even when a token is stored, for
     * endpoints used before login.
     */
    public static <T> void publicPost(String path, Map<String, Object> body, Type dataType, Callback<T> cb) {
        String json = body == null ? "{}" : GSON.toJson(body);
        Request req = builder(path, false)
                .post(RequestBody.create(json, JSON)).build();
        enqueue(req, dataType, cb);
    }

    public static <T> void publicGet(String path, Type dataType, Callback<T> cb) {
        Request req = builder(path, false).get().build();
        enqueue(req, dataType, cb);
    }

    // ---------------- 底层 ----------------

    private static Request.Builder builder(String path, boolean auth) {
        // Absolute URLs starting with "http" are used as given; anything else is appended to BASE,
        // so "/user/me" becomes BASE + "/user/me".
        String url = path.startsWith("http") ? path : (BASE + path);
        Request.Builder b = new Request.Builder().url(url)
                .header("X-Portal", portal)
                .header("Accept", "application/json")
                .header("User-Agent", "ExampleApp/" + AppInfo.VERSION);
        String token = TokenStore.get().token();
        // token() returns an empty string when nothing is stored, so a logged-out user gets no
        // header rather than a bare "Bearer ".
        if (auth && token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    private static <T> void enqueue(Request req, Type dataType, Callback<T> cb) {
        CLIENT.newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("QpsApi", "request failed " + req.url() + " : " + e.getMessage());
                // 网络失败（超时/断网/DNS/TLS）——给用户友好提示，不把 OkHttp 的错误串展示给用户
                postError(cb, "网络不太稳定，请稍后重试", -1);
            }

            @Override
            public void onResponse(Call call, Response resp) {
                String text;
                // The whole body is read and closed here on OkHttp's thread, before any parsing.
                try (ResponseBody body = resp.body()) {
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    postError(cb, "数据读取失败，请重试", -1);
                    return;
                }
                int httpCode = resp.code();
                // 登录过期：清登录态 + 全局通知跳转登录页
                if (httpCode == 401) {
                    TokenStore.get().clear();
                    Runnable r = onUnauthorized;
                    MAIN.post(() -> { if (r != null) r.run(); });
                    postError(cb, "登录已过期，请重新登录", 401);
                    return;
                }
                try {
                    // Builds R<dataType> at runtime; for example, UserInfo.class gives
                    // R<UserInfo>, so Gson fills data with that type.
                    Type wrapper = TypeToken
                            .getParameterized(R.class, dataType).getType();
                    R<T> r = GSON.fromJson(text, wrapper);
                    // Gson returns null for empty text, such as an empty error body, and the HTTP
                    // status is then reported.
                    if (r == null) {
                        postError(cb, "服务返回异常(" + httpCode + ")", httpCode);
                        return;
                    }
                    // Success depends only on the envelope code being 200; apart from 401, the
                    // HTTP status is not checked.
                    if (r.code == 200) {
                        T data = r.data;
                        MAIN.post(() -> cb.onSuccess(data));
                    } else {
                        // With an empty msg and code 5003, the user sees "请求失败(5003)".
                        String msg = (r.msg == null || r.msg.isEmpty()) ? ("请求失败(" + r.code + ")") : r.msg;
                        postError(cb, msg, r.code);
                    }
                } catch (Exception e) {
                    Log.w("QpsApi", "parse failed " + req.url() + " : " + e.getMessage());
                    postError(cb, "数据解析失败，请稍后重试", httpCode);
                }
            }
        });
    }

    /** 登录过期全局回调（App 里设置为跳转登录页） */
    public static volatile Runnable onUnauthorized = null;

    private static <T> void postError(Callback<T> cb, String msg, int code) {
        MAIN.post(() -> cb.onError(msg, code));
    }

    /** 在子线程执行 */
    public static void run(Runnable r) { POOL.execute(r); }

    /**
     * 同步只读请求，返回原始响应文本（HTTP 非 200 不抛异常），不带登录态，
     * 必须在子线程调用。
     */
    public static String syncGet(String url) throws IOException {
        Request req = new Request.Builder().url(url)
                .header("Accept", "application/json").build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            ResponseBody b = resp.body();
            return b == null ? "" : b.string();
        }
    }
}
