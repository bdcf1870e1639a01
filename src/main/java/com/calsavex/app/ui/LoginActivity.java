/*
 * Runs the login screen: it checks the typed phone number and the agreement tick box, then posts
 * either an SMS-code login or a password login through Api.publicPost. Every response goes to
 * handleLoginResult. A needCode reply opens a bottom sheet that submits a second code with the
 * returned ticket and feeds that response back into the same handler. A token reply is saved in
 * TokenStore, then loadProfile fills Session and enterMain replaces the task with a WebActivity.
 * The fields smsMode, loggingIn and countdown are shared by the tabs, the send-code button and the
 * submit button, and updateSubmitState must be re-run whenever any of them changes.
 */
package com.calsavex.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.calsavex.app.R;
import com.calsavex.app.core.Api;
import com.calsavex.app.core.Session;
import com.calsavex.app.core.TokenStore;
import com.calsavex.app.util.Ui;

/**
 * Native login screen.
 *
 * <ul>
 *   <li>SMS code login (default) or password login.</li>
 *   <li>The user-agreement checkbox must be ticked before a login is sent.</li>
 *   <li>Password login that comes back with {@code needCode=true} opens a verification
 *       bottom sheet that stays on-screen across retries.</li>
 * </ul>
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Opened in WebActivity by the two clickable spans built in setupAgreement; CERT_URL is only
     * used by the optional guide link wired in setupInputs.
     */
    private static final String AGREEMENT_URL =
            "https://www.portal.example/agreement.html";
    private static final String PRIVACY_URL =
            "https://www.portal.example/privacy.html";
    private static final String CERT_URL = "https://ai.portal.example/settings";

    /** SMS / password tab — true when the SMS code panel is showing. */
    private boolean smsMode = true;
    /** Show/hide toggle for the password field. */
    private boolean passwordVisible = false;
    /** Submitting flag — locks out the button and shows "登录中…". */
    private boolean loggingIn = false;

    /** Frontend-only countdown for the SMS button (60s). */
    private int countdown = 0;
    /**
     * All countdown runnables, for both the main form and the verify sheet, are posted on this
     * main-thread handler, so their view updates run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting one-second tick started by startCountdown. From 60 it shows 59, 58 and so on.
     * The tick that takes countdown from 1 to 0 restores the label, the enabled state and the
     * brand colour instead of reposting. The early return stops a stray tick from driving the
     * counter below zero.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0) return;
            countdown -= 1;
            if (countdown <= 0) {
                countdown = 0;
                sendCodeView.setText("获取验证码");
                sendCodeView.setEnabled(true);
                sendCodeView.setAlpha(1f);
                sendCodeView.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.primary));
            } else {
                sendCodeView.setText(countdown + "s 后重发");
                ui.postDelayed(this, 1000);
            }
        }
    };

    // ---- Views (resolved in onCreate) ----
    private View tabSms, tabPwd;
    private TextView tabSmsText, tabPwdText;
    private View tabSmsLine, tabPwdLine;
    private View smsBox, pwdBox;
    private EditText phoneInput, codeInput, passwordInput;
    private TextView sendCodeView, togglePwdView;
    private TextView errorView, expiredView;
    private CheckBox agreeBox;
    private TextView agreeText;
    private MaterialButton submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews must run before the setup calls because they dereference the view fields;
        // setMode(true) runs last so the tab paint and the button state match the default SMS
        // mode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Both status and navigation bars use the dark brand colour.
        getWindow().setStatusBarColor(Color.parseColor("#0B1424"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1424"));
        // Clearing all system UI flags drops any light-status-bar flag, so the bar icons draw
        // light on the dark colour set above.
        getWindow().getDecorView().setSystemUiVisibility(0);
        bindViews();
        setupTabs();
        setupAgreement();
        setupInputs();
        // The "expired" extra is read once at creation to show the expired-session banner; it is
        // never hidden again on this screen.
        if (getIntent().getBooleanExtra("expired", false)) {
            expiredView.setVisibility(View.VISIBLE);
        }
        setMode(true);
    }

    private void bindViews() {
        tabSms = findViewById(R.id.loginTabSms);
        tabPwd = findViewById(R.id.loginTabPwd);
        tabSmsText = findViewById(R.id.loginTabSmsText);
        tabPwdText = findViewById(R.id.loginTabPwdText);
        tabSmsLine = findViewById(R.id.loginTabSmsLine);
        tabPwdLine = findViewById(R.id.loginTabPwdLine);
        smsBox = findViewById(R.id.loginSmsBox);
        pwdBox = findViewById(R.id.loginPwdBox);
        phoneInput = findViewById(R.id.loginPhone);
        codeInput = findViewById(R.id.loginCode);
        passwordInput = findViewById(R.id.loginPassword);
        sendCodeView = findViewById(R.id.loginSendCode);
        togglePwdView = findViewById(R.id.loginTogglePwd);
        errorView = findViewById(R.id.loginError);
        expiredView = findViewById(R.id.loginExpired);
        agreeBox = findViewById(R.id.loginAgree);
        agreeText = findViewById(R.id.loginAgreeText);
        submitButton = findViewById(R.id.loginSubmit);
    }

    private void setupTabs() {
        tabSms.setOnClickListener(v -> setMode(true));
        tabPwd.setOnClickListener(v -> setMode(false));
    }

    private void setupInputs() {
        // One watcher is shared by all three fields. Phone edits also re-run updateSubmitState,
        // but readiness depends only on the code or password; the phone is checked later in
        // submit.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { updateSubmitState(); }
        };
        phoneInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        sendCodeView.setOnClickListener(v -> requestCode());
        togglePwdView.setOnClickListener(v -> togglePassword());
        submitButton.setOnClickListener(v -> submit());

        // Optional guide links; not every layout variant has them.
        View guideCert = findViewById(R.id.loginGuideCert);
        // findViewById returns null when the inflated layout lacks the id, so each optional link
        // is wired only if present.
        if (guideCert != null) guideCert.setOnClickListener(v ->
                WebActivity.open(LoginActivity.this, CERT_URL, "认证中心"));
        View guideClaim = findViewById(R.id.loginGuideClaim);
        if (guideClaim != null) guideClaim.setOnClickListener(v ->
                WebActivity.open(LoginActivity.this, "https://zonghe.portal.example/", "企业认领"));
    }

    /** "我已阅读并同意《用户协议》与《隐私政策》" with the two brand-colored links. */
    private void setupAgreement() {
        String full = "我已阅读并同意《用户协议》与《隐私政策》";
        SpannableString span = new SpannableString(full);
        // Each span covers the title including its book-title brackets. In this string the
        // user-agreement title starts at index 7 and is 6 characters long, so its span is 7 to 13.
        // The privacy title follows at 14 to 20. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge out of the link.
        int userIdx = full.indexOf("《用户协议》");
        int privacyIdx = full.indexOf("《隐私政策》");
        span.setSpan(agreementSpan(AGREEMENT_URL, "用户协议"),
                userIdx, userIdx + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(agreementSpan(PRIVACY_URL, "隐私政策"),
                privacyIdx, privacyIdx + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeText.setText(span);
        // Without LinkMovementMethod the ClickableSpans never receive taps; the transparent
        // highlight suppresses the tap highlight behind the link.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Each span opens its URL with the given title, and updateDrawState repaints the link in the
     * primary colour without the default underline.
     */
    private ClickableSpan agreementSpan(String url, String title) {
        return new ClickableSpan() {
            @Override
            public void onClick(View v) {
                WebActivity.open(LoginActivity.this, url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.primary));
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Switches the visible panel and repaints both tabs. It ends with clearError and
     * updateSubmitState because the readiness rule differs between the two modes.
     */
    private void setMode(boolean sms) {
        smsMode = sms;
        smsBox.setVisibility(sms ? View.VISIBLE : View.GONE);
        pwdBox.setVisibility(sms ? View.GONE : View.VISIBLE);

        // Tab paint — active tab is brand-colored + bold with its underline shown; inactive
        // tab falls back to text-secondary with an invisible underline so the layout
        // doesn't jump when the user toggles.
        tabSmsText.setTextColor(ContextCompat.getColor(this,
                sms ? R.color.primary : R.color.text_secondary));
        tabSmsText.setTypeface(null, sms ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        tabPwdText.setTextColor(ContextCompat.getColor(this,
                sms ? R.color.text_secondary : R.color.primary));
        tabPwdText.setTypeface(null, !sms ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        tabSmsLine.setVisibility(sms ? View.VISIBLE : View.INVISIBLE);
        tabPwdLine.setVisibility(sms ? View.INVISIBLE : View.VISIBLE);

        clearError();
        updateSubmitState();
    }

    /**
     * In SMS mode the button is ready for 4 to 6 characters inclusive, so 3 is disabled, 4 is
     * enabled and 7 is disabled. In password mode any non-empty text is enough. The button is
     * always disabled while loggingIn is true. The alpha mirrors the enabled state.
     */
    private void updateSubmitState() {
        boolean codeReady = smsMode
                ? codeInput.getText().length() >= 4 && codeInput.getText().length() <= 6
                : passwordInput.getText().length() > 0;
        boolean enabled = codeReady && !loggingIn;
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Changing the input type resets the cursor, so the old selection is saved first and restored
     * afterwards, clamped to the current length. Setting Typeface.DEFAULT again keeps the font the
     * same in both visibility states.
     */
    private void togglePassword() {
        passwordVisible = !passwordVisible;
        int sel = passwordInput.getSelectionStart();
        int type = InputType.TYPE_CLASS_TEXT
                | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setInputType(type);
        passwordInput.setTypeface(android.graphics.Typeface.DEFAULT);
        if (sel >= 0) {
            passwordInput.setSelection(Math.min(sel, passwordInput.getText().length()));
        }
        togglePwdView.setText(passwordVisible ? "隐藏" : "显示");
    }

    private String phone() {
        return phoneInput.getText().toString().trim();
    }

    /**
     * Accepts exactly 11 characters, all digits, with '1' first. For example "13800000000" passes,
     * "23800000000" fails on the first digit, and a 10-digit number fails the length check.
     */
    private boolean validPhone(String p) {
        if (p.length() != 11) return false;
        for (int i = 0; i < p.length(); i++) if (!Character.isDigit(p.charAt(i))) return false;
        return p.charAt(0) == '1';
    }

    // ---- Actions ----

    private void requestCode() {
        // Taps during the 60-second countdown are ignored. The button is also disabled while the
        // request is in flight; onError re-enables it, and onSuccess keeps it disabled by starting
        // the countdown.
        if (countdown > 0) return;
        String p = phone();
        if (!validPhone(p)) {
            showError("请输入正确的 11 位手机号");
            return;
        }
        clearError();
        sendCodeView.setEnabled(false);
        sendCodeView.setAlpha(0.45f);
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("phone", p);
        body.put("scene", "login");
        Api.publicPost("/auth/sms/send", body, Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object result) {
                Ui.toast(LoginActivity.this, "验证码已发送");
                startCountdown();
            }
            @Override public void onError(String message, int statusCode) {
                sendCodeView.setEnabled(true);
                sendCodeView.setAlpha(1f);
                showError(message);
            }
        });
    }

    /**
     * Any pending tick is removed before posting, so a repeated start restarts from 60 with one
     * tick chain rather than two chains each decrementing.
     */
    private void startCountdown() {
        countdown = 60;
        sendCodeView.setEnabled(false);
        sendCodeView.setAlpha(0.45f);
        sendCodeView.setTextColor(ContextCompat.getColor(this, R.color.text_tertiary));
        sendCodeView.setText(countdown + "s 后重发");
        ui.removeCallbacks(countdownTick);
        ui.postDelayed(countdownTick, 1000);
    }

    /**
     * The checks run in a fixed order (busy flag, phone, agreement, then code or password), and
     * only the first failure is shown. The SMS code is trimmed, while the password is sent exactly
     * as typed.
     */
    private void submit() {
        if (loggingIn) return;
        final String p = phone();
        if (!validPhone(p)) {
            showError("请输入正确的 11 位手机号");
            return;
        }
        if (!agreeBox.isChecked()) {
            showError("请先阅读并同意用户协议");
            return;
        }
        String code = codeInput.getText().toString().trim();
        String pwd = passwordInput.getText().toString();
        if (smsMode && (code.length() < 4 || code.length() > 6)) {
            showError("请输入 4-6 位验证码");
            return;
        }
        if (!smsMode && pwd.isEmpty()) {
            showError("请输入密码");
            return;
        }
        clearError();
        Ui.hideKeyboard(submitButton);
        // The lock stays on after a successful response and through loadProfile; only error paths,
        // needCode or a 401 on the profile call release it.
        setLoading(true);

        final String path;
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        // The endpoint and body keys depend on the mode; the password login sends the same
        // validated phone under the key "account".
        if (smsMode) {
            path = "/auth/login";
            body.put("phone", p);
            body.put("code", code);
        } else {
            path = "/auth/login-password";
            body.put("account", p);
            body.put("password", pwd);
        }
        Api.publicPost(path, body, com.google.gson.JsonObject.class, new Api.Callback<com.google.gson.JsonObject>() {
            @Override public void onSuccess(com.google.gson.JsonObject data) {
                // The phone captured at submit time is passed on, so it is what TokenStore saves,
                // even if the field is edited while the request runs.
                handleLoginResult(data, p);
            }
            @Override public void onError(String message, int statusCode) {
                setLoading(false);
                showError(message);
            }
        });
    }

    /** Handles a login response: opens the verification sheet, or stores the token and loads the profile. */
    private void handleLoginResult(com.google.gson.JsonObject data, String phone) {
        // This is the single sink for both login endpoints and for the verify-sheet endpoint. The
        // outcomes are: null data is an error; needCode opens the sheet; a missing or empty token
        // is an error; otherwise the token is stored and the profile is loaded.
        if (data == null) { setLoading(false); showError("登录失败，请重试"); return; }
        if (isTrue(data.get("needCode"))) {
            setLoading(false);
            showVerify(optString(data, "ticket"), optString(data, "phoneMask"), optString(data, "hint"));
            return;
        }
        String token = optString(data, "token");
        if (token.isEmpty()) {
            setLoading(false);
            showError("登录失败，请重试");
            return;
        }
        // userInfo is sometimes a JSON object and sometimes already a string — handle both.
        String userInfo = "{}";
        // A JSON object is serialised back to text, while any other non-null element is taken as
        // its string value. If the element is absent or null, the "{}" default remains, which
        // parseUser later treats as no user.
        com.google.gson.JsonElement uiEl = data.get("userInfo");
        if (uiEl != null && !uiEl.isJsonNull()) {
            if (uiEl.isJsonObject()) userInfo = uiEl.getAsJsonObject().toString();
            else userInfo = uiEl.getAsString();
        }

        TokenStore store = TokenStore.get();
        // TokenStore.get() can return null here; in that case nothing is saved, but the profile
        // load and entry into the app still proceed.
        if (store != null) store.saveLogin(token, userInfo, phone);
        loadProfile(userInfo, phone);
    }

    /** Verification bottom sheet, non-null while it is open. */
    private BottomSheetDialog verifyDialog;

    private void showVerify(String ticket, String phoneMask, String hint) {
        // Without a ticket, the second-step request cannot be built, so the user gets an error on
        // the main form and no sheet opens.
        if (ticket == null || ticket.isEmpty()) {
            showError("登录环境校验失败，请改用验证码登录");
            return;
        }
        // When the server sends no masked number, the raw phone typed on the form is shown
        // instead.
        if (phoneMask == null || phoneMask.isEmpty()) phoneMask = phone();

        View sheet = LayoutInflater.from(this).inflate(R.layout.sheet_login_verify, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheet);
        verifyDialog = dialog;

        TextView hintView = sheet.findViewById(R.id.verifyHint);
        if (hint != null && !hint.isEmpty()) hintView.setText(hint);
        TextView phoneMaskView = sheet.findViewById(R.id.verifyPhoneMask);
        phoneMaskView.setText(phoneMask);

        // These locals shadow the activity fields of the same names; inside this method they refer
        // to the sheet's own views, not the main form's.
        EditText codeInput = sheet.findViewById(R.id.verifyCode);
        TextView errorView = sheet.findViewById(R.id.verifyError);
        TextView resendView = sheet.findViewById(R.id.verifyResend);
        MaterialButton submitButton = sheet.findViewById(R.id.verifySubmit);

        // Resending uses the "admin2fa" scene and the current phone field text, not the ticket.
        resendView.setOnClickListener(v -> sendVerifyCode(resendView));

        // The sheet validates the same 4 to 6 character range as the main form, then disables its
        // button for the duration of the request.
        submitButton.setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            if (code.length() < 4 || code.length() > 6) {
                errorView.setText("请输入 4-6 位验证码");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
                submitButton.setEnabled(false);
            submitButton.setText("验证中…");
            errorView.setVisibility(View.GONE);

            java.util.Map<String, Object> body = new java.util.HashMap<>();
            body.put("ticket", ticket);
            body.put("code", code);
            Api.publicPost("/auth/login-password-code", body, com.google.gson.JsonObject.class,
                    new Api.Callback<com.google.gson.JsonObject>() {
                @Override public void onSuccess(com.google.gson.JsonObject response) {
                    submitButton.setEnabled(true);
            submitButton.setText("确认验证");
                    // The sheet is dismissed before the response is handled, so a further needCode
                    // reply can open a fresh sheet. The phone passed on is read from the field
                    // now, not captured at the first submit.
                    if (dialog.isShowing()) dialog.dismiss();
                    // /auth/login-password-code returns the standard login shape.
                    handleLoginResult(response, phone());
                }
                @Override public void onError(String message, int statusCode) {
                submitButton.setEnabled(true);
            submitButton.setText("确认验证");
                    errorView.setText(message == null || message.trim().isEmpty() ? "验证失败，请稍后重试" : message);
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        });

        sheet.findViewById(R.id.verifyCancel).setOnClickListener(v -> dialog.dismiss());

        // Clearing the field here also ends any resend countdown, whose next tick checks
        // verifyDialog. A sheet that a newer one has replaced leaves the field alone.
        dialog.setOnDismissListener(d -> {
            if (verifyDialog == dialog) verifyDialog = null;
        });
        dialog.show();
        codeInput.requestFocus();
    }

    /**
     * Shows a sending state until the reply arrives; success starts a 60-second countdown on this
     * button, and failure restores the resend label and toasts a message or a generic fallback.
     */
    private void sendVerifyCode(TextView resendBtn) {
        resendBtn.setEnabled(false);
        resendBtn.setAlpha(0.45f);
        resendBtn.setText("发送中…");
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("phone", phone());
        body.put("scene", "admin2fa");
        Api.publicPost("/auth/sms/send", body, Object.class, new Api.Callback<Object>() {
            @Override public void onSuccess(Object result) {
                Ui.toast(LoginActivity.this, "验证码已发送");
                countdownResend(resendBtn, 60);
            }
            @Override public void onError(String message, int statusCode) {
                resendBtn.setEnabled(true);
                resendBtn.setAlpha(1f);
                resendBtn.setText("重新发送");
                Ui.toast(LoginActivity.this, message == null || message.trim().isEmpty() ? "发送失败，请稍后重试" : message);
            }
        });
    }

    /**
     * Each call shows the remaining seconds and posts a new runnable for seconds minus 1. From 60,
     * sixty ticks lead to the call with 0, which restores the button. The chain stops early once
     * the sheet is gone, and these anonymous runnables are not removed in onDestroy.
     */
    private void countdownResend(TextView btn, int seconds) {
        if (seconds <= 0) {
            btn.setEnabled(true);
            btn.setAlpha(1f);
            btn.setText("重新发送");
            return;
        }
        btn.setText(seconds + "s 后重发");
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                if (verifyDialog != null && verifyDialog.isShowing()) {
                    countdownResend(btn, seconds - 1);
                }
            }
        }, 1000);
    }

    /**
     * Api.portal is set from the login-response user before /user/info is requested. On success,
     * the server's user is preferred, then the parsed login user, then a user carrying only the
     * phone. A 401 keeps the user on this screen and unlocks the form; any other error still
     * enters the app with the parsed or fallback user.
     */
    private void loadProfile(String userInfoJson, String phone) {
        com.calsavex.app.model.UserInfo parsed = parseUser(userInfoJson);
        if (parsed != null) com.calsavex.app.core.Api.portal = com.calsavex.app.core.RoleConfig.portalOf(parsed);
        Api.get("/user/info", com.calsavex.app.model.UserInfo.class,
                new Api.Callback<com.calsavex.app.model.UserInfo>() {
                    @Override public void onSuccess(com.calsavex.app.model.UserInfo me) {
                        if (me != null) Session.get().setUser(me);
                        else if (parsed != null) Session.get().setUser(parsed);
                        else Session.get().setUser(fallbackUser(phone));
                        enterMain();
                    }
                    @Override public void onError(String message, int statusCode) {
                        if (statusCode == 401) {
                            setLoading(false);
                            showError(message);
                            return;
                        }
                        Session.get().setUser(parsed == null ? fallbackUser(phone) : parsed);
                        enterMain();
                    }
                });
    }

    private com.calsavex.app.model.UserInfo parseUser(String json) {
        // Returns null for null, empty or "{}" input, and for JSON that Gson fails to parse, so
        // callers fall back to other sources.
        if (json == null || json.isEmpty() || "{}".equals(json)) return null;
        try {
            return new com.google.gson.Gson().fromJson(json, com.calsavex.app.model.UserInfo.class);
        } catch (Exception e) { return null; }
    }

    private com.calsavex.app.model.UserInfo fallbackUser(String phone) {
        com.calsavex.app.model.UserInfo u = new com.calsavex.app.model.UserInfo();
        u.phone = phone;
        return u;
    }

    private void enterMain() {
        // The guard skips navigation if the activity is already going away before the async
        // profile call returns.
        if (isFinishing() || isDestroyed()) return;
        // After login the app opens the 小元 agent page in a fresh task.
        android.content.Intent i = new android.content.Intent(this, WebActivity.class)
                .putExtra("url", "https://ai.portal.example/m/agent")
                .putExtra("title", "小元");
        // NEW_TASK together with CLEAR_TASK wipes the back stack, so Back from the agent page
        // cannot return to login.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Both login callbacks go through here so the label, the flag and the button state always
     * change together.
     */
    private void setLoading(boolean loading) {
        loggingIn = loading;
        submitButton.setText(loading ? "登录中…" : "登录");
        updateSubmitState();
    }

    /**
     * Missing, null or non-boolean values that make getAsBoolean throw all count as false.
     */
    private boolean isTrue(com.google.gson.JsonElement el) {
        if (el == null || el.isJsonNull()) return false;
        try { return el.getAsBoolean(); } catch (Exception e) { return false; }
    }

    /**
     * Never returns null: a null object, a missing key, a JSON null or a non-string element all
     * become the empty string, which callers test with isEmpty.
     */
    private String optString(com.google.gson.JsonObject o, String key) {
        if (o == null) return "";
        com.google.gson.JsonElement el = o.get(key);
        if (el == null || el.isJsonNull()) return "";
        try { return el.getAsString(); } catch (Exception e) { return ""; }
    }

    private void showError(String message) {
        // A null or blank server message is replaced by a generic retry text, so the error line is
        // never shown empty.
        errorView.setText(message == null || message.trim().isEmpty() ? "请稍后重试" : message);
        errorView.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        errorView.setText("");
        errorView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Stops the main-form countdown and closes an open sheet so that neither touches views
        // after destruction.
        ui.removeCallbacks(countdownTick);
        if (verifyDialog != null) {
            verifyDialog.dismiss();
            verifyDialog = null;
        }
        super.onDestroy();
    }
}
