/*
 * Reads Google-account calendars, events and attendees from the system calendar content provider.
 * Reads run on Dispatchers.IO and their callbacks run on the main thread. Access is the calendar
 * permission, and the provider's state is published from it at construction and after each
 * permission request. Scheduling follows two steps. onScheduleEvent keeps the event, and
 * onEventScheduled finds the stored copy by start time, owner and meeting link.
 */
package cz.dorvezo.softphone.chime.calendar.providers

import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.provider.CalendarContract
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.permission.Permission
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarAttendee
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent
import cz.dorvezo.softphone.chime.calendar.data.ProviderState
import cz.dorvezo.util.InternalLiveData
import cz.dorvezo.util.Permissions
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google calendars, read from the Android calendar provider (the accounts synchronised by Google Calendar).
 * Access is the calendar permission; there is no sign out.
 */
class GoogleCalendarProvider(override var calendarsStateInfo: InternalLiveData<CalendarsStateInfo>?) :
    CalendarProviderInterface {

    /**
     * Key under which this provider's state is stored.
     */
    override val calendarType = CalendarType.GOOGLE

    /**
     * Coroutines start on the main thread, so every query callback runs there while the reads
     * themselves switch to IO.
     */
    private val mainDispatcher = CoroutineScope(Dispatchers.Main)

    /**
     * The event waiting for the calendar app to save it; set by onScheduleEvent and cleared by
     * onEventScheduled or release.
     */
    private var pendingEvent: ChimeCalendarEvent? = null

    /**
     * Publishes Available or LoggedOut as soon as the provider exists.
     */
    init {
        updateState()
    }

    /**
     * The state is recomputed whatever the user answered, so granting moves it to Available and
     * denying leaves LoggedOut.
     */
    fun requestPermission() {
        Permissions.CALENDAR.request { _, _ -> updateState() }
    }

    override fun hasAccess(): Boolean = Permissions.CALENDAR.checkCurrentStatus() == Permission.Status.Granted

    /**
     * True only when the Google Calendar app is installed with a launchable activity.
     */
    override fun hasUI(): Boolean =
        AndroidUtil.getContext().packageManager.getLaunchIntentForPackage(GOOGLE_CALENDAR_PACKAGE) != null

    /**
     * An empty id opens a screen for inserting a new event. Any other id must be numeric, because
     * toLong throws on anything else.
     */
    override fun getEventIntent(event: ChimeCalendarEvent): Intent? =
        if (event.id.isEmpty()) {
            Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        } else {
            Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id.toLong()))
        }

    override fun getCalendarIntent(date: Date): Intent? {
        // Builds the calendar's time URI. A date of 1000 ms gives a URI ending in time/1000, which
        // opens the calendar at that moment.
        val uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
        ContentUris.appendId(uri, date.time)
        return Intent(Intent.ACTION_VIEW, uri.build())
    }

    override fun queryCalendars(selection: String?, args: Array<String>?, callback: (result: List<ChimeCalendar>) -> Unit) {
        mainDispatcher.launch {
            // The read runs on IO and its result is passed to the callback on the main thread.
            callback(withContext(Dispatchers.IO) { readCalendars(selection, args) })
        }
    }

    override fun queryEvents(selection: String?, args: Array<String>?, callback: (result: List<ChimeCalendarEvent>) -> Unit) {
        mainDispatcher.launch {
            callback(withContext(Dispatchers.IO) { readEvents(selection, args) })
        }
    }

    override fun onScheduleEvent(event: ChimeCalendarEvent) {
        pendingEvent = event
    }

    override fun onEventScheduled(callback: (event: ChimeCalendarEvent?) -> Unit) {
        // Without a pending event nothing happens and the callback is never called.
        val event = pendingEvent ?: return
        // Cleared before the query, so a second call for the same scheduling does nothing.
        pendingEvent = null
        queryEvents(
            "${ChimeCalendarContract.Events.DTSTART} = ? AND ${ChimeCalendarContract.Events.OWNER_ACCOUNT} = ?",
            arrayOf("${event.eventStartDate.time}:date", event.ownerAccount)
        ) { result ->
            callback(result.firstOrNull { it.meetingLink == event.meetingLink })
        }
    }

    override fun release() {
        // The state holder is dropped, so later updateState calls publish nothing.
        calendarsStateInfo = null
        pendingEvent = null
    }

    private fun updateState() {
        // Only Available or LoggedOut are set here; this provider never reports Syncing.
        val state = if (hasAccess()) ProviderState.Available else ProviderState.LoggedOut
        calendarsStateInfo?.updateValue { it.internal[calendarType] = state }
    }

    private fun readCalendars(selection: String?, args: Array<String>?): List<ChimeCalendar> {
        // Without the calendar permission the result is empty and the provider is not queried.
        if (!hasAccess()) return emptyList()
        val calendars = mutableListOf<ChimeCalendar>()
        query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
            ),
            withGoogleAccounts(selection?.let { ChimeCalendarContract.Calendars.convertSelectionToNative(it) }),
            args
        ) { cursor ->
            calendars.add(ChimeCalendar(cursor.getString(0), cursor.getString(1) ?: "", cursor.getString(2) ?: "", calendarType))
        }
        return calendars
    }

    /**
     * Runs one extra attendee query per event row, so the cost grows with the number of events.
     */
    private fun readEvents(selection: String?, args: Array<String>?): List<ChimeCalendarEvent> {
        if (!hasAccess()) return emptyList()
        val events = mutableListOf<ChimeCalendarEvent>()
        query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.OWNER_ACCOUNT,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND
            ),
            withGoogleAccounts(selection?.let { ChimeCalendarContract.Events.convertSelectionToNative(it) }),
            args?.map { it.removeSuffix(DATE_ARG_SUFFIX) }?.toTypedArray()
        ) { cursor ->
            val id = cursor.getString(0)
            events.add(
                ChimeCalendarEvent(
                    id = id,
                    calendarId = cursor.getString(1),
                    ownerAccount = cursor.getString(2) ?: "",
                    title = cursor.getString(3),
                    description = cursor.getString(4),
                    eventStartDate = Date(cursor.getLong(5)),
                    eventEndDate = Date(cursor.getLong(6)),
                    attendees = readAttendees(id.toLong())
                )
            )
        }
        return events
    }

    private fun readAttendees(eventId: Long): List<ChimeCalendarAttendee> {
        val attendees = mutableListOf<ChimeCalendarAttendee>()
        query(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL),
            "${CalendarContract.Attendees.EVENT_ID} = ?",
            arrayOf(eventId.toString())
        ) { cursor ->
            attendees.add(ChimeCalendarAttendee(cursor.getString(0), cursor.getString(1) ?: ""))
        }
        return attendees
    }

    private fun withGoogleAccounts(selection: String?): String {
        val google = "${CalendarContract.Calendars.ACCOUNT_TYPE} = '$GOOGLE_ACCOUNT_TYPE'"
        // The caller's selection is parenthesised so an OR inside it cannot escape the account
        // filter. For example, "a OR b" becomes "(a OR b) AND" the Google account condition.
        return if (selection.isNullOrEmpty()) google else "($selection) AND $google"
    }

    private fun query(
        uri: android.net.Uri,
        projection: Array<String>,
        selection: String?,
        args: Array<String>?,
        row: (Cursor) -> Unit
    ) {
        // A null cursor yields no rows; use closes the cursor even if a row handler throws.
        AndroidUtil.getContext().contentResolver.query(uri, projection, selection, args, null)?.use { cursor ->
            while (cursor.moveToNext()) row(cursor)
        }
    }

    companion object {
        private const val GOOGLE_ACCOUNT_TYPE = "com.google"
        private const val GOOGLE_CALENDAR_PACKAGE = "com.google.android.calendar"
        /**
         * Suffix marking date arguments, as described in CalendarProviderInterface.
         */
        private const val DATE_ARG_SUFFIX = ":date"
    }
}
