/*
 * Classifies a MIME type string by its top-level type, falling back to UNKNOWN.
 */
package cz.dorvezo.libsoftphone.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Kinds of media, following the top-level type of a MIME type.
 */
public enum MediaType {
    IMAGE("image/"),
    VIDEO("video/"),
    AUDIO("audio/"),
    TEXT("text/"),
    APPLICATION("application/"),
    UNKNOWN(null);

    private final String mMimePrefix;

    MediaType(String mimePrefix) {
        mMimePrefix = mimePrefix;
    }

    @NonNull
    public static MediaType fromMimeType(@Nullable String mimeType) {
        if (mimeType == null) return UNKNOWN;
        // Trimmed and lower-cased with Locale.ROOT, so " Image/PNG" matches IMAGE. UNKNOWN has no
        // prefix and is skipped, so a type such as "font/woff" also ends as UNKNOWN.
        final String normalized = mimeType.trim().toLowerCase(Locale.ROOT);
        for (MediaType type : values()) {
            if (type.mMimePrefix != null && normalized.startsWith(type.mMimePrefix)) return type;
        }
        return UNKNOWN;
    }
}
