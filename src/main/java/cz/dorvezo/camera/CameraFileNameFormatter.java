/*
 * Builds file names for captured photos, videos and recordings by putting a timestamp after a
 * fixed prefix. Each getter formats the time with the shared static formatter and then places it
 * in its own template, so all three kinds of name use the same timestamp layout.
 */
package cz.dorvezo.camera;

import androidx.annotation.NonNull;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;
import java.util.Objects;

/**
 * Provides formatting functionalities for names of captured photos/videos
 */
public final class CameraFileNameFormatter {

    // Image template name
    private final static String CAPTURED_IMAGE_TEMPLATE = "IMG_%s";
    // Video template name
    private final static String CAPTURED_VIDEO_TEMPLATE = "VID_%s";
    // Recording template name
    private final static String CAPTURED_RECORDING_TEMPLATE = "REC_%s";

    /**
     * The zone lets an Instant be printed even though it has no calendar fields of its own. Names
     * only go down to the second, so two captures of the same kind in the same second get the same
     * name.
     */
    private final static DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault());

    private CameraFileNameFormatter() {
        // Just utility class.
    }

    /**
     * A null argument throws NullPointerException. An accessor without date or time fields makes
     * format throw DateTimeException.
     */
    public static String formatTemporal(@NonNull TemporalAccessor temporalAccessor) {
        Objects.requireNonNull(temporalAccessor);
        return DATETIME_FORMAT.format(temporalAccessor);

    }

    /**
     * The result is "IMG_" followed by the timestamp, with no file extension added.
     */
    public static String getCapturedImageName(@NonNull TemporalAccessor time) {
        return String.format(CAPTURED_IMAGE_TEMPLATE, formatTemporal(time));
    }

    public static String getCapturedVideoName(@NonNull TemporalAccessor time) {
        return String.format(CAPTURED_VIDEO_TEMPLATE, formatTemporal(time));
    }

    public static String getCapturedRecordingName(@NonNull TemporalAccessor time) {
        return String.format(CAPTURED_RECORDING_TEMPLATE, formatTemporal(time));
    }
}
