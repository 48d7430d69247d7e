package cz.dorvezo.softphone.quickdial;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * A quick dial record: a labelled number with an optional photo kept as a stored file (id and extension).
 */
public class QuickDialItem {
    private final Json.Dict mData;

    public QuickDialItem(Json.Dict data) {
        mData = data;
    }

    @Nullable
    private String get(String key) {
        final Json value = mData.get(key);
        return value == null || !value.isString() ? null : value.asString();
    }

    public String getId() {
        return get(QuickDial.ID);
    }

    public String getDisplayName() {
        return get(QuickDial.DISPLAY_NAME);
    }

    public String getUri() {
        return get(QuickDial.URI);
    }

    @Nullable
    public String getFileId() {
        return get(QuickDial.PORTRAIT);
    }

    @Nullable
    public String getFileExt() {
        return get(QuickDial.PORTRAIT_EXT);
    }
}
