// Stand-in for the Tingyun APM agent (not served by any registry): a no-op builder, nothing is collected or sent.
package com.networkbench.agent.impl;

import android.content.Context;

public class NBSAppAgent {
    private NBSAppAgent() {
    }

    public static NBSAppAgent setLicenseKey(String key) {
        return new NBSAppAgent();
    }

    public static void setUserIdentifier(String userId) {
    }

    public NBSAppAgent setRedirectHost(String host) {
        return this;
    }

    public NBSAppAgent setStartOption(int option) {
        return this;
    }

    public NBSAppAgent withOnlyMainProcEnabled(boolean enabled) {
        return this;
    }

    public NBSAppAgent isOperatorCollect(boolean collect) {
        return this;
    }

    public void start(Context context) {
    }
}
