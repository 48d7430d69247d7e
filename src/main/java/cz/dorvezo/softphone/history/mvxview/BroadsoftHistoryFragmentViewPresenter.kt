package cz.dorvezo.softphone.history.mvxview

import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.softphone.history.model.BroadsoftHistoryModel

/** Presenter of the BroadSoft call logs of the default account. */
class BroadsoftHistoryFragmentViewPresenter(lifecycleOwner: LifecycleOwner) :
    BaseHistoryFragmentViewPresenter(lifecycleOwner) {

    override val model = BroadsoftHistoryModel(this)
}
