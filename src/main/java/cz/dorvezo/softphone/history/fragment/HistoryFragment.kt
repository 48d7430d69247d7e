/*
 * Shows the call history list, tying a view object and a presenter together and handing both to
 * the base class. onCreateView builds the presenter first, because the view is built from the
 * presenter's model, and then registers this fragment as a listener on both. A date-change
 * receiver is registered in onCreate and unregistered in onDestroy, and it asks for the list to be
 * refreshed. Deletes go through dialogs. When recording-protected calls are involved, these
 * dialogs add a delete-unprotected choice, and every choice that deletes also leaves edit mode.
 */
package cz.dorvezo.softphone.history.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import cz.dorvezo.ali.Log
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.history.HistoryDetailActivity
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.history.mvxview.HistoryFragmentViewPresenter
import cz.dorvezo.util.ViewUtil

class HistoryFragment : BaseHistoryFragment(), HistoryFragmentViewMvx.Listener {

    private lateinit var historyFragmentViewMvx: HistoryFragmentViewMvx
    private lateinit var historyFragmentViewPresenter: HistoryFragmentViewPresenter

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        // The receiver is registered on the activity, not on the fragment, so onDestroy must
        // unregister it from that same activity. Without that pairing, the activity would keep a
        // receiver for a fragment that no longer exists.
        requireActivity().registerReceiver(dateChangeReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The presenter must exist before the view, since the view's constructor reads the
        // presenter's model.
        historyFragmentViewPresenter = HistoryFragmentViewPresenter(this)
        historyFragmentViewPresenter.registerListener(this)

        historyFragmentViewMvx = HistoryFragmentViewMvxImpl(
            inflater,
            container,
            homeActionBarAdapter.historyFilterTextView,
            historyFragmentViewPresenter.model
        )

        // Stores this pair in the base class fields so that inherited behaviour works on the same
        // view and presenter.
        baseView = historyFragmentViewMvx
        baseViewPresenter = historyFragmentViewPresenter

        historyFragmentViewMvx.registerListener(this)

        return historyFragmentViewMvx.rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The item is added with id Menu.FIRST + 1, which is 2, and onOptionsItemSelected matches
        // on that id.
        menu.add(MENU_GROUP_CLEAR, MENU_CLEAR_HISTORY, 0, getString(R.string.menu_clear_history))
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_CLEAR_HISTORY -> {
                clearCallHistory()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        requireActivity().unregisterReceiver(dateChangeReceiver)
        super.onDestroy()
    }

    // Refreshes the list when the day changes so relative dates stay correct
    private val dateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onEventListChanged(false)
        }
    }

    override fun onLoadStreams() {
        historyFragmentViewPresenter.loadStreams()
    }

    override fun onDeselected() {
        super.onDeselected()

        setStreamLastSeenTimestamp()
    }

    /**
     * Records how far the user has looked: it reads the first visible position, fetches the model
     * at that position and passes both to the presenter along with the visible count. onDeselected
     * calls it when this page is left.
     */
    fun setStreamLastSeenTimestamp() {
        // Returns early if onCreateView has not yet built the view, because reading the lateinit
        // property would throw.
        if (!this::historyFragmentViewMvx.isInitialized)
            return

        val firstVisibleItem = historyFragmentViewMvx.firstVisibleItem
        val eventModel = historyFragmentViewMvx.getAdapterItem(firstVisibleItem)

        historyFragmentViewPresenter.setStreamLastSeenTimestamp(eventModel, firstVisibleItem, historyFragmentViewMvx.visibleItemCount)
    }

    override fun onInfoClicked(position: Int) {
        val historyGroup = historyFragmentViewPresenter.getHistoryGroup(position)

        val intent = Intent(activity, HistoryDetailActivity::class.java)
            .putExtra("history_group", historyGroup as Parcelable?)
        startActivity(intent)
    }

    override fun createDeleteDialog(): AlertDialog.Builder {
        // Maps the selected positions to history groups and then to their call events, so the
        // protection check covers only what is selected.
        val selectedCallEvents = HistoryUtil.getCallEvents(historyFragmentViewPresenter.getSelectedGroups(historyFragmentViewMvx.selectedEventPositions))
        // The three-way dialog is used only when a protected recording is among the selection;
        // otherwise the base dialog is returned unchanged.
        return if (HistoryUtil.hasRecordingProtected(selectedCallEvents)) {
            super.createDeleteDialog()
                .setTitle(R.string.delete_calls_title)
                .setMessage(R.string.delete_selected_items_with_recording_protected)
                .setPositiveButton(R.string.delete_anyway_option) { dialog, _ ->
                    deleteSelectedItems()
                    // Clears the selection after deleting so the emptied positions are not carried
                    // back into the list.
                    adapter.selectedEvents.clear()
                    exitEditMode()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.delete_unprotected_option) { dialog, _ ->
                    historyFragmentViewPresenter.deleteUnprotectedSelectedItems(historyFragmentViewMvx.selectedEventPositions)
                    adapter.selectedEvents.clear()
                    exitEditMode()
                    dialog.dismiss()
                }
                .setNeutralButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        } else {
            super.createDeleteDialog()
        }
    }

    fun clearCallHistory() {
        val builder = AlertDialog.Builder(requireContext())
        // Checks the whole history, not a selection, because this action clears everything.
        if (HistoryUtil.hasRecordingProtectedInHistory()) {
            builder
                .setTitle(R.string.delete_calls_title)
                .setMessage(R.string.delete_selected_items_with_recording_protected)
                .setPositiveButton(R.string.delete_anyway_option) { dialog, _ ->
                    historyFragmentViewPresenter.deleteAllItems()
                    exitEditMode()
                    dialog.dismiss()
                    // Reloads after deleting so the list shows what remains; the unprotected path
                    // keeps protected calls, which must reappear.
                    historyFragmentViewPresenter.reloadAllEvents()
                }
                .setNegativeButton(R.string.delete_unprotected_option) { dialog, _ ->
                    historyFragmentViewPresenter.deleteAllUnprotectedItems()
                    exitEditMode()
                    dialog.dismiss()
                    historyFragmentViewPresenter.reloadAllEvents()
                }
                .setNeutralButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        } else {
            builder
                .setTitle(R.string.delete_all)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    historyFragmentViewPresenter.deleteAllItems()
                    exitEditMode()
                    dialog.dismiss()
                    historyFragmentViewPresenter.reloadAllEvents()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        }
        ViewUtil.setDialogShowListener(builder.create())
        builder.show()
    }

    companion object {
        private val LOG = Log(HistoryFragment::class.java)

        /**
         * Paired with MENU_GROUP_CLEAR when the item is added in onCreateOptionsMenu.
         */
        const val MENU_CLEAR_HISTORY = Menu.FIRST + 1
        const val MENU_GROUP_CLEAR = 196608
    }
}
