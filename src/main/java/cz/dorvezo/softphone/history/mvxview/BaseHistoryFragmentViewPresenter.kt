/*
 * Commands from the fragment go straight to the abstract model, and model callbacks fan out to
 * each registered listener. The presenter is itself the model's listener, so both subclasses pass
 * this when they create their model.
 */
package cz.dorvezo.softphone.history.mvxview

import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.softphone.history.model.BaseHistoryModel
import cz.dorvezo.softphone.history.model.CallLogModel

/** Presenter of a call history screen: owns the model and passes its changes on to its listeners. */
abstract class BaseHistoryFragmentViewPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<CallLogModel.Listener>(lifecycleOwner), CallLogModel.Listener {

    abstract val model: BaseHistoryModel

    fun reloadAllEvents() = model.reloadAllEvents()

    fun deleteSelectedItems(selectedPositions: List<Int>) = model.deleteSelectedItems(selectedPositions)

    fun onFilterChanged(filter: Int) = model.onFilterChanged(filter)

    fun updateQueryString(query: String) = model.updateQueryString(query)

    override fun onEventListChanged(sameQueryString: Boolean) {
        for (listener in listeners) listener.onEventListChanged(sameQueryString)
    }

    override fun onLoadInProgress(inProgress: Boolean) {
        for (listener in listeners) listener.onLoadInProgress(inProgress)
    }
}
