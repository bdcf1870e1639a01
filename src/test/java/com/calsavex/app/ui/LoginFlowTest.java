/*
 * The login jobs against the stand-in: the splash's route for a logged-in user, the SMS code and
 * its countdown, SMS and password login, the second-step sheet, the agreement and guide links, the
 * 401 handler with its expired banner, and Back in WebActivity.
 * Seed: 13800000001 is a customer with password "pass1234"; 13800000003 needs the second step.
 */
package com.calsavex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.app.R;
import com.calsavex.app.TestServer;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.TokenStore;
import com.calsavex.app.model.UserInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from TestServer.reset, so the server's seed data, TokenStore and Session are
 * fresh. Tests that need a logged-in user call TestServer.login before building any activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private static final String CUSTOMER = "13800000001";
    private static final String ADMIN = "13800000003";
    /**
     * The page every successful login opens; assertLoggedIn and the WebActivity test compare with
     * it exactly.
     */
    private static final String AGENT_URL = "https://ai.portal.example/m/agent";

    /**
     * Set by openLogin, or in the expired-banner test from the intent the 401 handler started;
     * assertLoggedIn and form read it.
     */
    private LoginActivity login;

    @Before
    public void setUp() {
        // TokenStore and Session are singletons that outlive one test, so without this reset a
        // login from an earlier test would still be stored here.
        TestServer.reset();
    }

    private void openLogin() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be tapped at once.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Root of the login window, under which Shell.tap and Shell.text look their ids up.
     */
    private View form() { return login.getWindow().getDecorView(); }

    /**
     * Only sets the text; unlike Shell.tap, nothing is settled here, so it takes effect when a
     * later tap reads the field.
     */
    private void type(int id, String s) { ((EditText) login.findViewById(id)).setText(s); }

    /**
     * Moves only the main looper's clock and runs what falls due; it neither waits for HTTP calls
     * nor moves the wall clock, unlike TestServer.settle.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The next activity started, checked to be a WebActivity for this page. */
    private static Intent assertWeb(Activity from, String url, String title) {
        // getNextStartedActivity hands out each recorded start once, so two calls in a row check
        // two successive launches, as the links test does.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        assertEquals(title, next.getStringExtra("title"));
        return next;
    }

    /** After a login: the token and the user are stored, and the 小元 page replaces login. */
    private void assertLoggedIn(String phone) {
        assertTrue(TokenStore.get().isLoggedIn());
        assertEquals(phone, TokenStore.get().phone());
        assertEquals(phone, Session.get().user().phone);
        Intent next = assertWeb(login, AGENT_URL, "小元");
        // Masking keeps the check to these two flags while the intent may carry others; if only
        // NEW_TASK were set, the masked value would differ from flags and the assert would fail.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(login.isFinishing());
    }

    @Test
    public void splashSendsLoggedInUserToAgentPage() throws InterruptedException {
        // The login is stored before the splash is built, so the splash routes to the agent page
        // rather than to login.
        TestServer.login(CUSTOMER);
        // The splash animates without end, which an unpaused Choreographer runs frame after frame
        // inside one idle. Paused, frames come as the clock passes them, so it moves in short steps.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash also waits for 3 s of wall-clock time (System.currentTimeMillis), which the
        // looper clock does not move, so that much real time passes first.
        Thread.sleep(3000);
        // 40 steps of 100 ms move the looper clock 4 s in short steps, so a paused Choreographer
        // draws frames as the clock passes them.
        for (int i = 0; i < 40; i++) idle(100);
        assertWeb(splash, "https://ai.brand.example/m/agent", "小元");
    }

    @Test
    public void requestCodeChecksPhoneThenCountsDown() {
        openLogin();
        // Ten digits: the check fails in the app, so the server records no code for that phone, as
        // the next assert shows.
        type(R.id.loginPhone, "1380000000");
        Shell.tap(form(), R.id.loginSendCode);
        assertEquals("请输入正确的 11 位手机号", Shell.text(form(), R.id.loginError));
        assertNull(TestServer.server().lastSmsCode("1380000000", "login"));

        type(R.id.loginPhone, CUSTOMER);
        Shell.tap(form(), R.id.loginSendCode);
        // The server keeps the last code per phone and scene; a non-null one proves the send
        // reached it.
        assertNotNull(TestServer.server().lastSmsCode(CUSTOMER, "login"));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.loginError).getVisibility());
        TextView send = login.findViewById(R.id.loginSendCode);
        assertEquals("60s 后重发", send.getText().toString());
        assertFalse(send.isEnabled());
        // One second of looper time takes the countdown from 60 to 59, so it ticks on the looper
        // clock, not the wall clock.
        idle(1000);
        assertEquals("59s 后重发", send.getText().toString());
        // Each redraw moves Robolectric's clock on by a frame, so the count ends a little late.
        idle(60_000);
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void smsLoginNeedsAgreementAndRightCode() {
        openLogin();
        type(R.id.loginPhone, CUSTOMER);
        Shell.tap(form(), R.id.loginSendCode);
        // The code is wrong and the box unticked, yet the error names the agreement: the agreement
        // is checked first.
        type(R.id.loginCode, "0000");
        Shell.tap(form(), R.id.loginSubmit);
        assertEquals("请先阅读并同意用户协议", Shell.text(form(), R.id.loginError));

        login.findViewById(R.id.loginAgree).performClick();
        Shell.tap(form(), R.id.loginSubmit);
        // The wrong code reaches the server, whose refusal shows in loginError; the button reads
        // 登录 again and nothing is stored.
        assertEquals("验证码错误或已过期", Shell.text(form(), R.id.loginError));
        assertEquals("登录", Shell.text(form(), R.id.loginSubmit));
        assertFalse(TokenStore.get().isLoggedIn());

        // The code read back from the server is the one the earlier tap sent.
        type(R.id.loginCode, TestServer.server().lastSmsCode(CUSTOMER, "login"));
        Shell.tap(form(), R.id.loginSubmit);
        assertLoggedIn(CUSTOMER);
        // The nickname comes from the userInfo the login answered with, seeded for user 1.
        assertEquals("张小满", Session.get().user().nickname);
    }

    @Test
    public void passwordLogin() {
        openLogin();
        // The tab swaps the SMS box for the password box within the same activity.
        Shell.tap(form(), R.id.loginTabPwd);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginPwdBox).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loginSmsBox).getVisibility());
        type(R.id.loginPhone, CUSTOMER);
        type(R.id.loginPassword, "pass1234");
        login.findViewById(R.id.loginAgree).performClick();
        Shell.tap(form(), R.id.loginSubmit);
        assertLoggedIn(CUSTOMER);
    }

    @Test
    public void passwordLoginSecondStepResendsAndLetsIn() {
        openLogin();
        Shell.tap(form(), R.id.loginTabPwd);
        type(R.id.loginPhone, ADMIN);
        type(R.id.loginPassword, "admin1234");
        login.findViewById(R.id.loginAgree).performClick();
        // For this seeded user the password step answers a ticket instead of a token, so nothing
        // is stored yet and the verify sheet shows.
        Shell.tap(form(), R.id.loginSubmit);
        assertFalse(TokenStore.get().isLoggedIn());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet's views are reached through the root of its code field, so Shell.text and
        // Shell.tap search the whole dialog.
        View root = sheet.findViewById(R.id.verifyCode).getRootView();
        assertEquals("管理员账号需二次验证，请输入验证码", Shell.text(root, R.id.verifyHint));
        assertEquals("138****0003", Shell.text(root, R.id.verifyPhoneMask));

        // Resending with scene admin2fa replaces the seeded second-step code with the sent one, so
        // the code is read back only after this tap.
        Shell.tap(root, R.id.verifyResend);
        String code = TestServer.server().lastSmsCode(ADMIN, "admin2fa");
        assertNotNull(code);
        assertEquals("60s 后重发", Shell.text(root, R.id.verifyResend));
        assertFalse(root.findViewById(R.id.verifyResend).isEnabled());

        ((EditText) sheet.findViewById(R.id.verifyCode)).setText("0000");
        Shell.tap(root, R.id.verifySubmit);
        // A wrong code keeps the sheet open with an error instead of closing it.
        assertEquals("验证码错误", Shell.text(root, R.id.verifyError));
        assertTrue(sheet.isShowing());

        ((EditText) sheet.findViewById(R.id.verifyCode)).setText(code);
        Shell.tap(root, R.id.verifySubmit);
        assertFalse(sheet.isShowing());
        assertLoggedIn(ADMIN);
    }

    @Test
    public void agreementPrivacyAndGuideLinksOpenTheirPages() {
        openLogin();
        TextView agree = login.findViewById(R.id.loginAgreeText);
        Spanned s = (Spanned) agree.getText();
        String full = s.toString();
        // getSpans over the first character of each bracketed title picks the span covering that
        // link, and onClick runs it as a tap would.
        s.getSpans(full.indexOf("《用户协议》"), full.indexOf("《用户协议》") + 1, ClickableSpan.class)[0].onClick(agree);
        assertWeb(login, "https://www.portal.example/agreement.html", "用户协议");
        s.getSpans(full.indexOf("《隐私政策》"), full.indexOf("《隐私政策》") + 1, ClickableSpan.class)[0].onClick(agree);
        assertWeb(login, "https://www.portal.example/privacy.html", "隐私政策");

        Shell.tap(form(), R.id.loginGuideCert);
        assertWeb(login, "https://ai.portal.example/settings", "认证中心");
        Shell.tap(form(), R.id.loginGuideClaim);
        assertWeb(login, "https://zonghe.portal.example/", "企业认领");
    }

    @Test
    public void unauthorizedCallClearsLoginAndShowsExpiredBanner() throws InterruptedException {
        TestServer.login(CUSTOMER);
        // Resetting the server after the login leaves the app holding a token the server now
        // refuses with 401.
        TestServer.server().reset();
        // App drops a 401 that comes within 1.5 s (wall clock) of the last one, maybe another test's.
        Thread.sleep(1600);
        // A one-element array lets the anonymous callback hand its result back; 0 means no
        // callback ran.
        int[] code = {0};
        Api.get("/user/info", UserInfo.class, new Api.Callback<UserInfo>() {
            @Override public void onSuccess(UserInfo data) { code[0] = 200; }
            @Override public void onError(String message, int c) { code[0] = c; }
        });
        // settle waits for the HTTP call and for the main-looper work of the callback and the 401
        // handler.
        TestServer.settle();
        assertEquals(401, code[0]);
        assertFalse(Session.get().loggedIn());

        // The handler starts login from the application, so the intent is read from the
        // application's shadow, not an activity's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("expired", false));
        // Built from that intent, login gets the expired extra that shows the banner.
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginExpired).getVisibility());
        assertEquals("登录已过期，请重新登录", Shell.text(form(), R.id.loginExpired));
    }

    @Test
    public void webBackWalksHistoryThenCloses() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", AGENT_URL).putExtra("title", "小元");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, i).setup().get();
        assertEquals("小元", Shell.text(web.getWindow().getDecorView(), R.id.tvTitle));
        WebView view = web.findViewById(R.id.webView);
        assertEquals(AGENT_URL, shadowOf(view).getLastLoadedUrl());
        // The page has followed one link.
        shadowOf(view).pushEntryToHistory(AGENT_URL);
        shadowOf(view).pushEntryToHistory("https://ai.portal.example/m/agent/chat");

        web.onBackPressed();
        assertEquals(AGENT_URL, view.getUrl());
        assertFalse(web.isFinishing());
        // With the history back at its first page, the toolbar's back button finishes the
        // activity.
        web.findViewById(R.id.btnBack).performClick();
        assertTrue(web.isFinishing());
    }
}
