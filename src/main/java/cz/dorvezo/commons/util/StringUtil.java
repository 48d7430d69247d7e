/*
 * Builds repeats by filling a char array with NUL characters, then replacing each NUL with the
 * character or string.
 */
package cz.dorvezo.commons.util;

import android.text.TextUtils;

public final class StringUtil {

    private StringUtil() {
        // no instances
    }

    public static String repeat(char ch, int count) {
        return new String(new char[count]).replace('\0', ch);
    }

    public static String repeat(String str, int count) {
        // Null or empty input returns an empty string regardless of count.
        if (TextUtils.isEmpty(str)) return "";
        return new String(new char[count]).replace("\0", str);
    }

}
