/*
 * Plays one of three named meeting sounds by fetching a media player for that name from the tones
 * directory and starting it at once.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.annotation.StringDef
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ringtone.RingtoneHandler
import java.io.File

class MeetingSFX {
    companion object {
        const val RECORDING_STARTED = "recording_started"
        const val RECORDING_IN_PROGRESS = "recording_in_progress"
        const val ATTENDEE_JOINS = "attendee_joins"

        /**
         * This source-only marker limits play's argument to the three constants above.
         */
        @Retention(AnnotationRetention.SOURCE)
        @StringDef(RECORDING_STARTED, RECORDING_IN_PROGRESS, ATTENDEE_JOINS)
        annotation class Sound
    }
    private val tonesDirectory = File("chimetones")
    fun play(@Sound sound: String) {
        RingtoneHandler.getInstance().getMediaPlayer(AndroidUtil.getContext(), tonesDirectory, sound, 0).start()
    }
}
