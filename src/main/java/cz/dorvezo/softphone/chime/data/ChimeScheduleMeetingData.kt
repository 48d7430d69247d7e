package cz.dorvezo.softphone.chime.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Date

/**
 * What the user picks while scheduling a meeting: the room, the time and the calendar event's title and description.
 */
@Parcelize
data class ChimeScheduleMeetingData(
    val room: ChimeMeetingRoom? = null,
    val eventTitle: String = "",
    val userDescription: String = "",
    val eventStartDate: Date? = null,
    val eventEndDate: Date? = null
) : Parcelable {

    fun isValid(): Boolean {
        val start = eventStartDate ?: return false
        val end = eventEndDate ?: return false
        return room != null && start.before(end)
    }
}
