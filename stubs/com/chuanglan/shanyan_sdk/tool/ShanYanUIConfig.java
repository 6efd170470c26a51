// Stand-in for the Shanyan one-key login SDK (not served): how the auth page looks (its texts, the privacy box's
// first state, the app's own views added to it).
package com.chuanglan.shanyan_sdk.tool;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Only five settings are kept here, while the Shanyan SDK's config covers far more of the auth
 * page's look.
 */
public class ShanYanUIConfig {
    public final String navText;
    public final String logBtnText;
    public final String privacyText;
    public final boolean privacyState;
    public final List<View> customViews;

    ShanYanUIConfig(Builder b) {
        navText = b.navText;
        logBtnText = b.logBtnText;
        privacyText = b.privacyText;
        privacyState = b.privacyState;
        customViews = b.customViews;
    }

    public static class Builder {
        private String navText = "";
        private String logBtnText = "本机号码一键登录";
        private String privacyText = "";
        private boolean privacyState;
        private final List<View> customViews = new ArrayList<>();

        public Builder setNavText(String text) {
            navText = text;
            return this;
        }

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setPrivacyText(String text) {
            privacyText = text;
            return this;
        }

        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }

        public Builder addCustomView(View view) {
            customViews.add(view);
            return this;
        }

        public ShanYanUIConfig build() {
            return new ShanYanUIConfig(this);
        }
    }
}
