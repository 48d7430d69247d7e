/*
 * Represents JSON values as immutable wrappers around null, Boolean, Long, Double, String, Dict or
 * Array. A recursive-descent parser reads JSON text, and a serializer writes it back compact or
 * indented. parse returns null instead of throwing for any malformed input, including characters
 * left after the value. Integral numbers stay Long and become Double only when they overflow. Dict
 * keeps keys in insertion order, which is also the order toString writes. The containers are
 * mutable and shared by reference among the Json wrappers that hold them.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A JSON value: null, a boolean, a number, a string, a {@link Dict} or an {@link Array}.
 */
public final class Json {
    /** null, Boolean, Long (integral number), Double, String, Dict or Array */
    private final Object mValue;

    /**
     * Represents JSON null.
     */
    public Json() {
        mValue = null;
    }

    public Json(@Nullable String value) {
        mValue = value;
    }

    public Json(boolean value) {
        mValue = value;
    }

    public Json(long value) {
        mValue = value;
    }

    public Json(@Nullable Dict value) {
        mValue = value;
    }

    public Json(@Nullable Array value) {
        mValue = value;
    }

    /**
     * The only way to wrap a Double: the unused boolean just gives this constructor a signature
     * distinct from the public ones, so number() can store a parsed double.
     */
    private Json(Object value, @SuppressWarnings("unused") boolean raw) {
        mValue = value;
    }

    @Nullable
    public static Json parse(@Nullable String text) {
        // A null text is treated like malformed input and yields null.
        if (text == null) return null;
        try {
            final Parser parser = new Parser(text);
            final Json json = parser.value();
            // Whitespace after the value is allowed, but anything else left over fails the whole
            // parse. For "[1,2] x" the value ends at 5, whitespace skipping stops at 6, and 6 is
            // not the length 7, so null is returned.
            parser.skipWhitespace();
            return parser.mPos == text.length() ? json : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    public boolean isBool() {
        return mValue instanceof Boolean;
    }

    public boolean isString() {
        return mValue instanceof String;
    }

    public boolean isInt() {
        // True only for Longs that keep their value as int: 42 passes, while 3000000000 narrows to
        // a different int and fails.
        return mValue instanceof Long && (Long) mValue == ((Long) mValue).intValue();
    }

    public boolean isDouble() {
        return mValue instanceof Double;
    }

    public boolean isArray() {
        return mValue instanceof Array;
    }

    public boolean asBool() {
        // Unlike asString, asDict and asArray, which return null for the wrong type, this throws.
        if (!isBool()) throw new IllegalStateException("Not a boolean: " + this);
        return (Boolean) mValue;
    }

    @Nullable
    public String asString() {
        // Numbers are not converted, so a Json holding 5 returns null.
        return isString() ? (String) mValue : null;
    }

    public int asInt() {
        // Works for Long and Double alike: a Double is truncated toward zero, so 2.9 gives 2, and
        // a Long outside the int range loses its high bits.
        return number().intValue();
    }

    public double asDouble() {
        return number().doubleValue();
    }

    @Nullable
    public Dict asDict() {
        return mValue instanceof Dict ? (Dict) mValue : null;
    }

    @Nullable
    public Array asArray() {
        return isArray() ? (Array) mValue : null;
    }

    @NonNull
    @Override
    public String toString() {
        // Strings come back raw, without quotes or escapes, so the result for a string value is
        // not JSON text; every other value is written compactly.
        if (isString()) return (String) mValue;
        final StringBuilder sb = new StringBuilder();
        write(sb, this, false, 0);
        return sb.toString();
    }

    private Number number() {
        // Null, booleans, strings and containers all throw here, so asInt and asDouble have no
        // default value.
        if (!(mValue instanceof Number)) throw new IllegalStateException("Not a number: " + this);
        return (Number) mValue;
    }

    public static final class Dict {
        /**
         * LinkedHashMap keeps insertion order, so output lists keys in the order they were put or
         * parsed; a repeated key keeps its first position but takes the latest value.
         */
        private final Map<String, Json> mMap = new LinkedHashMap<>();

        public Dict() {
        }

        @Nullable
        public Json get(@NonNull String key) {
            return mMap.get(key);
        }

        public boolean containsKey(@NonNull String key) {
            return mMap.containsKey(key);
        }

        public void put(@NonNull String key, @Nullable Json value) {
            // A null value is stored as JSON null, so get returns null only for absent keys.
            mMap.put(key, value == null ? new Json() : value);
        }

        public void put(@NonNull String key, @Nullable String value) {
            put(key, new Json(value));
        }

        public void put(@NonNull String key, boolean value) {
            put(key, new Json(value));
        }

        public void put(@NonNull String key, @Nullable Dict value) {
            put(key, new Json(value));
        }

        public void put(@NonNull String key, @Nullable Array value) {
            put(key, new Json(value));
        }

        public void changeThread() {
        }

        @NonNull
        public String toString(boolean pretty) {
            final StringBuilder sb = new StringBuilder();
            // Wraps the dict in a temporary Json to reuse the shared writer; pretty output indents
            // two spaces per nesting level.
            write(sb, new Json(this), pretty, 0);
            return sb.toString();
        }

        @NonNull
        @Override
        public String toString() {
            return toString(false);
        }
    }

    public static final class Array implements Iterable<Json> {
        private final List<Json> mList = new ArrayList<>();

        public Array() {
        }

        public int size() {
            return mList.size();
        }

        @NonNull
        public Json get(int index) {
            // Throws IndexOutOfBoundsException outside 0 to size() minus one.
            return mList.get(index);
        }

        public void add(@Nullable String value) {
            append(new Json(value));
        }

        public void add(@Nullable Dict value) {
            append(new Json(value));
        }

        private void append(Json value) {
            mList.add(value);
        }

        @NonNull
        @Override
        public Iterator<Json> iterator() {
            // Iteration is read-only; removing through the iterator throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(mList).iterator();
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            write(sb, new Json(this), false, 0);
            return sb.toString();
        }
    }

    private static void write(StringBuilder sb, Json json, boolean pretty, int depth) {
        final Object value = json.mValue;
        if (value instanceof String) {
            quote(sb, (String) value);
        } else if (value instanceof Double) {
            final double d = (Double) value;
            // JSON has no literal for NaN or infinity, so they are written as null; finite doubles
            // use Java's text form, such as 1500.0 or 1.0E20.
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : String.valueOf(d));
        } else if (value instanceof Dict) {
            final Map<String, Json> map = ((Dict) value).mMap;
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Json> entry : map.entrySet()) {
                // Commas go only between entries, never after the last one.
                if (!first) sb.append(',');
                first = false;
                // In pretty mode each entry starts on its own line, one level deeper than its
                // container: {"a":1} becomes an opening brace, a line with two spaces and "a": 1,
                // then a closing brace on its own line.
                newLine(sb, pretty, depth + 1);
                quote(sb, entry.getKey());
                sb.append(pretty ? ": " : ":");
                write(sb, entry.getValue(), pretty, depth + 1);
            }
            // Empty containers get no line break and stay {} or [] even in pretty mode.
            if (!map.isEmpty()) newLine(sb, pretty, depth);
            sb.append('}');
        } else if (value instanceof Array) {
            final List<Json> list = ((Array) value).mList;
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) sb.append(',');
                newLine(sb, pretty, depth + 1);
                write(sb, list.get(i), pretty, depth + 1);
            }
            if (!list.isEmpty()) newLine(sb, pretty, depth);
            sb.append(']');
        } else {
            // Appending null, a Boolean or a Long yields null, true or false, or the digits, which
            // are already valid JSON.
            sb.append(value); // null, Boolean, Long
        }
    }

    private static void newLine(StringBuilder sb, boolean pretty, int depth) {
        // Compact output adds no whitespace at all.
        if (!pretty) return;
        sb.append('\n');
        for (int i = 0; i < depth; i++) sb.append("  ");
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Reads mText left to right with one cursor, mPos: each method starts at the cursor and leaves
     * it just past what it read, and errors are IllegalArgumentExceptions carrying the cursor
     * position.
     */
    private static final class Parser {
        private final String mText;
        private int mPos;

        Parser(String text) {
            mText = text;
        }

        Json value() {
            skipWhitespace();
            // Reading past the end here throws IndexOutOfBoundsException, which parse turns into
            // null, for example for empty or all-whitespace text.
            final char c = mText.charAt(mPos);
            switch (c) {
                case '{': return new Json(dict());
                case '[': return new Json(array());
                case '"': return new Json(string());
                // The first character picks the literal, then literal checks the whole word, so
                // "tru" or "nul" fail.
                case 't': literal("true"); return new Json(true);
                case 'f': literal("false"); return new Json(false);
                case 'n': literal("null"); return new Json();
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("Unexpected character");
            }
        }

        private Dict dict() {
            final Dict dict = new Dict();
            expect('{');
            skipWhitespace();
            // An empty object closes at once; otherwise entries repeat while a comma follows.
            if (peek('}')) return dict;
            do {
                skipWhitespace();
                // Keys must be quoted strings. This also rejects a trailing comma: after {"a":1,
                // the next character is } rather than a quote.
                if (mText.charAt(mPos) != '"') throw error("Expected key");
                final String key = string();
                skipWhitespace();
                expect(':');
                // A repeated key overwrites the earlier value.
                dict.mMap.put(key, value());
                skipWhitespace();
            } while (peek(','));
            expect('}');
            return dict;
        }

        private Array array() {
            final Array array = new Array();
            expect('[');
            skipWhitespace();
            // A trailing comma fails in value(), which finds ] where a value must start.
            if (peek(']')) return array;
            do {
                array.mList.add(value());
                skipWhitespace();
            } while (peek(','));
            expect(']');
            return array;
        }

        private String string() {
            expect('"');
            final StringBuilder sb = new StringBuilder();
            while (true) {
                // The cursor moves past each character as it is read, so when the closing quote
                // returns, mPos already points after it.
                final char c = mText.charAt(mPos++);
                if (c == '"') return sb.toString();
                // Unescaped control characters are not allowed inside JSON strings.
                if (c < 0x20) throw error("Control character in string");
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                final char e = mText.charAt(mPos++);
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        try {
                            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("Invalid unicode escape");
                        }
                        // Skips the four hex digits only after they parsed; if fewer than four
                        // remain, substring throws IndexOutOfBoundsException first.
                        mPos += 4;
                        break;
                    default:
                        throw error("Invalid escape");
                }
            }
        }

        private Json number() {
            final int start = mPos;
            boolean integral = true;
            // An optional minus is consumed, then at least one digit must follow, so "-" alone or
            // "-x" fails.
            peek('-');
            digits();
            if (peek('.')) {
                integral = false;
                digits();
            }
            // An exponent needs e or E, an optional sign and digits; any fraction or exponent
            // makes the number a Double.
            if (mPos < mText.length() && (mText.charAt(mPos) == 'e' || mText.charAt(mPos) == 'E')) {
                integral = false;
                mPos++;
                if (!peek('+')) peek('-');
                digits();
            }
            final String number = mText.substring(start, mPos);
            if (integral) {
                try {
                    // "12" becomes Long 12, while "1.5e3" skips this and becomes Double 1500.0.
                    return new Json(Long.parseLong(number));
                } catch (NumberFormatException e) {
                    // too big for a long, keep it as a double
                }
            }
            // Integral text too big for a long, such as 99999999999999999999, lands here and
            // becomes 1.0E20, losing precision.
            return new Json(Double.parseDouble(number), true);
        }

        private void digits() {
            final int start = mPos;
            while (mPos < mText.length() && mText.charAt(mPos) >= '0' && mText.charAt(mPos) <= '9') mPos++;
            // Requires at least one digit, so "1." and "1e" fail.
            if (mPos == start) throw error("Expected digit");
        }

        private void literal(String word) {
            if (!mText.startsWith(word, mPos)) throw error("Expected " + word);
            mPos += word.length();
        }

        private void expect(char c) {
            if (mText.charAt(mPos) != c) throw error("Expected '" + c + "'");
            mPos++;
        }

        private boolean peek(char c) {
            // Consumes the character only when it matches, so callers can test for optional
            // characters without moving the cursor otherwise.
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        void skipWhitespace() {
            while (mPos < mText.length()) {
                final char c = mText.charAt(mPos);
                // Only the four JSON whitespace characters are skipped; other Unicode spaces stop
                // the scan and lead to a syntax error.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                mPos++;
            }
        }

        private IllegalArgumentException error(String message) {
            // The message carries the cursor position, though parse catches the exception and
            // returns null.
            return new IllegalArgumentException(message + " at " + mPos);
        }
    }
}
