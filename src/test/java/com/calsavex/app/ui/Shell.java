/*
 * Test support, not a test: starts the main shell as its launcher entry does, opens its pages, and
 * reads and taps what they show (the visible fragment, the page a tap opened, list rows, texts), for
 * the shell and page tests.
 */
package com.calsavex.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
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

    /** Opens that page as the app does (MainActivity.openPage), settled; returns its view. */
    public static View open(MainActivity a, Fragment page) {
        a.openPage(page);
        TestServer.settle();
        return page.requireView();
    }

    /** The fragment the shell shows now. */
    public static Fragment shown(MainActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) return f;
        }
        return null;
    }

    /** The url extra of the WebActivity the last tap opened (null when none). */
    public static String opened(Activity a) {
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

    /** Measures and lays out the activity's window at 480×800, so that its lists bind their rows. */
    public static void layout(Activity a) {
        layout(a.getWindow().getDecorView());
    }

    /** Measures and lays out that root view (a window's decor view) at 480×800. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The view of the list's row at that position, scrolled to and laid out in its window. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list.getRootView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with that id under parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id in the dialog. */
    public static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /** Taps the view with that id under root, settled. */
    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        TestServer.settle();
    }

    /** Taps the view with that id in the dialog, settled. */
    public static void tap(Dialog d, int id) {
        tap(d.getWindow().getDecorView(), id);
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
