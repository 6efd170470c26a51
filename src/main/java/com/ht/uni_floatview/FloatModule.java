/*
 * Converts dp sizes to whole pixels for the floating window.
 */
package com.ht.uni_floatview;

import android.content.Context;

/**
 * Size helpers of the floating-window plug-in.
 */
public class FloatModule {

    /** Converts dp to whole pixels at the display's density, rounded to the nearest pixel. */
    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 is 4.5, which gives
        // 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
