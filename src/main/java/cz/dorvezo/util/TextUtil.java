/*
 * Resolves string resource IDs through AndroidUtil's resources into a list, in the same order. No
 * IDs give an empty list.
 */
package cz.dorvezo.util;

import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil {

    private TextUtil() {
    }

    public static List<String> getStrings(@StringRes int... resIds) {
        List<String> strings = new ArrayList<>(resIds.length);
        for (int resId : resIds) {
            strings.add(AndroidUtil.getResources().getString(resId));
        }
        return strings;
    }
}
