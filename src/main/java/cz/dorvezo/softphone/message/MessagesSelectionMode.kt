package cz.dorvezo.softphone.message

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import cz.dorvezo.libsoftphone.event.MessageEvent
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx

/**
 * Selection of messages of a conversation in an action mode: the action menu decides the items of the bar and
 * what they do with the selected messages; [onModeChanged] runs when the mode starts or ends.
 */
class MessagesSelectionMode(
  private val actionMenu: MessageDetailMvx.ConversationActionMenu,
  private val onModeChanged: () -> Unit,
) : ActionMode.Callback {

  /**
   * Keyed by event id, so each message is selected at most once. Insertion order keeps the order
   * in which messages were selected.
   */
  private val selected = LinkedHashMap<Long, MessageEvent>()
  private var actionMode: ActionMode? = null

  val isActive: Boolean
    get() = actionMode != null

  val selectedItems: Collection<MessageEvent>
    get() = ArrayList(selected.values)

  fun start() {
    // A second start while active is ignored.
    if (actionMode != null) return
    actionMode = actionMenu.getDelegate().startSupportActionMode(this)
  }

  fun finish() {
    actionMode?.finish()
  }

  fun isSelected(event: MessageEvent): Boolean = selected.containsKey(event.eventId)

  /** Selects the message, or unselects it when selected; the mode ends with the last one unselected. */
  fun toggle(event: MessageEvent) {
    // remove returns null only when the id was not selected, so that case adds it.
    if (selected.remove(event.eventId) == null) selected[event.eventId] = event
    if (selected.isEmpty()) {
      // Finishing leads to onDestroyActionMode, which clears the selection and reports the change.
      finish()
    } else {
      actionMode?.title = selected.size.toString()
      actionMode?.invalidate()
    }
  }

  override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    actionMode = mode
    actionMenu.onUpdateActionMenu(menu, selectedItems)
    onModeChanged()
    return true
  }

  override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
    mode.title = selected.size.toString()
    actionMenu.onUpdateActionMenu(menu, selectedItems)
    return true
  }

  override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
    val handled = actionMenu.onActionMenuItemClick(item.itemId, selectedItems)
    // Only a handled action ends the mode, and ending it clears the selection.
    if (handled) mode.finish()
    return handled
  }

  override fun onDestroyActionMode(mode: ActionMode) {
    // Cleared before onModeChanged runs, so the listener sees isActive false and an empty
    // selection.
    actionMode = null
    selected.clear()
    onModeChanged()
  }
}
