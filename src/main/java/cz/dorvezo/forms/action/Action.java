package cz.dorvezo.forms.action;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.util.Types;

/**
 * Something a form does when the user asks for it (e.g. opening a link), described in JSON.
 */
public abstract class Action {

    protected Action(Json.Dict desc) {
    }

    @Nullable
    public static Action inflate(@Nullable Json desc) {
        if (desc == null || !"privacy-policy".equals(Types.getString(desc.asDict().get("type")))) {
            return null;
        }
        return new PrivacyPolicyAction(desc.asDict());
    }

    public static Log createLog(Class<?> klass) {
        return new Log("Forms." + klass.getSimpleName());
    }

    public abstract void execute();
}
