/*
 * Inflates the chat sheet and wires its list, cancel, send and compose views so that user actions
 * go to every registered Listener. A global layout callback resizes the sheet whenever the hidden
 * part of the window changes. updateSize must run once the root sits inside a CoordinatorLayout,
 * so that the bottom sheet's peek height is also set. updateDataChanged refills the adapter,
 * scrolls to keep position, then ends the pending page load.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeConversationBinding
import cz.dorvezo.softphone.chime.adapter.ChimeBaseAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeConversationAdapter
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.utils.ListItemDecoration
import cz.dorvezo.softphone.chime.utils.RecyclerViewScrollListener
import cz.dorvezo.softphone.chime.utils.getLayoutManager

class ChimeConversationFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    getAttendeeName: ((String) -> String?),
    nextPageAvailable: Boolean
) : BaseObservableViewMvx<ChimeConversationFragmentViewMvx.Listener>(),
    ChimeConversationFragmentViewMvx,
    ChimeBaseAdapter.Listener {

    /**
     * Stays null until updateSize runs; before that, resizing changes only the root height.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val chimeConversationBinding: ChimeConversationBinding
    private val conversationAdapter: ChimeConversationAdapter
    private val scrollListener: RecyclerViewScrollListener
    /**
     * Last hidden height seen by the layout callback; the sheet is resized only when this value
     * changes.
     */
    private var oldDifference = -1
    private val threshHold = AndroidUtil.getDimension(R.dimen.chime_meeting_keyboard_visible_thresh_hold)
    /**
     * Returned by isNextPageAvailable and replaced on each updateDataChanged call.
     */
    private var nextPageAvailable: Boolean = nextPageAvailable
    override fun isNextPageAvailable() = nextPageAvailable

    init {
        chimeConversationBinding = ChimeConversationBinding.inflate(inflater, container, false)
        rootView = chimeConversationBinding.root
        chimeConversationBinding.root.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            // The hidden height is the full window height minus the visible frame, which shrinks
            // when, for example, the soft keyboard opens. With 2000 and 1200, rootDiff is 800:
            // above threshHold the sheet gets 1200, otherwise it gets the default three quarters
            // of the screen.
            val rootDiff = chimeConversationBinding.root.rootView.height - r.height()
            if (rootDiff != oldDifference) {
                if (rootDiff > threshHold) {
                    updateViewSize(bottomSheetBehavior, r.height())
                } else {
                    updateViewSize(bottomSheetBehavior)
                }
            }
            oldDifference = rootDiff
        }
        // Asks listeners for older messages; updateDataChanged calls loadingComplete to end that
        // load.
        scrollListener = RecyclerViewScrollListener(loadingCallback = { loadPreviousPage() })

        conversationAdapter = ChimeConversationAdapter(
            context,
            getAttendeeName,
            this
        )

        chimeConversationBinding.conversationListView.addOnScrollListener(scrollListener)
        chimeConversationBinding.conversationListView.layoutManager = getLayoutManager(context, RecyclerView.VERTICAL)
        chimeConversationBinding.conversationListView.isNestedScrollingEnabled = false
        chimeConversationBinding.conversationListView.addItemDecoration(
            ListItemDecoration(
                top = AndroidUtil.getDimension(R.dimen.chime_meeting_chat_message_item_top_margin)
            )
        )
        chimeConversationBinding.conversationListView.adapter = conversationAdapter

        // Cancel only notifies listeners; collapsing the sheet is left to them.
        chimeConversationBinding.cancelView.setOnClickListener {
            listeners.forEach {
                it.onBottomSheetCollapsed()
            }
        }
        chimeConversationBinding.sendMessageView.setOnClickListener {
            onSendMessageClicked()
        }
        chimeConversationBinding.composeMessageView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Sends the whole current text on every edit, including the empty text left when
            // onSendMessageClicked clears the field.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listeners.forEach {
                    it.onMessageInput(s.toString())
                }
            }

        })
        // Sending starts disabled; only a caller's enableSendMessageView(true) turns it on.
        enableSendMessageView(false)

    }

    override fun updateSize() {
        (rootView.parent as View).layoutParams.let {
            @Suppress("UNCHECKED_CAST")
            bottomSheetBehavior =
                (it as CoordinatorLayout.LayoutParams).behavior as BottomSheetBehavior<View>?
        }
        updateViewSize(bottomSheetBehavior)
        // With dragging off, the user cannot drag the sheet to resize or dismiss it.
        bottomSheetBehavior?.isDraggable = false
    }

    override fun updateDataChanged(messages: List<ChimeChatMessage>, nextPageAvailable: Boolean, newAddedItemSize: Int) {
        // The flag is stored first, then the list is refilled and scrolled, and loadingComplete
        // runs last, once the new data is in place.
        this.nextPageAvailable = nextPageAvailable
        conversationAdapter.refreshData(messages)
        scrollListToPosition(newAddedItemSize)
        scrollListener.loadingComplete()
    }

    override fun enableSendMessageView(enable: Boolean) {
        chimeConversationBinding.sendMessageView.run {
            isEnabled = enable
            alpha = if (enable) 1.0f else 0.5f
        }
    }

    override fun showMessageLengthWarning(overlong: Int) {
        chimeConversationBinding.composeMessageWarningView.text =
            if (overlong > 0) AndroidUtil.getResources().getString(R.string.chime_chat_message_length_warning, overlong) else ""
    }

    private fun updateViewSize(
        bottomSheetBehavior: BottomSheetBehavior<View>?,
        sheetHeight: Int = 0
    ) {
        var height = sheetHeight
        // Zero or less means no measured height, so three quarters of the screen is used: 2400
        // gives 1800. Multiplying before dividing keeps integer precision.
        if (height <= 0) {
            height = AndroidUtil.getScreenHeight() * 3 / 4
        }
        bottomSheetBehavior?.peekHeight = height
        updateViewSize(height)
    }

    private fun updateViewSize(height: Int) {
        val lp = rootView.layoutParams
        lp.height = height
        rootView.layoutParams = lp
    }

    private fun onSendMessageClicked() {
        val messageText = chimeConversationBinding.composeMessageView.text
        // The text is copied to a String before clear, because clear empties the same Editable.
        // Clearing also fires onMessageInput with empty text before listeners get
        // onSendMessageClicked.
        val messageString = messageText.toString()
        messageText.clear()
        listeners.forEach {
            it.onSendMessageClicked(messageString)
        }
    }

    private fun loadPreviousPage() {
        listeners.forEach {
            it.onLoadPreviousPage()
        }
    }

    private fun scrollListToPosition(scrollTo: Int) {
        val layoutManager = chimeConversationBinding.conversationListView.layoutManager as LinearLayoutManager
        // When no item is visible, -1 is clamped to 0. Adding the new item count keeps the same
        // messages in view if those items were inserted above: last visible 5 plus 20 added
        // scrolls to 25.
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition().let { if (it < 0) 0 else it }
        val scrollToPosition = lastVisibleItemPosition + scrollTo
        // The scroll is posted, so it runs after the current refresh call returns rather than
        // during it.
        chimeConversationBinding.conversationListView.post {
            chimeConversationBinding.conversationListView.scrollToPosition(scrollToPosition)
        }
    }
}
