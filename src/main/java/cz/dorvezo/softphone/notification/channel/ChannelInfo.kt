/*
 * Holds the settings for one notification channel, with defaults for every field except the
 * channel intent. describeContents turns those settings into one string. The nested Importance and
 * Visibility annotations limit the matching Int fields to the platform's importance and
 * lock-screen visibility constants.
 */
package cz.dorvezo.softphone.notification.channel

import android.app.Notification
import android.app.Notification.VISIBILITY_PRIVATE
import android.app.Notification.VISIBILITY_PUBLIC
import android.app.Notification.VISIBILITY_SECRET
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.NotificationManager.IMPORTANCE_MIN
import android.app.NotificationManager.IMPORTANCE_NONE
import android.net.Uri
import android.os.Build

import androidx.annotation.IntDef
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes

/**
 * Equality and hashCode cover all eight constructor properties, including the mutable ones, so
 * changing a field alters an instance's hash.
 */
data class ChannelInfo(
    val channelIntent: ChannelIntent<*>,
    @StringRes var nameResId: Int = -1,
    @Importance var importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
    @Visibility var lockScreenVisibility: Int = Notification.VISIBILITY_PUBLIC,
    var useLights: Boolean = false,
    var useVibration: Boolean = false,
    var showBadge: Boolean = false,
    var sound: Uri? = null
) {

    /**
     * Builds a single string from the channel's settings.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun describeContents(): String {
        // Values are joined with no separator and nameResId is left out; importance 3 then
        // visibility 1 gives "31", and a null sound adds the text "null".
        return "${channelIntent::class.java.name}" +
                "${channelIntent.name}" +
                "$importance" +
                "$lockScreenVisibility" +
                "$sound" +
                "$useLights" +
                "$useVibration" +
                "$showBadge"
    }

    /**
     * Source retention means only lint checks these values; any Int still compiles and runs.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [IMPORTANCE_NONE,
            IMPORTANCE_MIN,
            IMPORTANCE_LOW,
            IMPORTANCE_DEFAULT,
            IMPORTANCE_HIGH]
    )
    annotation class Importance

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [VISIBILITY_PUBLIC,
            VISIBILITY_PRIVATE,
            VISIBILITY_SECRET]
    )
    annotation class Visibility
}
