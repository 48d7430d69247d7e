// Stand-in for the libsoftphone engine's Java API: a document found by a search of the index.
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * A found document, with where the searched text was found: positions in the contact name and, by contact entry
 * id, arrays of positions in the entries' values (null when not searched for).
 */
public final class IndexMatch {
    public final IndexDocument document;
    public final Integer[] contactNameMatches;
    public final Json.Dict contactEntryMatches;

    public IndexMatch(@NonNull IndexDocument document) {
        this(document, null, null);
    }

    public IndexMatch(@NonNull IndexDocument document, @Nullable Integer[] contactNameMatches,
                      @Nullable Json.Dict contactEntryMatches) {
        this.document = document;
        this.contactNameMatches = contactNameMatches;
        this.contactEntryMatches = contactEntryMatches;
    }
}
