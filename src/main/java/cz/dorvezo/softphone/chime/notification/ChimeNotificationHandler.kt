/*
 * Declares the service that shows and cancels Chime chat-message notifications, plus the group
 * name these notifications share.
 */
package cz.dorvezo.softphone.chime.notification

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Application
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.notification.impl.NotificationEmitter

/**
 * Notifications of the Chime meetings (chat messages of the current meeting).
 */
interface ChimeNotificationHandler : Application.Service {

    fun showChimeChatMessageNotification(messages: List<ChimeChatMessage>, chatId: String, type: NotificationEmitter.Type)

    fun cancelAllChimeMessageNotifications()

    companion object {
        // Built from the application id, so two apps with different ids get different group names.
        val CHIME_MESSAGE_GROUP_NAME: String = AndroidUtil.getApplicationId() + "_CHIME_MESSAGE_GROUP"
    }
}
