package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * Calendar services the meetings can be scheduled in; [value] is the stored form.
 */
@JNI
enum class CalendarType(val value: String) {
    GOOGLE("google"),
    OFFICE_365("office365");

    companion object {
        @JvmStatic
        fun from(value: String): CalendarType? = values().firstOrNull { it.value == value }
    }
}
