/*
 * Shows a web page whose URL comes from the launching Intent, optionally without the native back
 * bar. start() packs the URL, title and toolbar flag into extras. initView reads the flag to hide
 * the bar and stretch the WebView to the top, then initWebview configures the WebView and loads
 * the URL. The WebViewClient turns navigations to the back schemes into finish(). After each page
 * load, when the toolbar is hidden, it injects script that redirects the page's own back and close
 * actions to the back scheme. Lifecycle and input overrides bracket the base calls with
 * instrumentation hooks.
 */
package com.bradarex.tingnaoai.login.privacy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClientX5;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.common_sdk.activity.BaseBindActivity;
import com.bradarex.tingnaoai.databinding.ActivityPrivacyWebBinding;

@NBSInstrumented
public class PrivacyWebActivity extends BaseBindActivity<ActivityPrivacyWebBinding> {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_HIDE_NATIVE_TOOLBAR = "hide_native_toolbar";
    /**
     * Both are matched against the whole URL, ignoring case, in handleCustomBackScheme.
     * SCHEME_PRIVACY_BACK is also the URL the injected script navigates to.
     */
    private static final String SCHEME_CUCC_BACK = "zzx://back";
    private static final String SCHEME_PRIVACY_BACK = "tnprivacy://back";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy_web;
    }

    /**
     * Keeps the native toolbar visible.
     */
    public static void start(Context context, String url, String title) {
        start(context, url, title, false);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity Context, such as an
     * application context. Any launch failure is printed and swallowed, so callers get no signal
     * that nothing opened.
     */
    public static void start(Context context, String url, String title, boolean hideNativeToolbar) {
        try {
            Intent intent = new Intent(context, PrivacyWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_HIDE_NATIVE_TOOLBAR, hideNativeToolbar);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        super.initView(savedInstanceState, view);
        // The toolbar decision is applied before the WebView is configured, so the layout is
        // settled before the first load.
        initNoTitleImmersionBar();
        applyToolbarVisibility();
        mBinding.rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        initWebview();
    }

    private void applyToolbarVisibility(){
        if (!getIntent().getBooleanExtra(EXTRA_HIDE_NATIVE_TOOLBAR, false)) {
            return;
        }
        mBinding.rlBack.setVisibility(android.view.View.GONE);
        // Pins the WebView's top to the parent instead of below the hidden bar; topToBottom is
        // cleared so only the parent constraint remains. The cast requires the WebView to sit
        // directly in a ConstraintLayout, or it throws.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBinding.privacyWeb.getLayoutParams();
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        mBinding.privacyWeb.setLayoutParams(layoutParams);
    }

    private void initWebview() {
        // Any failure while configuring or loading is printed and the activity finishes.
        try {
            WebSettings webSettings = mBinding.privacyWeb.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The client is installed before loadUrl, so the very first navigation already passes
            // through the back-scheme check.
            mBinding.privacyWeb.setWebViewClient(new NBSWebViewClientX5() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (handleCustomBackScheme(url)) {
                        return true;
                    }
                    // URLs that are not back requests fall through to the superclass's default
                    // handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every finished page, because each new document starts without the
                    // injected wrappers.
                    injectOperatorBackBridgeIfNeeded(view);
                }
            });
            webSettings.setAllowFileAccess(false);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            String url = getIntent().getStringExtra(EXTRA_URL);
            mBinding.privacyWeb.removeJavascriptInterface("searchBoxJavaBridge_");
            mBinding.privacyWeb.removeJavascriptInterface("accessibility");
            mBinding.privacyWeb.removeJavascriptInterface("accessibilityTraversal");
            WebView webView = mBinding.privacyWeb;
            if (webView instanceof android.view.View) {
                // A missing url extra reaches the load call as null.
                NBSWebLoadInstrument.loadUrl((android.view.View) webView, url);
            } else {
                webView.loadUrl(url);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
    }

    // Closes the page when the web content navigates to one of the "back" schemes.
    private boolean handleCustomBackScheme(String url) {
        // Returns true only when the URL was consumed by closing the page; null or empty URLs
        // never are.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (SCHEME_PRIVACY_BACK.equalsIgnoreCase(url) || SCHEME_CUCC_BACK.equalsIgnoreCase(url)) {
            finish();
            return true;
        }
        // Uri.parse gives a null scheme for relative strings, and TextUtils.isEmpty treats null as
        // empty, so such links load normally.
        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(scheme) || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        if ("zzx".equalsIgnoreCase(scheme)) {
            finish();
            return true;
        }
        return false;
    }

    // Without the native toolbar, routes the page's own back/close actions to the back scheme.
    private void injectOperatorBackBridgeIfNeeded(WebView webView) {
        // Uses the same extra as applyToolbarVisibility, so the bridge is added only when the
        // native back button is gone.
        if (!getIntent().getBooleanExtra(EXTRA_HIDE_NATIVE_TOOLBAR, false)) {
            return;
        }
        String js = "(function() {"
                + "if (window.__tnOperatorBackInjected) return;"
                + "window.__tnOperatorBackInjected = true;"
                + "var closePage = function(){ window.location.href = 'tnprivacy://back'; };"
                + "try {"
                + "  var rawGo = history.go ? history.go.bind(history) : null;"
                + "  var rawBack = history.back ? history.back.bind(history) : null;"
                + "  history.go = function(n) {"
                + "    if (typeof n === 'number' && n < 0 && history.length <= 1) { closePage(); return; }"
                + "    return rawGo ? rawGo(n) : undefined;"
                + "  };"
                + "  history.back = function() {"
                + "    if (history.length <= 1) { closePage(); return; }"
                + "    return rawBack ? rawBack() : undefined;"
                + "  };"
                + "} catch (e) {}"
                + "try {"
                + "  var oldBridge = window.getJsBrigeSdkFunc;"
                + "  window.getJsBrigeSdkFunc = function(method, payload) {"
                + "    if (method === 'methodWithJsonPara' || method === 'myPageColse') { closePage(); return; }"
                + "    if (typeof oldBridge === 'function') { return oldBridge(method, payload); }"
                + "  };"
                + "} catch (e) {}"
                + "})();";
        // The null callback discards the script's result.
        webView.evaluateJavascript(js, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch events are reported to instrumentation before normal dispatch; the return value
        // comes from the base class.
        NBSGestureInstrument.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override brackets the base call between begin and end hooks, so super
        // must stay between them.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSAppInstrumentation.activityStartBeginIns(this);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // onStop reports once before the base call and has no end hook.
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }

}
