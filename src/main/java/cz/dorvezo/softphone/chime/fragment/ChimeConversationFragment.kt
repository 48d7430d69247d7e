/*
 * Shows one meeting's chat as a bottom-sheet dialog by connecting a view implementation and a
 * presenter. onCreate reads the meeting id, locks the activity to portrait and builds the
 * presenter over the shared meeting controller's chat storage. onCreate must run first, because
 * onCreateView asks that presenter for paging state when it builds the view. onCreateView then
 * starts loading, observes the presenter's message stream and feeds each emission into the view.
 * View callbacks route typing to length checks, sending to the controller and scrolling back to
 * paging.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import cz.dorvezo.app.Application
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.controller.ChatMessages
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.interfaces.OnDismissListener
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeConversationFragmentViewMvxImpl
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler
import cz.dorvezo.util.ToastUtil

class ChimeConversationFragment : BottomSheetDialogFragment(),
    ChimeConversationFragmentViewMvx.Listener,
    ChimeConversationFragmentPresenter.Listener,
    ClientFragment<OnDismissListener> {

    companion object {
        const val TAG = "ChimeConversationFragment"
        const val MEETING_ID = "meeting_id"
    }

    private lateinit var meetingController: MeetingController
    /**
     * Stays 0 when there are no arguments or the key is absent, and 0 is then passed on to every
     * load.
     */
    private var meetingId: Long = 0
    private lateinit var chimeConversationFragmentViewMvx: ChimeConversationFragmentViewMvx
    private lateinit var conversationPresenter: ChimeConversationFragmentPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        meetingId = arguments?.getLong(MEETING_ID) ?: 0
        // Changes the hosting activity's orientation, so it affects more than this dialog.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setStyle(STYLE_NORMAL, R.style.ChimeBottomSheetDialogTheme)
        meetingController = MeetingController.getInstance()
        conversationPresenter = ChimeConversationFragmentPresenter(this, meetingController.chimeChatStorage)
        conversationPresenter.registerListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Tells the view at creation whether older messages can be fetched.
        val messagesAreLoadable = conversationPresenter.isNextPageAvailable()
        chimeConversationFragmentViewMvx = ChimeConversationFragmentViewMvxImpl(
            inflater,
            container,
            meetingController::getAttendeeName,
            messagesAreLoadable
        )
        chimeConversationFragmentViewMvx.registerListener(this@ChimeConversationFragment)
        // Resizes the dialog window when the soft keyboard opens.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Loading starts before observing; the observer is tied to the view lifecycle, so it stops
        // with onDestroyView.
        conversationPresenter.loadMessages(meetingId)
        conversationPresenter.chatMessages.observe(viewLifecycleOwner, ::onLoadMessagesResponse)
        // Opening the chat counts as reading it: unread state and all chat notifications are
        // cleared.
        conversationPresenter.clearUnreadMessages()
        Application.getService(ChimeNotificationHandler::class.java).cancelAllChimeMessageNotifications()
        return chimeConversationFragmentViewMvx.rootView
    }

    override fun getParentInterface(): OnDismissListener? {
        return getParentInterface(OnDismissListener::class.java, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The parent is told on every view teardown, and collapsing the sheet leads here through
        // dismiss().
        getParentInterface()?.onDismiss()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Lets the view recompute its size once restored state has been applied.
        chimeConversationFragmentViewMvx.updateSize()
    }

    override fun onMessageInput(input: String) {

        // The presenter returns how many characters the input exceeds the limit by. Sending is
        // enabled only for non-blank input with 0 excess, so "   " keeps it disabled even at 0.
        val numberOfCharactersOverLength = conversationPresenter.checkInputOverlong(input)
        val shouldEnableSendMessage = !input.isNullOrBlank() && numberOfCharactersOverLength == 0
        chimeConversationFragmentViewMvx.enableSendMessageView(shouldEnableSendMessage)
        // The excess count is always forwarded, including 0.
        chimeConversationFragmentViewMvx.showMessageLengthWarning(numberOfCharactersOverLength)
    }

    override fun onSendMessageClicked(message: String) {
        meetingController.sendChatMessage(message)
    }

    override fun onLoadPreviousPage() {
        conversationPresenter.loadPreviousPage(meetingId)
    }

    override fun onBottomSheetCollapsed() {
        dismiss()
    }

    private fun updateDataChanged(
        chimeMessageStates: List<ChimeChatMessage>,
        messagesAreLoadable: Boolean,
        newlyAddedMessagesCount: Int
    ) {
        chimeConversationFragmentViewMvx.updateDataChanged(
            chimeMessageStates,
            messagesAreLoadable,
            newlyAddedMessagesCount
        )
    }

    /**
     * A non-empty error is shown as it is; an empty one falls back to a generic "can't fetch
     * messages" text.
     */
    override fun onError(error: String) {
        if (error.isNotEmpty()) {
            ToastUtil.longToast(error)
        } else if (error.isNullOrEmpty()) {
            ToastUtil.longToast(R.string.chime_meeting_cant_fetch_messages)
        }
    }

    /**
     * Each emission sends the full list, along with fresh paging availability and the presenter's
     * newly-added count.
     */
    private fun onLoadMessagesResponse(chatMessages: ChatMessages) {
        val messages = chatMessages.states
        val messagesAreLoadable = conversationPresenter.isNextPageAvailable()
        updateDataChanged(messages, messagesAreLoadable, conversationPresenter.newlyAddedMessagesCount)
    }
}
