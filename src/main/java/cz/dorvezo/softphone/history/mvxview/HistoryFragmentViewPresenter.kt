package cz.dorvezo.softphone.history.mvxview

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.event.history.ChangedEvents
import cz.dorvezo.libsoftphone.event.history.ChangedStreams
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.history.HistoryGroup
import cz.dorvezo.softphone.history.model.EventHistoryModel

/** Presenter of the local call history: follows the changes of the event history while its owner exists. */
class HistoryFragmentViewPresenter(lifecycleOwner: LifecycleOwner) :
    BaseHistoryFragmentViewPresenter(lifecycleOwner), Listeners.OnEventsChanged {

    override val model = EventHistoryModel(this)

    init {
        // the first page, later pages load as the list reaches its end
        model.loadStreams()
    }

    override fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> Application.listeners.register(this)
            Lifecycle.Event.ON_DESTROY -> Application.listeners.unregister(this)
            else -> {}
        }
    }

    override fun onEventsChanged(events: ChangedEvents, streams: ChangedStreams) {
        model.onEventsChanged(events, streams)
    }

    fun loadStreams() = model.loadStreams()

    fun getHistoryGroup(position: Int): HistoryGroup? = model.getHistoryGroup(position)

    fun getSelectedGroups(selectedPositions: List<Int>): MutableList<HistoryGroup> = model.getSelectedGroups(selectedPositions)

    fun deleteUnprotectedSelectedItems(selectedPositions: List<Int>) = model.deleteUnprotectedSelectedItems(selectedPositions)

    fun deleteAllItems() = model.deleteAllItems()

    fun deleteAllUnprotectedItems() = model.deleteAllUnprotectedItems()

    /** Marks the calls of the visible rows as seen. */
    fun setStreamLastSeenTimestamp(visibleItem: Any?, firstVisibleItem: Int, visibleItemCount: Int) {
        model.setStreamLastSeenTimestamp(visibleItem, firstVisibleItem, firstVisibleItem + visibleItemCount)
    }
}
