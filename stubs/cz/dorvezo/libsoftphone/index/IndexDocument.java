// Stand-in for the libsoftphone engine's Java API: a document of the search index (e.g. a contact).
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An indexed document: its id and its fields by name.
 */
public final class IndexDocument {
    public final String id;
    public final Map<String, Field> fields;

    public static final class Field {
        public final String value;

        public Field(@NonNull String value) {
            this.value = value;
        }
    }

    public IndexDocument(@NonNull String id, @NonNull Map<String, String> fields) {
        this.id = id;
        final Map<String, Field> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) map.put(field.getKey(), new Field(field.getValue()));
        this.fields = Collections.unmodifiableMap(map);
    }
}
