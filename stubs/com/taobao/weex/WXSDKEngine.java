// Stand-in for Weex: the engine's module base class that modules holding resources extend.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
