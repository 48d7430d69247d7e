/*
 * Declares the chat conversation view's contract: the calls a controller makes to resize it,
 * refill it and gate sending, plus the Listener events the view raises to its observers.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.softphone.chime.data.ChimeChatMessage

interface ChimeConversationFragmentViewMvx : ObservableViewMvx<ChimeConversationFragmentViewMvx.Listener> {

    fun updateSize()

    /**
     * With the defaults, no further page is available and the list is not scrolled by any offset.
     */
    fun updateDataChanged(messages: List<ChimeChatMessage>, nextPageAvailable: Boolean = false, newAddedItemSize: Int = 0)

    fun enableSendMessageView(enable: Boolean)

    fun showMessageLengthWarning(overlong: Int)

    interface Listener {

        fun onBottomSheetCollapsed()

        fun onLoadPreviousPage()

        fun onSendMessageClicked(message: String)

        fun onMessageInput(input: String)
    }
}
