/*
 * Keeps the chat messages of one meeting in observable storage, sorted by creation time, together
 * with the unread messages that feed notifications and the cursor for loading older pages.
 * Messages arrive from three paths: local sends through addMessage, live data messages through
 * onMessageReceived and fetched pages through onGetMessagesResponse. All three funnel into
 * addChatMessages, which appends, re-sorts and records how many entries were added. Local sends
 * are later resolved in place by updateMessage or updateMessageFailed, matched on their local id.
 * clearStorage resets the messages, the unread list and the pagination state together.
 */
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData

import cz.dorvezo.ali.Json
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.MessageStatus
import cz.dorvezo.softphone.chime.handler.DataMessageHandler
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler
import cz.dorvezo.softphone.chime.utils.getParsedDate
import cz.dorvezo.softphone.chime.utils.getStringDateServer
import cz.dorvezo.softphone.notification.NotificationType
import cz.dorvezo.util.InternalLiveData

class ChimeChatStorage(
    private val meetingId: Long
) : DataMessageHandler.Listener {

    /**
     * Size growth of the list caused by the last add, e.g. 5 stored plus 2 added gives 2;
     * shouldLoadMessages overwrites it with the whole list size.
     */
    var newlyAddedMessagesCount = 0
        private set
    private val unreadMessages = ArrayList<ChimeChatMessage>()

    private val mutableChatMessages = InternalLiveData(ChatMessages())
    val chatMessages: LiveData<ChatMessages>
        get() = mutableChatMessages

    //Pagination
    private var nextMessagesPageAvailable = true
    /**
     * Starts empty; a null value is reported as "" through nextPageStart.
     */
    private var nextMessagesPageStart: String? = ""
    val nextPageStart: String
        get() = nextMessagesPageStart ?: ""
    val isNextPageAvailable: Boolean
        get() = nextMessagesPageAvailable

    fun addMessage(message: ChimeChatMessage) {
        addChatMessages(listOf(message))
    }

    fun clearUnreadMessages() {
        unreadMessages.clear()
    }

    /*
    * Notifications
    * */
    private fun showMessageNotification(messages: List<ChimeChatMessage>) {
        Application.getService(ChimeNotificationHandler::class.java).showChimeChatMessageNotification(
            messages = messages,
            chatId = meetingId.toString(),
            type = NotificationType.Chime
        )
    }

    private fun addChatMessages(messages: List<ChimeChatMessage>) {
        mutableChatMessages.updateValue { chatMessages ->
            val oldSize = chatMessages.internal.size
            chatMessages.internal.addAll(messages)
            // sortBy is stable, so messages with equal createdAt keep their insertion order.
            if (chatMessages.internal.size > 1) {
                chatMessages.internal.sortBy { it.createdAt.value }
            }
            newlyAddedMessagesCount = chatMessages.internal.size - oldSize
        }
    }


    /*
    * Pagination
    * */

    fun shouldLoadMessages(threshold: Int): Boolean {
        // Once states reaches the threshold, e.g. 50 of 50, loading stops and the count is set to
        // every stored message.
        if (mutableChatMessages.value?.states!!.size >= threshold) {
            newlyAddedMessagesCount = mutableChatMessages.value?.internal?.size ?: 0
            return false
        } else {
            return true
        }
    }

    /*
   * Message actions
   * */
    fun updateMessage(
        messageId: String,
        localMessageId: String,
        onUpdateMessage: (message: ChimeChatMessage) -> Unit
    ) {
        // Replaces each entry holding the local id with a copy carrying the server id and SENT
        // status, calling onUpdateMessage once per match.
        mutableChatMessages.updateValue { chatMessages ->
            chatMessages.internal.forEachIndexed { index, message ->
                if (message.id == localMessageId) {
                    val updated = message.copy(id = messageId, status = MessageStatus.SENT.value)
                    chatMessages.internal[index] = updated
                    onUpdateMessage(updated)
                }
            }
        }
    }

    /**
     * Leaves the local id in place so the failed entry can still be found by it.
     */
    fun updateMessageFailed(localMessageId: String) {
        mutableChatMessages.updateValue { chatMessages ->
            chatMessages.internal.forEachIndexed { index, message ->
                if (message.id == localMessageId) {
                    val failedMessage = message.copy(status = MessageStatus.FAILED.value)
                    chatMessages.internal[index] = failedMessage
                }
            }
        }
    }

    /**
     * DataMessageHandler.Listener
     * */

    override fun onMessageReceived(senderUserId: String?, body: Json.Dict?) {
        // A null body is ignored; a missing field or a null senderUserId throws through the !!
        // calls.
        if (body != null) {
            val messageId = body["chatMessageId"]?.asString()!!
            val senderName = body["displayName"]?.asString()!!
            val msgContent = body["content"]?.asString()!!
            val createdAt = body["createdAt"]?.asString()!!

            val date = Timestamp.fromDate(getParsedDate(createdAt))
            val chimeChatMessage =
                ChimeChatMessage(
                    messageId,
                    senderUserId!!,
                    senderName,
                    msgContent,
                    date
                )
            unreadMessages.add(chimeChatMessage)
            addChatMessages(listOf(chimeChatMessage))

            // With an observer the messages are treated as seen; without one the notification
            // lists every unread message collected since the last clear, not just this one.
            val shouldUpdateUI = mutableChatMessages.hasObservers()
            if (shouldUpdateUI) {
                unreadMessages.clear()
            } else if (!shouldUpdateUI) {
                showMessageNotification(unreadMessages)
            }
        }
    }

    /**
     * Adds the fetched messages that are not stored yet and updates the pagination state
     */
    fun onGetMessagesResponse(
        messages: Array<ChimeChatMessage>,
        pageStart: String,
        notBefore: String,
        recent: Boolean
    ) {
        val filteredMessages = ArrayList<ChimeChatMessage>()
        messages.forEach { message ->
            if (mutableChatMessages.value?.internal!!.none { it.id == message.id }) {
                if (recent) {
                    unreadMessages.add(message)
                }
                filteredMessages.add(message)
            }
        }
        // The cursor moves only for fetches without a notBefore bound; an empty pageStart marks
        // that no older page remains.
        if (notBefore.isEmpty()) {
            nextMessagesPageStart = pageStart
            nextMessagesPageAvailable = pageStart.isNotEmpty()
        }
        addChatMessages(filteredMessages)
    }

    /**
     * After sorting, the last entry has the latest createdAt, formatted in the server date format;
     * an empty list gives "".
     */
    fun getRecentMessageDate(): String {
        val messages = mutableChatMessages.value?.internal!!
        return if (messages.size > 0) {
            getStringDateServer(messages[messages.size - 1].createdAt.toDate())
        } else ""
    }

    /**
     * Skipped when nothing observes, so no update is pushed to an absent UI.
     */
    fun notifyUpdate() {
        if (mutableChatMessages.hasObservers()) {
            mutableChatMessages.notifyObservers()
        }
    }

    fun clearStorage() {
        mutableChatMessages.value?.internal?.clear()
        clearMessageData()
    }

    /**
     * Pagination returns to its initial state, so the next fetch starts from the first page, and
     * any shown chat notifications are cancelled.
     */
    private fun clearMessageData() {
        mutableChatMessages.value?.internal?.clear()
        unreadMessages.clear()
        nextMessagesPageAvailable = true
        nextMessagesPageStart = ""
        Application.getService(ChimeNotificationHandler::class.java).cancelAllChimeMessageNotifications()
    }
}
