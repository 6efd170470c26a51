// Stand-in for Weex: the base of the Weex native modules. In the uni-app runtime a Weex module is a UniModule, so
// AbsSDKInstance registers and calls it like the others (mWXSDKInstance is the instance it runs in).
package com.taobao.weex.common;

import io.dcloud.feature.uniapp.common.UniModule;

public abstract class WXModule extends UniModule {
}
