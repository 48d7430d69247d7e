package cz.dorvezo.util;

import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

public final class Units {

    private Units() {
        // no instances
    }

    /**
     * Converts density-independent pixels to pixels of the current display.
     *
     * @param dp value in dp
     * @return value in px, rounded
     */
    public static int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AndroidUtil.getResources().getDisplayMetrics()));
    }

    /**
     * @see #dp(float)
     */
    public static int dp(int dp) {
        return dp((float) dp);
    }
}
