/*
 * Adds the Outlook app's screens to the external provider for Office 365. It detects the app by
 * package, builds an insert intent for new events, and otherwise only launches the app. No screen
 * points at a stored event or date.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.util.InternalLiveData
import java.util.Date

/**
 * Office 365 calendars, read through the engine; events are shown and added in the Outlook app.
 */
class Office365CalendarProvider(calendarsStateInfo: InternalLiveData<CalendarsStateInfo>?) :
    ExternalCalendarProvider(CalendarType.OFFICE_365, calendarsStateInfo) {

    /**
     * getPackageInfo throws NameNotFoundException when Outlook is not installed, which maps to
     * false.
     */
    override fun hasUI(): Boolean = try {
        AndroidUtil.getContext().packageManager.getPackageInfo(OUTLOOK_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Without Outlook there is no intent. An event with an empty id opens Outlook's insert screen,
     * and any other event just launches the app.
     */
    override fun getEventIntent(event: ChimeCalendarEvent): Intent? = when {
        !hasUI() -> null
        event.id.isEmpty() -> Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).setPackage(OUTLOOK_PACKAGE)
        else -> AndroidUtil.getContext().packageManager.getLaunchIntentForPackage(OUTLOOK_PACKAGE)
    }

    /**
     * The date is not passed on; the result is null when Outlook has no launch activity.
     */
    override fun getCalendarIntent(date: Date): Intent? =
        AndroidUtil.getContext().packageManager.getLaunchIntentForPackage(OUTLOOK_PACKAGE)

    companion object {
        private const val OUTLOOK_PACKAGE = "com.microsoft.office.outlook"
    }
}
