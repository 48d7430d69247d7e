/*
 * Builds the settings of the notification channel for Chime chat messages. It ties a new
 * ChannelInfo to ChimeChannelIntent.Message, sets its name string, default importance and the
 * system's default notification sound, and then lets the shared softphone channel factory add
 * badge, lights and vibration.
 */
package cz.dorvezo.softphone.chime.notification.channel

import android.media.RingtoneManager

import androidx.core.app.NotificationManagerCompat

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory

class ChimeChannelFactory {
    companion object {

        /** Channel of the chat messages received in a Chime meeting. */
        @JvmStatic
        fun chimeMessage(): ChannelInfo {
            // Each call returns a fresh ChannelInfo, so callers can change it without touching
            // another caller's copy.
            val chimeMessageChannel = ChannelInfo(ChimeChannelIntent.Message)
            chimeMessageChannel.nameResId = R.string.channel_chime_messages
            chimeMessageChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            chimeMessageChannel.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            SoftphoneChannelFactory.addBadgeLightsVibration(chimeMessageChannel)

            return chimeMessageChannel
        }
    }
}
