/*
 * Holds one meeting room's settings and state, gives it equality by value, and lets it travel
 * through an Android Parcel. writeToParcel and Creator.createFromParcel share one field order, and
 * that order is the wire format, so a change to one must be matched in the other. Enums are
 * written as their constant names and rebuilt with valueOf. The moderator and phone number arrays
 * are written as a count followed by each element's own parcel data.
 */
package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * Every property has a default, so a no-argument construction is possible. The two array
 * properties are why equals and hashCode are overridden: a data class compares arrays by
 * reference, so two rooms with equal array contents would otherwise differ.
 */
data class ChimeMeetingRoom @JNI constructor(
    @field:JNI var id: Long = 0L,
    @field:JNI var name: String = "",
    @field:JNI var password: String = "",
    @field:JNI var pstnPassword: Long = 0L,
    @field:JNI var pstnPin: Long = 0L,
    @field:JNI var createdBy: String = "",
    @field:JNI var recordingCreatedBy: String = "",
    @field:JNI var personal: Boolean = false,
    @field:JNI var lockedMeetingSession: Boolean = false,
    @field:JNI var lockedScreenSharing: Boolean = false,
    @field:JNI var lockedScreenSharingSession: Boolean = false,
    @field:JNI var chatHistoryEnabled: Boolean = false,
    @field:JNI var mediaRegion: String = "",
    @field:JNI var moderatorRequired: Boolean = true,
    @field:JNI var passwordRequired: PasswordRequiredType = PasswordRequiredType.Unknown,
    @field:JNI var expiresAt: Double = 0.0,
    @field:JNI var recordingStartedAt: Double = 0.0,
    @field:JNI var startedAt: Double = 0.0,
    @field:JNI var myRole: UserRole = UserRole.NONE,
    @field:JNI var invitationLink: String = "",
    @field:JNI var version: Long = 0L,
    @field:JNI var moderators: Array<ChimeMeetingModerator> = arrayOf(),
    @field:JNI var pstnPhoneNumbers: Array<ChimePstnPhoneNumberInfo> = arrayOf()
) : Parcelable {

    /**
     * The result is true only if every property matches. Arrays are compared by content, which
     * relies on the element types' own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChimeMeetingRoom) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (password != other.password) return false
        if (pstnPassword != other.pstnPassword) return false
        if (pstnPin != other.pstnPin) return false
        if (createdBy != other.createdBy) return false
        if (recordingCreatedBy != other.recordingCreatedBy) return false
        if (personal != other.personal) return false
        if (lockedMeetingSession != other.lockedMeetingSession) return false
        if (lockedScreenSharing != other.lockedScreenSharing) return false
        if (lockedScreenSharingSession != other.lockedScreenSharingSession) return false
        if (chatHistoryEnabled != other.chatHistoryEnabled) return false
        if (mediaRegion != other.mediaRegion) return false
        if (moderatorRequired != other.moderatorRequired) return false
        if (passwordRequired != other.passwordRequired) return false
        // compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which matches how
        // Double.hashCode behaves, so equals and hashCode stay consistent.
        if (expiresAt.compareTo(other.expiresAt) != 0) return false
        if (recordingStartedAt.compareTo(other.recordingStartedAt) != 0) return false
        if (startedAt.compareTo(other.startedAt) != 0) return false
        if (myRole != other.myRole) return false
        if (invitationLink != other.invitationLink) return false
        if (!moderators.contentEquals(other.moderators)) return false
        if (!pstnPhoneNumbers.contentEquals(other.pstnPhoneNumbers)) return false
        return version == other.version
    }

    /**
     * Uses the same properties as equals and folds them with the usual multiply-by-31 step, so
     * rooms that are equal get equal hashes. Int overflow simply wraps. The field order differs
     * slightly from equals, which does not affect correctness.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + pstnPassword.hashCode()
        result = 31 * result + pstnPin.hashCode()
        result = 31 * result + createdBy.hashCode()
        result = 31 * result + recordingCreatedBy.hashCode()
        // Booleans add 1 or 0. For example, personal = true adds 1 after the running result is
        // multiplied by 31.
        result = 31 * result + (if (personal) 1 else 0)
        result = 31 * result + (if (lockedMeetingSession) 1 else 0)
        result = 31 * result + (if (lockedScreenSharing) 1 else 0)
        result = 31 * result + (if (lockedScreenSharingSession) 1 else 0)
        result = 31 * result + (if (chatHistoryEnabled) 1 else 0)
        result = 31 * result + mediaRegion.hashCode()
        result = 31 * result + (if (moderatorRequired) 1 else 0)
        result = 31 * result + passwordRequired.hashCode()
        result = 31 * result + expiresAt.hashCode()
        result = 31 * result + recordingStartedAt.hashCode()
        result = 31 * result + startedAt.hashCode()
        result = 31 * result + myRole.hashCode()
        result = 31 * result + invitationLink.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + moderators.contentHashCode()
        result = 31 * result + pstnPhoneNumbers.contentHashCode()
        return result
    }

    /**
     * Returns 0, so no content-description flag bits are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the properties in a fixed sequence that createFromParcel reads back one-for-one.
     * Inserting, removing or reordering a write without doing the same in the reader shifts every
     * later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(password)
        dest.writeLong(pstnPassword)
        dest.writeLong(pstnPin)
        dest.writeString(createdBy)
        dest.writeString(recordingCreatedBy)
        // Booleans travel as ints, 1 for true and 0 for false.
        dest.writeInt(if (personal) 1 else 0)
        dest.writeInt(if (lockedMeetingSession) 1 else 0)
        dest.writeInt(if (lockedScreenSharing) 1 else 0)
        dest.writeInt(if (lockedScreenSharingSession) 1 else 0)
        dest.writeInt(if (chatHistoryEnabled) 1 else 0)
        dest.writeString(mediaRegion)
        dest.writeInt(if (moderatorRequired) 1 else 0)
        // Writing the enum by name means renaming a constant breaks reading. valueOf throws
        // IllegalArgumentException on a name it does not know.
        dest.writeString(passwordRequired.name)
        dest.writeDouble(expiresAt)
        dest.writeDouble(recordingStartedAt)
        dest.writeDouble(startedAt)
        dest.writeString(myRole.name)
        dest.writeString(invitationLink)
        dest.writeLong(version)
        // The count comes first so the reader knows how many elements to build. For example, two
        // moderators write 2 and then two moderator records. An empty array writes only 0.
        dest.writeInt(moderators.size)
        moderators.forEach { it.writeToParcel(dest, flags) }
        dest.writeInt(pstnPhoneNumbers.size)
        pstnPhoneNumbers.forEach { it.writeToParcel(dest, flags) }
    }

    class Creator : Parcelable.Creator<ChimeMeetingRoom> {
        /**
         * Reads values back in exactly the writer's order. The first fifteen are read into locals,
         * and the rest are read inside the named arguments.
         */
        override fun createFromParcel(source: Parcel): ChimeMeetingRoom {
            val id = source.readLong()
            // !! throws NullPointerException if a null string is read. The writer only writes
            // non-null String properties.
            val name = source.readString()!!
            val password = source.readString()!!
            val pstnPassword = source.readLong()
            val pstnPin = source.readLong()
            val createdBy = source.readString()!!
            val recordingCreatedBy = source.readString()!!
            // Any nonzero int is read as true.
            val personal = source.readInt() != 0
            val lockedMeetingSession = source.readInt() != 0
            val lockedScreenSharing = source.readInt() != 0
            val lockedScreenSharingSession = source.readInt() != 0
            val chatHistoryEnabled = source.readInt() != 0
            val mediaRegion = source.readString()!!
            val moderatorRequired = source.readInt() != 0
            val passwordRequired = PasswordRequiredType.valueOf(source.readString()!!)
            // Kotlin evaluates named arguments in the order they appear here. That keeps the
            // readDouble, readString and readLong calls below in step with writeToParcel, so their
            // textual order must not change.
            return ChimeMeetingRoom(
                id = id,
                name = name,
                password = password,
                pstnPassword = pstnPassword,
                pstnPin = pstnPin,
                createdBy = createdBy,
                recordingCreatedBy = recordingCreatedBy,
                personal = personal,
                lockedMeetingSession = lockedMeetingSession,
                lockedScreenSharing = lockedScreenSharing,
                lockedScreenSharingSession = lockedScreenSharingSession,
                chatHistoryEnabled = chatHistoryEnabled,
                mediaRegion = mediaRegion,
                moderatorRequired = moderatorRequired,
                passwordRequired = passwordRequired,
                expiresAt = source.readDouble(),
                recordingStartedAt = source.readDouble(),
                startedAt = source.readDouble(),
                myRole = UserRole.valueOf(source.readString()!!),
                invitationLink = source.readString()!!,
                version = source.readLong(),
                moderators = Array(source.readInt()) {
                    // Array calls this initializer once per index, from 0 upward, and each call
                    // consumes one moderator record from the parcel. A count of 0 reads nothing.
                    ChimeMeetingModerator.CREATOR.createFromParcel(source)
                },
                pstnPhoneNumbers = Array(source.readInt()) {
                    // Runs only after every moderator has been read, because this count follows
                    // them in the parcel.
                    ChimePstnPhoneNumberInfo.CREATOR.createFromParcel(source)
                }
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<ChimeMeetingRoom?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChimeMeetingRoom> = Creator()
    }
}
