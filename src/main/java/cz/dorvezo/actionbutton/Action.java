/*
 * Turns a button's action text into a type and value pair, and marks anything that is not a DTMF
 * sequence as Invalid.
 */
package cz.dorvezo.actionbutton;

import android.text.TextUtils;

/**
 * What an in-call action button does, parsed from its definition "dtmf:&lt;digits&gt;" (or just the digits).
 */
public class Action {

    public enum Type {
        Invalid,
        Dtmf
    }

    private static final String DTMF_PREFIX = "dtmf:";

    public final Type type;
    public final String value;

    public Action(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Null or empty gives Invalid with null. Otherwise the text is trimmed, a "dtmf:" prefix in
     * any case is stripped, and the rest must use only the listed dialing characters. " DTMF: 12#"
     * gives Dtmf "12#", while "dtmf:" gives Invalid with "".
     */
    public static Action parse(String definition) {
        if (TextUtils.isEmpty(definition)) {
            return new Action(Type.Invalid, null);
        }
        String digits = definition.trim();
        if (digits.regionMatches(true, 0, DTMF_PREFIX, 0, DTMF_PREFIX.length())) {
            digits = digits.substring(DTMF_PREFIX.length()).trim();
        }
        return digits.matches("[0-9A-Da-d*#,;pPwW]+") ? new Action(Type.Dtmf, digits) : new Action(Type.Invalid, digits);
    }
}
