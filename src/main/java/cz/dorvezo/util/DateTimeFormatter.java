/*
 * Static helpers that compare calendar days, find the midnights that start today and yesterday,
 * and format dates and second counts, working in the device's default time zone. INSTANCE holds no
 * state of its own.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formatting of dates and durations for the lists and details of the app.
 * Java callers may use {@link #INSTANCE} as Kotlin callers use the class.
 */
public final class DateTimeFormatter {

    public static final DateTimeFormatter INSTANCE = new DateTimeFormatter();

    public enum FormatType {
        /** "1:05", "1:02:05" */
        Number,
        /** "1 min, 5 sec" in the words of the current locale */
        Text
    }

    public static final class DateBoundaries {
        public final Date today;
        public final Date yesterday;

        DateBoundaries(Date today, Date yesterday) {
            this.today = today;
            this.yesterday = yesterday;
        }
    }

    private DateTimeFormatter() {
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * Days match on year and day of year in the default time zone; a null on either side gives
     * false.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) return false;
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static DateBoundaries getDateBoundaries() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date today = calendar.getTime();
        // Calendar.add rolls over month and year, so on January 1 yesterday becomes midnight of
        // December 31 of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return new DateBoundaries(today, calendar.getTime());
    }

    public static String getShortenedFormattedDate(Context context, Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Dates in the current year get an abbreviated month and no year; dates in other years get
        // a numeric date with the year.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    public static String formatDuration(Context context, long seconds, FormatType type) {
        // Negative counts become 0. For 3725 s: hours 1, minutes 2, secs 5, so Number gives
        // 1:02:05, while 65 s gives 1:05.
        long s = Math.max(0, seconds);
        long hours = s / 3600, minutes = s / 60 % 60, secs = s % 60;
        if (type == FormatType.Number) {
            return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                    : String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
        }
        List<Measure> parts = new ArrayList<>();
        if (hours > 0) parts.add(new Measure(hours, MeasureUnit.HOUR));
        if (minutes > 0) parts.add(new Measure(minutes, MeasureUnit.MINUTE));
        // Zero units are left out, but seconds stay when nothing else is present, so 0 still
        // formats as a seconds value and 3600 as hours alone.
        if (secs > 0 || parts.isEmpty()) parts.add(new Measure(secs, MeasureUnit.SECOND));
        // The text form uses the first locale of the given context, while the number form uses the
        // default locale.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT).formatMeasures(parts.toArray(new Measure[0]));
    }
}
