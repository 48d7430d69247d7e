// Stand-in for the libsoftphone engine's Java API: the status line of a SIP response.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Status code (e.g. "404") and reason phrase (e.g. "Not Found") of a SIP response.
 */
public final class ResponseStatusLine {
    public final String code;
    public final String phrase;

    public ResponseStatusLine(int code, @Nullable String phrase) {
        this.code = String.valueOf(code);
        this.phrase = phrase;
    }

    @NonNull
    @Override
    public String toString() {
        return phrase == null ? code : code + " " + phrase;
    }
}
