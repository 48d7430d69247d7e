package cz.dorvezo.softphone.history.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewMvx
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewMvxImpl
import cz.dorvezo.softphone.history.mvxview.BroadsoftHistoryFragmentViewPresenter

/** The history tab showing the BroadSoft call logs of the default account, fetched from its XSI server. */
class BroadsoftHistoryFragment : BaseHistoryFragment(), BroadsoftHistoryFragmentViewMvx.Listener {

    private lateinit var presenter: BroadsoftHistoryFragmentViewPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        presenter = BroadsoftHistoryFragmentViewPresenter(this)
        presenter.registerListener(this)

        val view = BroadsoftHistoryFragmentViewMvxImpl(
            inflater,
            container,
            homeActionBarAdapter.historyFilterTextView,
            presenter.model
        )
        baseView = view
        baseViewPresenter = presenter
        view.registerListener(this)

        presenter.reloadAllEvents()
        return view.rootView
    }

    override fun onSwipeRefresh() {
        presenter.reloadAllEvents()
    }

    // The rows of the server call logs are single calls without a detail screen: the adapter shows no info button.
    override fun onInfoClicked(position: Int) {
    }
}
