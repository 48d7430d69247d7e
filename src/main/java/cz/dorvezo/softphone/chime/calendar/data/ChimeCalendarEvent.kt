/*
 * Holds a calendar event and works out from its description whether it carries a meeting link, the
 * meeting's ten-digit id and whether the meeting is running now. writeToParcel and CREATOR must
 * keep the same field order, with attendees written as a presence flag, then a count, then each
 * attendee.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable

import cz.dorvezo.ali.JNI

import java.util.Calendar
import java.util.Date

data class ChimeCalendarEvent(
    @JNI var id: String = "",
    @JNI var calendarId: String = "",
    @JNI val ownerAccount: String = "",
    @JNI val title: String?,
    @JNI val description: String?,
    @JNI val eventStartDate: Date,
    @JNI val eventEndDate: Date,
    @JNI var attendees: List<ChimeCalendarAttendee>? = null
) : Parcelable {

    /**
     * Empty when no link matches; a null description becomes the text null, which never matches.
     */
    val meetingLink: String
        get() = MEETING_FILTER.find(description.toString())?.value ?: ""

    val isMeetingEvent: Boolean
        get() = meetingLink.isNotEmpty()

    /**
     * The first ten-digit run in the link, or null when there is no link.
     */
    val meetingId: String?
        get() = if (isMeetingEvent) MEETING_ID.find(meetingLink)?.value else null

    /**
     * Both bounds are strict, so at exactly the start or end time the meeting counts as not
     * running.
     */
    val isMeetingRunning: Boolean
        get() = if (isMeetingEvent.not()) {
            false
        } else {
            val currentTime = Calendar.getInstance().time
            currentTime.after(eventStartDate) && currentTime.before(eventEndDate)
        }

    /**
     * Keeps the text before the first Id: marker, trimmed; for example Agenda followed by Id:
     * 1234567890 gives Agenda.
     */
    val userDescription: String
        get() = if (description.isNullOrEmpty()) "" else description.substringBefore(DESCRIPTION_DELIMITER)
            .trim()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(calendarId)
            writeString(ownerAccount)
            writeString(title)
            writeString(description)
            writeSerializable(eventStartDate)
            writeSerializable(eventEndDate)
            // A 0 flag marks null attendees, so an empty list (flag 1, count 0) comes back as an
            // empty list, not null.
            if (attendees == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(attendees!!.size)
                for (attendee in attendees!!) {
                    attendee.writeToParcel(parcel, flags)
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimeCalendarEvent> {
            override fun createFromParcel(parcel: Parcel): ChimeCalendarEvent {
                return ChimeCalendarEvent(
                    id = parcel.readString()!!,
                    calendarId = parcel.readString()!!,
                    ownerAccount = parcel.readString()!!,
                    title = parcel.readString(),
                    description = parcel.readString(),
                    eventStartDate = parcel.readSerializable() as Date,
                    eventEndDate = parcel.readSerializable() as Date,
                    attendees = if (parcel.readInt() == 0) {
                        null
                    } else {
                        ArrayList<ChimeCalendarAttendee>().apply {
                            // The count is read once, when the range is built, before any attendee
                            // is read.
                            for (i in 0 until parcel.readInt()) {
                                add(ChimeCalendarAttendee.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
                )
            }

            override fun newArray(size: Int): Array<ChimeCalendarEvent?> {
                return arrayOfNulls(size)
            }
        }

        private const val DESCRIPTION_DELIMITER = "Id:"
        private val MEETING_ID = "[0-9]{10}".toRegex()
        /**
         * Matches an https link whose host ends in the meet suffix, followed by a ten-digit id;
         * the id pattern is spliced in from MEETING_ID.
         */
        private val MEETING_FILTER = "https://.*-meet\\.example/$MEETING_ID".toRegex()
    }
}
