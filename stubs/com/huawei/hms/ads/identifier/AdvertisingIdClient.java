// Stand-in for Huawei's advertising id service (not served): this device has no ad-id service, so it answers as
// one does with ad tracking limited: the all-zero id.
package com.huawei.hms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info("00000000-0000-0000-0000-000000000000");
    }
}
