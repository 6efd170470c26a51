// Stand-in for the Tingyun APM agent: the web-view load hook; it only loads the URL.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public final class NBSWebLoadInstrument {
    private NBSWebLoadInstrument() {
    }

    public static void loadUrl(View webView, String url) {
        if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).loadUrl(url);
        } else if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadUrl(url);
        }
    }
}
