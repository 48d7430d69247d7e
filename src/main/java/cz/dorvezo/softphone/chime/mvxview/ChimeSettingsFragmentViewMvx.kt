/*
 * View contract for the Chime settings screen: the controller shows the loaded user data, the
 * calendar choice and the sign-in rows, and reads the user's edits back through selectedData.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.calendar.data.CalendarType
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendar

interface ChimeSettingsFragmentViewMvx : ObservableViewMvx<ChimeSettingsFragmentViewMvx.Listener> {

    /**
     * Null until user data has been displayed; after that, the loaded data with the current edits
     * applied.
     */
    val selectedData: CloudUserData?

    fun showLoadingData(loading: Boolean)

    fun displayUserData(userData: CloudUserData)

    fun updateCalendarSelectDisplay(enabled: Boolean, loading: Boolean = false)

    fun setCalendarSelected(calendar: ChimeCalendar)

    fun showCalendarsToSingIn(data: Collection<CalendarSingInData>)

    data class CloudUserData(
        val cloudUsername: String,
        val id: String,
        val displayName: String,
        val calendar: ChimeCalendar?,
        val joinAsMuted: Boolean
    )

    /**
     * One row of the sign-in list: a calendar type and whether it is signed in.
     */
    data class CalendarSingInData(
        val calendarType: CalendarType,
        val isSignedIn: Boolean
    )

    interface Listener {
        fun onCalendarSelectClicked()

        fun onCalendarSingInClicked(data: CalendarSingInData)
    }
}
