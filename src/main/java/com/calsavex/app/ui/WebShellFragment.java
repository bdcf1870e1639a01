/*
 * The staff roles' 工作 tab: an embedded web page built on activity_web with the portal label as
 * its title and no back arrow, since the tab is a root page. create() keeps the URL and title in
 * the arguments. MainActivity hides and shows the fragment, so the WebView and its history survive
 * tab switches, and goBack lets the activity's Back key walk that history first.
 */
package com.calsavex.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calsavex.app.R;
import com.calsavex.app.util.Fmt;

/** 内嵌中台（工作 Tab） */
public class WebShellFragment extends Fragment {

    private WebView web;

    public static WebShellFragment create(String url, String title) {
        WebShellFragment f = new WebShellFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", title);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Bundle args = getArguments();
        String url = args == null ? null : args.getString("url");
        String title = args == null ? "" : Fmt.safe(args.getString("title"), "");

        ((TextView) v.findViewById(R.id.tvTitle)).setText(title);
        // Tab 根页面，不显示返回箭头
        v.findViewById(R.id.btnBack).setVisibility(View.GONE);

        web = v.findViewById(R.id.webView);
        WebActivity.setUp(web, v.findViewById(R.id.webProgress));
        if (url != null && !url.isEmpty()) web.loadUrl(url);
    }

    /** WebView 能后退则后退并返回 true，否则返回 false。 */
    public boolean goBack() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroyView();
    }
}
