/*
 * Full-screen web page with a title bar: open() starts it with the "url" and "title" extras, which
 * SplashActivity and LoginActivity also set directly when they make it the logged-in home page.
 * setUp gives a WebView JavaScript and DOM storage, keeps link taps inside the WebView and lets the
 * page's loading progress drive a thin bar that hides at 100; WebShellFragment uses it too. Back
 * (the key or the title bar's arrow) steps back through the WebView history and finishes the
 * activity once there is none left.
 */
package com.calsavex.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calsavex.app.R;
import com.calsavex.app.util.Fmt;

/** 通用 H5 页（标题栏 + WebView + 顶部进度条） */
public class WebActivity extends AppCompatActivity {

    private WebView web;

    public static void open(Context ctx, String url, String title) {
        Intent i = new Intent(ctx, WebActivity.class)
                .putExtra("url", url)
                .putExtra("title", title);
        // 非 Activity 的 Context 启动需要新任务栈
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_web);
        String url = getIntent().getStringExtra("url");
        String title = Fmt.safe(getIntent().getStringExtra("title"), "");

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        setTitle(title);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        web = findViewById(R.id.webView);
        setUp(web, findViewById(R.id.webProgress));
        if (url != null && !url.isEmpty()) web.loadUrl(url);
    }

    /** WebView 通用设置：开 JS、链接在本页内打开、进度条跟随加载进度。 */
    @SuppressLint("SetJavaScriptEnabled")
    static void setUp(WebView web, ProgressBar bar) {
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                bar.setProgress(p);
                bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** 返回：先退 WebView 历史，退到底再关闭页面。 */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
