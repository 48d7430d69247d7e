// Stand-in for the libsoftphone engine's Java API: the dial action to take for each kind of account.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Dial actions by account type id, with the action for the other types. The sets of the gestures (tap, double
 * tap, long press on a number) come from the engine preferences "singleTapDialAction", "doubleTapDialAction" and
 * "longPressDialAction" (a dial action id), a voice call when not set.
 */
public final class DialActionSet {
    private final DialAction mDefault;
    private final Map<String, DialAction> mByAccountType;

    public DialActionSet(@NonNull DialAction defaultAction, @NonNull Map<String, DialAction> byAccountType) {
        mDefault = defaultAction;
        mByAccountType = new HashMap<>(byAccountType);
    }

    @NonNull
    public static DialActionSet dialActionSetForDialAction(@NonNull DialAction action) {
        return new DialActionSet(action, Collections.emptyMap());
    }

    @NonNull
    public static DialActionSet dialActionSetForSingleTap() {
        return fromPreference("singleTapDialAction");
    }

    @NonNull
    public static DialActionSet dialActionSetForDoubleTap() {
        return fromPreference("doubleTapDialAction");
    }

    @NonNull
    public static DialActionSet dialActionSetForLongPress() {
        return fromPreference("longPressDialAction");
    }

    private static DialActionSet fromPreference(String name) {
        final DialAction action = Instance.preferences == null ? null
                : DialAction.from(Instance.preferences.new Key<String>(name, "").get());
        return dialActionSetForDialAction(action == null ? DialAction.VOICE_CALL : action);
    }

    @NonNull
    public DialAction dialActionForAccountType(@Nullable String accountTypeId) {
        final DialAction action = accountTypeId == null ? null : mByAccountType.get(accountTypeId);
        return action != null ? action : mDefault;
    }

    @NonNull
    public Json asJson() {
        final Json.Dict dict = new Json.Dict();
        dict.put("default", mDefault.toString());
        for (Map.Entry<String, DialAction> entry : mByAccountType.entrySet()) {
            dict.put(entry.getKey(), entry.getValue().toString());
        }
        return new Json(dict);
    }
}
