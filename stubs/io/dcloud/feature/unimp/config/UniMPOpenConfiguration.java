// Stand-in for the uni-app SDK: how a mini-program is opened (its splash view, the data its JS side starts with).
package io.dcloud.feature.unimp.config;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
    public Class<? extends IDCUniMPAppSplashView> splashClass;
    public JSONObject extraData = new JSONObject();
}
