/*
 * Base of the history tabs, which wires the options menu, the back key, search and list events to
 * a view and a presenter that the subclass supplies. User actions go down: filter changes, search
 * text and deletions pass to the presenter, which forwards them to its model. Model changes come
 * back through CallLogModel.Listener and refresh the view. Edit mode lives in the adapter, and the
 * menu is rebuilt each time edit mode toggles, so the delete and cancel items exist only while it
 * is on. The lateinit fields stay unset until onCreateView, so most callbacks check isInitialized
 * first.
 */
package cz.dorvezo.softphone.history.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.history.HistoryAdapter
import cz.dorvezo.softphone.history.HistoryUtil
import cz.dorvezo.softphone.history.model.CallLogModel
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BaseHistoryFragmentViewPresenter
import cz.dorvezo.softphone.widget.HomeActionBarAdapter
import cz.dorvezo.softphone.widget.SearchView
import cz.dorvezo.util.ToastUtil

/**
 * The history tab: a call list with a filter, search from the home action bar, calls on tap and deletion of the
 * rows selected in edit mode (long press). Subclasses set [baseView] and [baseViewPresenter] in onCreateView.
 */
abstract class BaseHistoryFragment : HomeFragment(), SearchView.Listener, CallLogModel.Listener,
    BaseHistoryFragmentViewMvx.Listener {

    /**
     * Guarded reads use this::baseView.isInitialized. The menu handlers need no guard because
     * their items are added only when baseView is already set.
     */
    protected lateinit var baseView: BaseHistoryFragmentViewMvx<*>
    protected lateinit var baseViewPresenter: BaseHistoryFragmentViewPresenter

    /**
     * The cast means the host must implement HomeActionBarActivity, or a ClassCastException is
     * thrown. Before the fragment is attached, requireActivity throws IllegalStateException.
     */
    val homeActionBarAdapter: HomeActionBarAdapter
        get() = (requireActivity() as HomeActionBarAdapter.HomeActionBarActivity).homeActionBarAdapter

    val adapter: HistoryAdapter
        get() = baseView.adapter

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Without this call onCreateOptionsMenu is never invoked, so the edit-mode items could
        // never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Runs again after each invalidateOptionsMenu from onEditModeChanged. Outside edit mode
        // only the superclass items are added.
        if (this::baseView.isInitialized && adapter.isEditMode) {
            menu.add(Menu.NONE, MENU_DELETE, 0, R.string.delete)
                .setIcon(R.drawable.ic_delete_white)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MENU_CANCEL_EDIT, 0, android.R.string.cancel)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_DELETE -> {
                // An empty selection only shows a hint, and the confirmation dialog opens only
                // when at least one row is selected.
                if (adapter.selectedEvents.isEmpty()) {
                    ToastUtil.longToast(R.string.select_items_to_delete)
                } else {
                    createDeleteDialog().show()
                }
                true
            }
            MENU_CANCEL_EDIT -> {
                exitEditMode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /** The dialog confirming the deletion of the selected rows. */
    open fun createDeleteDialog(): AlertDialog.Builder {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_selected_items)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                deleteSelectedItems()
                // Runs after deleteSelectedItems, which has already taken the positions from the
                // view at that moment.
                adapter.selectedEvents.clear()
                exitEditMode()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
    }

    fun deleteSelectedItems() {
        baseViewPresenter.deleteSelectedItems(baseView.selectedEventPositions)
    }

    fun exitEditMode() {
        // Can be reached from onDeselected before the view exists, hence the guard.
        if (this::baseView.isInitialized) baseView.exitEditMode()
    }

    override fun onDeselected() {
        super.onDeselected()
        exitEditMode()
    }

    override fun onBackPressed(): Boolean {
        // In edit mode the back key only ends edit mode and is consumed by returning true.
        // Otherwise the superclass decides.
        if (this::baseView.isInitialized && adapter.isEditMode) {
            exitEditMode()
            return true
        }
        return super.onBackPressed()
    }

    override fun onFilterChanged(filter: Int) {
        baseViewPresenter.onFilterChanged(filter)
    }

    override fun onItemAction(position: Int, actionSet: DialActionSet) {
        // If the row has no stream party, no call is made. Otherwise the action uses the row's
        // last dial account, which may be null.
        val streamParty = baseViewPresenter.model.getStreamParty(position) ?: return
        HistoryUtil.performCallAction(streamParty, baseViewPresenter.model.getLastDialAccount(position), actionSet)
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, which adds or drops the delete
     * and cancel items.
     */
    override fun onEditModeChanged(editMode: Boolean) {
        activity?.invalidateOptionsMenu()
    }

    override fun onEventListChanged(sameQueryString: Boolean) {
        if (this::baseView.isInitialized) baseView.refreshData()
    }

    override fun onLoadInProgress(inProgress: Boolean) {
        if (this::baseView.isInitialized) baseView.showLoadInProgress(inProgress)
    }

    /**
     * Search text that arrives before onCreateView has set the presenter is dropped, not stored.
     */
    override fun updateQueryString(query: String) {
        if (this::baseViewPresenter.isInitialized) baseViewPresenter.updateQueryString(query)
    }

    override fun startVoiceSearch() {
        // Asks for free-form speech, and the result comes back in onActivityResult under
        // REQUEST_CODE_SPEECH_RECOGNITION.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // On a device without a speech recognizer this throws ActivityNotFoundException, and the
        // user gets a toast instead of a crash.
        try {
            startActivityForResult(intent, SearchView.REQUEST_CODE_SPEECH_RECOGNITION)
        } catch (e: ActivityNotFoundException) {
            ToastUtil.longToast(R.string.voice_search_unavailable)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SearchView.REQUEST_CODE_SPEECH_RECOGNITION) {
            // Takes the first recognized phrase. A cancelled or empty result leaves the search
            // text unchanged.
            val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (resultCode == Activity.RESULT_OK && text != null) {
                homeActionBarAdapter.searchView.setText(text)
            }
            // Returning here keeps the speech result from reaching the superclass.
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Item ids of the edit-mode menu, matched against item.itemId in onOptionsItemSelected.
         */
        const val MENU_DELETE = Menu.FIRST + 10
        const val MENU_CANCEL_EDIT = Menu.FIRST + 11
    }
}
