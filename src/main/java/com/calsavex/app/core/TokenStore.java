/*
 * Persists the login token, user JSON and phone number, plus update-check markers, in a single
 * SharedPreferences. The constructor tries an EncryptedSharedPreferences file keyed by a Keystore
 * master key. On any failure it falls back to a plain file and, if that file is empty, moves over
 * entries found under the encrypted file's name. init must run (App.onCreate does this) before
 * get, which returns null until then.
 */
package com.calsavex.app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Map;
import java.util.Set;

/**
 * 登录态持久化。
 *
 * Token / 用户信息优先走 Android Keystore 支持的加密存储
 * （EncryptedSharedPreferences，AES256-GCM）。
 * 加密存储不可用时降级为普通 SharedPreferences，并在降级库为空时
 * 把原加密库文件中的内容迁移过来，清空原文件。
 */
public final class TokenStore {

    private static final String TAG = "QpsToken";
    private static final String FILE = "qps_app_secure";        // 加密库
    private static final String FILE_PLAIN = "qps_app_plain";   // 降级用的普通库
    private static final String K_TOKEN = "token";
    private static final String K_USER = "user_json";
    private static final String K_PHONE = "phone";
    private static final String K_LAST_CHECK = "last_update_check";
    private static final String K_REPORTED = "reported_version";

    /**
     * volatile so that the double-checked init in init() publishes a fully built instance.
     */
    private static volatile TokenStore instance;
    private final SharedPreferences sp;

    private TokenStore(Context ctx) {
        SharedPreferences s;
        try {
            MasterKey masterKey = new MasterKey.Builder(ctx.getApplicationContext())
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            s = EncryptedSharedPreferences.create(
                    ctx.getApplicationContext(), FILE, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Keystore 异常时降级到普通 SP，至少能用
            Log.w(TAG, "加密存储不可用，降级为普通存储: " + e.getMessage());
            // The fallback uses its own file name, so it never shares a file with the encrypted
            // store.
            s = ctx.getApplicationContext().getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE);
            // 降级库为空时，把原加密库文件中的内容搬过来
            if (s.getAll().isEmpty()) {
                migrate(ctx.getApplicationContext()
                        .getSharedPreferences(FILE, Context.MODE_PRIVATE), s);
            }
        }
        sp = s;
    }

    /** 把旧库内容迁移到目标库并清空旧库 */
    private static void migrate(SharedPreferences old, SharedPreferences target) {
        try {
            Map<String, ?> all = old.getAll();
            // Returning here leaves the old file untouched when it has nothing to move.
            if (all.isEmpty()) return;
            SharedPreferences.Editor e = target.edit();
            for (Map.Entry<String, ?> en : all.entrySet()) {
                Object v = en.getValue();
                // Only String, Boolean, Integer, Long and Float values are copied; string sets,
                // which getAll can also return, are not.
                if (v instanceof String) e.putString(en.getKey(), (String) v);
                else if (v instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) v);
                else if (v instanceof Integer) e.putInt(en.getKey(), (Integer) v);
                else if (v instanceof Long) e.putLong(en.getKey(), (Long) v);
                else if (v instanceof Float) e.putFloat(en.getKey(), (Float) v);
            }
            e.apply();
            // The old file is cleared only after the copy has been queued; if anything throws, the
            // failure is logged and both files stay as they were.
            old.edit().clear().apply();   // 旧库只做一次性中转，立即清空
            Log.i(TAG, "已迁移旧版明文登录态 " + all.size() + " 项");
        } catch (Exception e) {
            Log.w(TAG, "旧版明文迁移失败: " + e.getMessage());
        }
    }

    public static TokenStore get() { return instance; }

    /**
     * Only the first call creates the instance; later calls and their contexts are ignored.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            synchronized (TokenStore.class) {
                if (instance == null) instance = new TokenStore(ctx);
            }
        }
    }

    // ---------- 敏感 ----------

    public String token() { return sp.getString(K_TOKEN, ""); }
    public String userJson() { return sp.getString(K_USER, ""); }
    public String phone() { return sp.getString(K_PHONE, ""); }

    /**
     * apply() writes asynchronously; null userJson or phone is stored as an empty string.
     */
    public void saveLogin(String token, String userJson, String phone) {
        sp.edit()
                .putString(K_TOKEN, token)
                .putString(K_USER, userJson == null ? "" : userJson)
                .putString(K_PHONE, phone == null ? "" : phone)
                .apply();
    }

    public void saveUserJson(String userJson) {
        sp.edit().putString(K_USER, userJson == null ? "" : userJson).apply();
    }

    /**
     * A user counts as logged in whenever a non-empty token is stored, whether or not the server
     * still accepts it.
     */
    public boolean isLoggedIn() { String t = token(); return t != null && !t.isEmpty(); }

    /**
     * Removes only the login keys, so the update-check time and the reported version survive
     * logout and the 401 clear.
     */
    public void clear() {
        sp.edit().remove(K_TOKEN).remove(K_USER).remove(K_PHONE).apply();
    }

    // ---------- 非敏感（同库存储）----------

    /** 上次更新检测时间戳 */
    public long lastUpdateCheck() { return sp.getLong(K_LAST_CHECK, 0L); }
    /**
     * Stores wall-clock milliseconds; lastUpdateCheck returns 0 when no check has been recorded.
     */
    public void markUpdateChecked() { sp.edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply(); }

    /** 上次上报的版本号 */
    public String reportedVersion() { return sp.getString(K_REPORTED, ""); }
    public void markVersionReported(String version) { sp.edit().putString(K_REPORTED, version).apply(); }
}
