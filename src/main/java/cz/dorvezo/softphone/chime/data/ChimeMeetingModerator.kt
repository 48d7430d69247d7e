/*
 * Holds a meeting room moderator that can be passed between components as a Parcelable. All three
 * fields are written and read in the same order and must not be null.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A moderator of a meeting room: the Chime account [id], its [displayName] and [cloudUsername].
 */
data class ChimeMeetingModerator @JNI constructor(
    @field:JNI val id: String,
    @field:JNI val displayName: String,
    @field:JNI val cloudUsername: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The order id, displayName, cloudUsername must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(displayName)
        dest.writeString(cloudUsername)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimeMeetingModerator> {
            // Each !! relies on writeToParcel having written a non-null string in that position.
            override fun createFromParcel(source: Parcel) =
                ChimeMeetingModerator(source.readString()!!, source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<ChimeMeetingModerator?> = arrayOfNulls(size)
        }
    }
}
