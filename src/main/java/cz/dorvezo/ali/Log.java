/*
 * Writes messages to the Android log under one tag, taken from a string or from a class's simple
 * name. The pattern methods run their message through format; every method except bug then hands a
 * priority, the text and an optional throwable to print. print joins the throwable's stack trace
 * onto the message. bug goes through Log.wtf instead of print.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger writing to the Android log under a tag, usually one per class:
 * {@code private static final Log LOG = new Log(MyClass.class);}
 * <p>
 * Messages with arguments are {@link String#format(String, Object...)} patterns,
 * messages without arguments are written as they are.
 */
public class Log {
    private final String mTag;

    public Log(@NonNull Class<?> klass) {
        this(klass.getSimpleName());
    }

    public Log(@NonNull String tag) {
        mTag = tag;
    }

    public void debug(String format, Object... args) {
        print(android.util.Log.DEBUG, format(format, args), null);
    }

    public void info(String format, Object... args) {
        print(android.util.Log.INFO, format(format, args), null);
    }

    public void warning(String format, Object... args) {
        print(android.util.Log.WARN, format(format, args), null);
    }

    public void error(String format, Object... args) {
        print(android.util.Log.ERROR, format(format, args), null);
    }

    public void error(Throwable throwable) {
        print(android.util.Log.ERROR, String.valueOf(throwable), throwable);
    }

    public void error(Location location, Throwable throwable) {
        print(android.util.Log.ERROR, location + ": " + throwable, throwable);
    }

    /**
     * The Throwable is created here, so its stack trace shows the call of fail and its callers
     * even when no exception was thrown.
     */
    public void fail(String format, Object... args) {
        print(android.util.Log.ERROR, format(format, args), new Throwable("failed here"));
    }

    public void fail(Location location, Throwable throwable) {
        print(android.util.Log.ERROR, location + " failed: " + throwable, throwable);
    }

    public void bug(String format, Object... args) {
        android.util.Log.wtf(mTag, format(format, args), new Throwable("bug detected here"));
    }

    /**
     * Log.println takes no throwable, so its stack trace is appended after a newline to the same
     * log entry.
     */
    private void print(int priority, String message, Throwable throwable) {
        android.util.Log.println(priority, mTag,
                throwable == null ? message : message + '\n' + android.util.Log.getStackTraceString(throwable));
    }

    /**
     * With no arguments (or a null array) the pattern is written as it is, so a literal % is
     * harmless and a null pattern becomes "null". A pattern that does not match its arguments does
     * not throw: format("%d", "x") falls back to "%d [x]". Locale.ROOT keeps number formatting
     * independent of the device language.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) return String.valueOf(format);
        try {
            return String.format(Locale.ROOT, String.valueOf(format), args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
