/*
 * Converts density-independent pixels to whole pixels using AndroidUtil's display metrics,
 * rounding to nearest. For example, 10 dp at density 1.5 gives 15.
 */
package cz.dorvezo.util;

import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

public final class Units {

    private Units() {
        // no instances
    }

    public static int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AndroidUtil.getResources().getDisplayMetrics()));
    }

    public static int dp(int dp) {
        return dp((float) dp);
    }
}
