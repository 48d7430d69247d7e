/*
 * Holds one dial-in number as a Parcelable. The number is written first and the description
 * second, and both must be non-null.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI

/**
 * A dial-in (PSTN) number of a meeting room and its description (e.g. the country).
 */
data class ChimePstnPhoneNumberInfo @JNI constructor(
    @field:JNI val phoneNumber: String,
    @field:JNI val description: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The write order must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(phoneNumber)
        dest.writeString(description)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChimePstnPhoneNumberInfo> {
            // The !! reads rely on both strings having been written non-null.
            override fun createFromParcel(source: Parcel) =
                ChimePstnPhoneNumberInfo(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int): Array<ChimePstnPhoneNumberInfo?> = arrayOfNulls(size)
        }
    }
}
