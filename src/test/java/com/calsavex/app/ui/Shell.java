/*
 * Test support, not a test: starts the main shell as its launcher entry does, and reads what the
 * shell shows (the visible fragment, the page a tap opened), for the home, mine and shell tests.
 */
package com.calsavex.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calsavex.app.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

public final class Shell {

    private Shell() {}

    /** Logs that phone in and starts MainActivity, settled. */
    public static MainActivity start(String phone) {
        TestServer.login(phone);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.settle();
        return a;
    }

    /** The fragment the shell shows now. */
    public static Fragment shown(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    /** The url extra of the WebActivity the last tap opened (null when none). */
    public static String opened(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getStringExtra("url");
    }

    /** Pulls to refresh: runs the listener the page set, as the gesture does. */
    public static void pull(SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        TestServer.settle();
    }

    /** The stand-in's collection of that name, emptied. */
    public static JsonArray emptied(String list) {
        JsonArray l = TestServer.server().store().list(list);
        while (l.size() > 0) l.remove(0);
        return l;
    }

    /** A record of user 1 with these key/value pairs. */
    public static JsonObject rec(Object... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", 1);
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }
}
