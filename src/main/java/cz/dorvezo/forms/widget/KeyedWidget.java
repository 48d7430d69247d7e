/*
 * Adds a stored value to a widget: the value starts as the default, load replaces it from storage,
 * a user change marks it dirty, and save writes it back only then. A widget without a key neither
 * loads nor saves, and a read-only widget never writes.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.util.Types;

/**
 * A widget holding a value stored under its key: {@code {"key": "...", "default": "...", "readOnly": false}}.
 * The value is read by {@link #load(Storage)}; a value changed by the user is written by {@link #save(Storage)}.
 */
public abstract class KeyedWidget extends Widget {

    public static class Attributes extends Widget.Attributes {
        public static final String KEY = "key";
        public static final String DEFAULT = "default";
        public static final String READ_ONLY = "readOnly";
    }

    protected final String mKey;
    protected final String mDefault;
    protected final boolean mReadOnly;
    private Object mValue;
    private boolean mChanged;

    protected KeyedWidget(Log log, Json.Dict desc) {
        super(log, desc);
        mKey = desc == null ? null : Types.getString(desc.get(Attributes.KEY));
        mDefault = desc == null ? null : Types.getString(desc.get(Attributes.DEFAULT));
        mReadOnly = desc != null && Types.asBool(desc.get(Attributes.READ_ONLY), false);
        mValue = mDefault;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public void load(Storage storage) {
        if (mKey == null) {
            return;
        }
        final Object value = storage.get(mKey);
        // A missing stored value falls back to the default, and loading clears the dirty flag, so
        // an untouched form saves nothing.
        mValue = value != null ? value : mDefault;
        mChanged = false;
    }

    @Override
    public void save(Storage storage) {
        if (mKey == null || !mChanged || mReadOnly) {
            return;
        }
        storage.set(mKey, mValue);
        mChanged = false;
    }

    @Override
    protected void valueChanged(Object value) {
        // The value is recorded before the listeners run, so they already see it through getValue.
        mValue = value;
        mChanged = true;
        super.valueChanged(value);
    }
}
