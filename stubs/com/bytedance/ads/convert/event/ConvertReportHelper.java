// Stand-in for ByteDance's conversion-report SDK (ad conversion, not served): a no-op agent. It sends nothing; each
// report it is handed is written to logcat (tag "ConvertReportHelper") and dropped.
package com.bytedance.ads.convert.event;

import android.util.Log;

public final class ConvertReportHelper {
    private static final String TAG = "ConvertReportHelper";

    private ConvertReportHelper() {
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(TAG, "register method=" + method + " success=" + isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.i(TAG, "purchase contentType=" + contentType + " contentName=" + contentName + " contentId=" + contentId
                + " contentNumber=" + contentNumber + " paymentChannel=" + paymentChannel + " currency=" + currency
                + " success=" + isSuccess + " amount=" + currencyAmount);
    }
}
