// Stand-in for the Tingyun APM agent: the X5 WebViewClient it measures pages through; it only passes on.
package com.networkbench.agent.impl.instrumentation;

import com.tencent.smtt.sdk.WebViewClient;

public class NBSWebViewClientX5 extends WebViewClient {
}
