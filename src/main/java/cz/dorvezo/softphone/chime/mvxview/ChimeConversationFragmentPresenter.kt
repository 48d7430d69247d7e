/*
 * Fetches a meeting's chat history backwards, page by page, into ChimeChatStorage. The storage
 * owns the messages, the paging cursor and the unread count that this class exposes. loadMessages
 * asks the storage whether a page is needed. loadPreviousPage requests the page starting at the
 * storage's nextPageStart and hands the response back to the storage. The loading flag stops
 * overlapping requests.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.chime.controller.ChatMessages
import cz.dorvezo.softphone.chime.controller.ChimeChatStorage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

/**
 * Loads the chat messages of a meeting page by page into the meeting's chat storage.
 */
class ChimeConversationFragmentPresenter(
    lifecycleOwner: LifecycleOwner,
    private val chimeChatStorage: ChimeChatStorage
) : BaseObservablePresenterMvx<ChimeConversationFragmentPresenter.Listener>(lifecycleOwner) {

    companion object {
        /** The longest chat message that is sent, in characters. */
        const val MAX_MESSAGE_LENGTH = 1000
    }

    interface Listener {
        fun onError(error: String)
    }

    private val meetingHandler = ChimeMeetingHandler.getInstance()
    private var loading = false

    val chatMessages: LiveData<ChatMessages>
        get() = chimeChatStorage.chatMessages

    val newlyAddedMessagesCount: Int
        get() = chimeChatStorage.newlyAddedMessagesCount

    fun isNextPageAvailable(): Boolean = chimeChatStorage.isNextPageAvailable

    fun loadMessages(meetingId: Long) {
        // The storage decides, given the page size, whether a first page should be loaded.
        if (chimeChatStorage.shouldLoadMessages(ChimeMeetingHandler.MAX_PAGE_SIZE)) {
            loadPreviousPage(meetingId)
        }
    }

    fun loadPreviousPage(meetingId: Long) {
        // A call made while a request is outstanding is ignored. Both the success and the error
        // callbacks clear the flag.
        if (loading || !isNextPageAvailable()) {
            return
        }
        loading = true
        meetingHandler.getMessages(meetingId, chimeChatStorage.nextPageStart, { messages, pageStart, notBefore, recent ->
            loading = false
            chimeChatStorage.onGetMessagesResponse(messages, pageStart, notBefore, recent)
        }, ::onLoadError)
    }

    private fun onLoadError(info: StatusInfo) {
        loading = false
        // report the end of loading so that the list stops waiting for the page
        chimeChatStorage.notifyUpdate()
        listeners.forEach { it.onError(info.message) }
    }

    fun clearUnreadMessages() {
        chimeChatStorage.clearUnreadMessages()
    }

    /**
     * Returns how many characters go past the limit, or 0 when within it. For example, 1003
     * characters gives 3 and 400 gives 0.
     */
    fun checkInputOverlong(input: String): Int = (input.length - MAX_MESSAGE_LENGTH).coerceAtLeast(0)
}
