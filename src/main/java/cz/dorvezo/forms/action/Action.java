package cz.dorvezo.forms.action;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

/**
 * Something a form does when the user asks for it (e.g. opening a link), described in JSON.
 */
public abstract class Action {

    protected Action(Json.Dict desc) {
    }

    public static Log createLog(Class<?> klass) {
        return new Log("Forms." + klass.getSimpleName());
    }

    public abstract void execute();
}
