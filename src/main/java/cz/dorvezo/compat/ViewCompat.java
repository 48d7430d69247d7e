package cz.dorvezo.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Function;

public final class ViewCompat {
    @Deprecated
    public static CharSequence getText(Context context, AttributeSet attributes, int resource) {
        return getText(context, attributes, new int[]{resource})[0];
    }

    /**
     * Resolve text resources (e.g.: "@string/example_text") to a {@link CharSequence}.
     * <br/>
     * You probably want to generate an enum from the android resources/attributes for
     * the {@link ViewCompat#getText} method.
     *
     * In your Object constructor:
     * <ul>
     * <li>Define your enum
     * <li>Store the string array
     * <li>Store a CharSequence array of equal size
     * </ul>
     *
     * In your Object getter:
     * <ul>
     * <li>Return the value from your charSequence array
     * </ul>
     *
     * <h1> Example Object + Enum for library module </h1>
     *
     * <pre>
     * {@code
     * // Example Object + Enum
     * public final class ExampleObject {
     *
     * // Define your enum:
     * public enum ObjectStyle {
     *     PRIMARY_TITLE,
     *     SECONDARY_TITLE;
     *     // Be careful about the enum order.
     *     // It should follow the enum order in your attrs.xml
     * }
     *
     * private final CharSequence[] charSequences;
     *
     * public ExampleObject(Context context, AttributeSet attrs) {
     *
     *     // Store the string array:
     *     {
     *         @SuppressWarnings("deprecation,rawtypes,unchecked")
     *         Map<Integer, Function<Integer, Object>> map = Collections.unmodifiableSortedMap(
     *             new TreeMap(new Comparator<Integer>() {
     *                 private int[] arr = new int[]{
     *                     R.styleable.ExampleObject_exampleTextPrimaryTitle,
     *                     R.styleable.ExampleObject_exampleTextSecondaryTitle
     *                 };
     *                 public int compare(Integer a, Integer b) {
     *                     int posA = Ints.indexOf(arr, a);
     *                     if (posA < 0) throw new IllegalArgumentException("Invalid resource Id " + a);
     *                     int posB = Ints.indexOf(arr, b);
     *                     if (posB < 0) throw new IllegalArgumentException("Invalid resource Id " + b);
     *                     return posA - posB;
     *                 }
     *             }) {{
     *                put(R.styleable.ExampleObject_exampleTextPrimaryTitle, context::getString);
     *                put(R.styleable.ExampleObject_exampleTextSecondaryTitle, context::getString);
     *             }}
     *         );
     *         Map<Integer, Object> strings = (Map) ViewCompat.mapResIds(context, attrs, map);
     *
     *         // Map string array entries to an enum:
     *         Map<ObjectStyle, Object> stringMap = new EnumMap<ObjectStyle, Object>(ObjectStyle.class) {{
     *             put(PRIMARY_TITLE, strings.get(R.styleable.ExampleObject_exampleTextPrimaryTitle));
     *             put(SECONDARY_TITLE, strings.get(R.styleable.ExampleObject_exampleTextSecondaryTitle));
     *         }};
     *
     *         if (BuildConfig.DEBUG) {
     *             // Check whether all VariantStyle enum keys exist in stringMap.
     *             // The goal is to detect a missing value if you forget to add a new value for an enum
     *             Set<ObjectStyle> missingKeys = Arrays.stream(ObjectStyle.values())
     *                     .filter(it -> stringMap.get(it) == null)
     *                     .collect(toSet());
     *             if (!missingKeys.isEmpty()) {
     *                 throw new IllegalStateException("ParameterStyle keys missing from stringMap: " + missingKeys);
     *             }
     *         }
     *         CharSequence[] charSequenceArray = new CharSequence[stringMap.size()];
     *         int count = 0;
     *         for (Object label : stringMap.values()) {
     *             charSequenceArray[count++] = label instanceof CharSequence
     *                     ? (CharSequence) label
     *                     : label.toString();
     *         }
     *         charSequences = charSequenceArray;
     *     }
     * }
     *
     *     // Return the value from your `charSequences` array:
     *     public CharSequence getCharSequence(ObjectStyle type) {
     *         return charSequences[type.ordinal()];
     *     }
     * }
     * }
     * </pre>
     *
     * <h1> Example attrs.xml </h1>
     *
     * <pre>
     * {@code
     * <?xml version="1.0" encoding="utf-8"?>
     * <resources>
     *     <declare-styleable name="ExampleObject">
     *         <attr name="exampleTextPrimaryTitle" format="string" />
     *         <attr name="exampleTextSecondaryTitle" format="string" />
     *     </declare-styleable>
     * </resources>
     * }
     * </pre>
     *
     * @param context application context you can get from any view
     * @param attributes {@link AttributeSet set} to resolve the resources from
     * @param resources is a {@link Map} of Id's of resources with identifiers mapped with
     * {@link Function} to <T> that is invoked with value obtained from
     *     {@link TypedArray} for given attribute <br />
     *     - e.g. functional interface as {@link Context#getString(int)}.
     * @return Map of provides resources values converted with given {@link Function} of same keys
     */
    public static <T> Map<Integer, T> mapResIds(
            Context context,
            AttributeSet attributes,
            SortedMap<Integer, Function<Integer, T>> resources
    ) {
        int[] ids = resources.keySet().stream().mapToInt(Integer::intValue).toArray();
        Map<Integer, T> values = new HashMap<>();
        TypedArray a = context.obtainStyledAttributes(attributes, ids);
        try {
            int index = 0;
            for (Map.Entry<Integer, Function<Integer, T>> entry : resources.entrySet()) {
                final int resId = a.getResourceId(index++, -1);
                if (resId != -1) {
                    values.put(entry.getKey(), entry.getValue().apply(resId));
                }
            }
        } finally {
            a.recycle();
        }
        return values;
    }

    @Deprecated
    public static CharSequence[] getText(Context context, AttributeSet attributes, int[] resources) {
        TypedArray a = context.obtainStyledAttributes(attributes, resources);
        try {
            CharSequence[] texts = new CharSequence[resources.length];
            for (int i = 0; i < resources.length; i++) {
                texts[i] = getText(context, a, i);
            }
            return texts;
        } finally {
            a.recycle();
        }
    }

    @Deprecated
    public static CharSequence getText(Context context, TypedArray a, int index) {
        final int resId = a.getResourceId(index, -1);
        if (resId == -1)
            return null;
        return context.getText(resId);
    }

    private ViewCompat() {
        /* no-op */
    }
}
