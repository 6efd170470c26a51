package com.ba.keepalivesuit;

/**
 * The R class an Android build makes for the keep-alive package: NotifyManager's one resource, linked from
 * res/mipmap and pinned to this id in res/values/public.xml (the given R files hold none for this package).
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ba_keepalive_icon = 0x7f0e0058;

        private mipmap() {}
    }
}
