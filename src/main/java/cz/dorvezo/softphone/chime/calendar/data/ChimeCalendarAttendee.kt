/*
 * Holds one invitee of a calendar event. It is parcelled as name, then e-mail, where the name may
 * be null and the e-mail may not.
 */
package cz.dorvezo.softphone.chime.calendar.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * An invitee of a calendar event.
 */
data class ChimeCalendarAttendee @JNI constructor(
    @field:JNI val name: String?,
    @field:JNI val email: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(email)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimeCalendarAttendee> {
            // The name may come back null; the e-mail is read with !! because it was written
            // non-null.
            override fun createFromParcel(source: Parcel) = ChimeCalendarAttendee(source.readString(), source.readString()!!)

            override fun newArray(size: Int): Array<ChimeCalendarAttendee?> = arrayOfNulls(size)
        }
    }
}
