/*
 * The helpers call one another: getBool uses toBool, and toString hands Json to getString. Numbers
 * and booleans convert into each other. Strings are parsed with fixed word lists or
 * Integer.parseInt. Anything unrecognised yields null or the caller's default.
 */
package cz.dorvezo.util;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

import java.util.Locale;

/**
 * Reading typed values out of {@link Json} and loosely typed objects (strings, numbers, booleans).
 * <ul>
 * <li>{@code as*} returns the value only when it is of that type,</li>
 * <li>{@code get*} reads a {@link Json} value converting other scalars,</li>
 * <li>{@code to*} converts any object.</li>
 * </ul>
 */
public final class Types {

    private Types() {
        // no instances
    }

    @Nullable
    public static Json.Array asArray(@Nullable Json json) {
        // Null or a non-array Json both give null.
        return json != null && json.isArray() ? json.asArray() : null;
    }

    public static boolean asBool(@Nullable Json json, boolean defaultValue) {
        return json != null && json.isBool() ? json.asBool() : defaultValue;
    }

    public static boolean getBool(@Nullable Json json) {
        // A missing or unrecognised value reads as false.
        return toBool(json, false);
    }

    public static String getString(@Nullable Json json) {
        if (json == null) return null;
        if (json.isString()) return json.asString();
        // Booleans and numbers become their Java string form, e.g. 2.5 gives "2.5"; any other Json
        // kind gives null.
        if (json.isBool()) return String.valueOf(json.asBool());
        if (json.isInt()) return String.valueOf(json.asInt());
        if (json.isDouble()) return String.valueOf(json.asDouble());
        return null;
    }

    public static String getString(@Nullable Json json, String defaultValue) {
        final String value = getString(json);
        return value == null ? defaultValue : value;
    }

    public static String toString(@Nullable Object value) {
        if (value == null) return null;
        // Json values go through getString, so a non-scalar Json gives null rather than its
        // toString.
        if (value instanceof Json) return getString((Json) value);
        return value.toString();
    }

    public static String toString(@Nullable Object value, String defaultValue) {
        final String string = toString(value);
        return string == null ? defaultValue : string;
    }

    public static boolean toBool(@Nullable Object value, boolean defaultValue) {
        if (value instanceof Json) {
            final Json json = (Json) value;
            if (json.isBool()) return json.asBool();
            // Any nonzero number is true: 2 gives true, 0.0 gives false.
            if (json.isInt()) return json.asInt() != 0;
            if (json.isDouble()) return json.asDouble() != 0.0;
            // A Json string is parsed by the CharSequence branch below, with the same default.
            if (json.isString()) return toBool(json.asString(), defaultValue);
            return defaultValue;
        }
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0.0;
        if (value instanceof CharSequence) {
            // The match is trimmed and case-insensitive: " Yes " gives true, while "2" or "y" give
            // the default.
            switch (value.toString().trim().toLowerCase(Locale.ROOT)) {
                case "true":
                case "yes":
                case "on":
                case "1":
                    return true;
                case "false":
                case "no":
                case "off":
                case "0":
                    return false;
                default:
                    return defaultValue;
            }
        }
        return defaultValue;
    }

    @Nullable
    public static Integer toInt(@Nullable Object value) {
        if (value instanceof Json) {
            final Json json = (Json) value;
            if (json.isInt()) return json.asInt();
            if (json.isDouble()) {
                final double number = json.asDouble();
                // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2). Values beyond int
                // range clamp to the int limits, and NaN gives 0.
                return (int) number;
            }
            if (json.isString()) return toInt(json.asString());
            return null;
        }
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof CharSequence) {
            try {
                // Only surrounding whitespace is tolerated: "3.5", "" and "abc" all give null.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
