/*
 * Builds preset ChannelInfo objects, one per softphone notification channel. Each factory method
 * makes a new ChannelInfo keyed by a SoftphoneChannelIntent, sets a name string resource and an
 * importance level, and most also call addBadgeLightsVibration. No state is shared between calls,
 * so each call returns an independent object the caller may still change. message and
 * silentMessage both use the Message intent, so they are two settings for the same channel.
 */
package cz.dorvezo.softphone.notification.channel.impl

import android.net.Uri

import androidx.core.app.NotificationManagerCompat

import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.notification.channel.ChannelInfo

class SoftphoneChannelFactory {
    companion object {

        /** Creates the default Message channel with the given sound.  */
        @JvmStatic
        fun message(soundUri: Uri?): ChannelInfo {
            val messageChannel = ChannelInfo(SoftphoneChannelIntent.Message)
            messageChannel.nameResId = R.string.channel_messages
            messageChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            // soundUri is stored exactly as passed, including null.
            messageChannel.sound = soundUri
            addBadgeLightsVibration(messageChannel)

            return messageChannel
        }

        /** Creates a low importance Message channel without a custom sound. */
        @JvmStatic
        fun silentMessage(): ChannelInfo {
            // Same intent and name as message(), but with LOW instead of DEFAULT importance and no
            // sound assigned.
            val messageChannel = ChannelInfo(SoftphoneChannelIntent.Message)
            messageChannel.nameResId = R.string.channel_messages
            messageChannel.importance = NotificationManagerCompat.IMPORTANCE_LOW
            addBadgeLightsVibration(messageChannel)

            return messageChannel
        }

        /** Info channel is used to display general app notifications  */
        @JvmStatic
        fun info(): ChannelInfo {
            val infoChannel = ChannelInfo(SoftphoneChannelIntent.Info)
            infoChannel.nameResId = R.string.info
            infoChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            addBadgeLightsVibration(infoChannel)

            return infoChannel
        }

        /** This channel is used to display a notification about an incoming call.
         */
        @JvmStatic
        fun callIncoming(): ChannelInfo {
            // Neither this channel nor callInProgress calls addBadgeLightsVibration, so their
            // lights, badge and vibration flags keep ChannelInfo's own defaults.
            val callIncomingChannel = ChannelInfo(SoftphoneChannelIntent.CallIncoming)
            callIncomingChannel.nameResId = R.string.channel_calls_incoming
            // HIGH importance is used only here and in callPush; every other channel uses DEFAULT
            // or LOW.
            callIncomingChannel.importance = NotificationManagerCompat.IMPORTANCE_HIGH

            return callIncomingChannel
        }

        /**
         * Used for sending notification that call is in progress
         */
        @JvmStatic
        fun callInProgress(): ChannelInfo {
            val callInProgressChannel = ChannelInfo(SoftphoneChannelIntent.CallInProgress)
            callInProgressChannel.nameResId = R.string.channel_call_in_progress
            callInProgressChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT

            return callInProgressChannel
        }

        /**
         * Use this for sending missed call notifications to user.
         */
        @JvmStatic
        fun callMissed(): ChannelInfo {
            val callMissedChannel = ChannelInfo(SoftphoneChannelIntent.CallMissed)
            callMissedChannel.nameResId = R.string.channel_missed_calls
            callMissedChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            addBadgeLightsVibration(callMissedChannel)

            return callMissedChannel
        }

        /**
         * Channel used for incoming call push notifications.
         */
        @JvmStatic
        fun callPush(): ChannelInfo {
            val callPushChannel = ChannelInfo(SoftphoneChannelIntent.CallPush)
            callPushChannel.nameResId = R.string.channel_push
            callPushChannel.importance = NotificationManagerCompat.IMPORTANCE_HIGH
            addBadgeLightsVibration(callPushChannel)

            return callPushChannel
        }

        /**
         * Channel used to notify user about voicemails
         */
        @JvmStatic
        fun voiceMail(): ChannelInfo {
            val voiceMailChannel = ChannelInfo(SoftphoneChannelIntent.VoiceMail)
            voiceMailChannel.nameResId = R.string.channel_voicemails
            voiceMailChannel.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT
            addBadgeLightsVibration(voiceMailChannel)

            return voiceMailChannel
        }

        /**
         * Switches on the lights, badge and vibration flags of the given ChannelInfo in place and
         * returns nothing, so it can also be applied to a ChannelInfo built elsewhere.
         */
        @JvmStatic
        fun addBadgeLightsVibration(info: ChannelInfo) {
            info.useLights = true
            info.showBadge = true
            info.useVibration = true
        }
    }
}
