// Stand-in for the libsoftphone engine's Java API: a search of the index.
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A condition on the fields of a document, built of terms (exact value, word prefix, wildcard pattern) combined
 * with And and Or. Text is compared ignoring case and diacritics.
 */
public abstract class IndexQuery {

    public abstract boolean matches(@NonNull Map<String, String> fields);

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    public static class Exact extends IndexQuery {
        private final String mField;
        private final String mValue;

        public Exact(@NonNull String field, @NonNull String value) {
            mField = field;
            mValue = fold(value);
        }

        @Override
        public boolean matches(@NonNull Map<String, String> fields) {
            final String value = fields.get(mField);
            return value != null && fold(value).equals(mValue);
        }
    }

    public static class Prefix extends IndexQuery {
        private final String mField;
        private final String mPrefix;

        public Prefix(@NonNull String field, @NonNull String prefix) {
            mField = field;
            mPrefix = fold(prefix);
        }

        @Override
        public boolean matches(@NonNull Map<String, String> fields) {
            final String value = fields.get(mField);
            if (value == null) return false;
            for (String word : fold(value).split("\\s+")) {
                if (word.startsWith(mPrefix)) return true;
            }
            return false;
        }
    }

    public static class Wildcard extends IndexQuery {
        private final String mField;
        private final Pattern mPattern;

        public Wildcard(@NonNull String field, @NonNull String pattern) {
            mField = field;
            final StringBuilder regex = new StringBuilder();
            final StringBuilder literal = new StringBuilder();
            for (char c : fold(pattern).toCharArray()) {
                if (c == '*' || c == '?') {
                    if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                    regex.append(c == '*' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
            mPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        @Override
        public boolean matches(@NonNull Map<String, String> fields) {
            final String value = fields.get(mField);
            return value != null && mPattern.matcher(fold(value)).matches();
        }
    }

    public static class And extends IndexQuery {
        private final List<IndexQuery> mTerms = new ArrayList<>();

        public void add(@NonNull IndexQuery term) {
            mTerms.add(term);
        }

        @Override
        public boolean matches(@NonNull Map<String, String> fields) {
            for (IndexQuery term : mTerms) {
                if (!term.matches(fields)) return false;
            }
            return true;
        }
    }

    public static class Or extends IndexQuery {
        private final List<IndexQuery> mTerms = new ArrayList<>();

        public void add(@NonNull IndexQuery term) {
            mTerms.add(term);
        }

        @Override
        public boolean matches(@NonNull Map<String, String> fields) {
            for (IndexQuery term : mTerms) {
                if (term.matches(fields)) return true;
            }
            return false;
        }
    }
}
