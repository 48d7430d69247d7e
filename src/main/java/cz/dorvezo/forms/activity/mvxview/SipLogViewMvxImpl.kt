/*
 * Shows log entries as pager tabs, one page per entry, each page listing that entry's text lines.
 * The viewer inflates the pager layout, gives it a fragment-state adapter bound to the owner's
 * lifecycle, and builds a cancelable progress dialog whose cancel is passed on to every registered
 * listener. showLogs hands the entries to the pager adapter, which makes one fragment per entry.
 * Each fragment fills its own list adapter from the entry's data list once its view exists, and
 * tab titles come from each entry's title.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import cz.dorvezo.app.Fragment
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.SipLogTemplateRowBinding
import cz.dorvezo.gui.databinding.SiplogBinding
import cz.dorvezo.gui.databinding.SiplogTemplateBinding
import cz.dorvezo.util.LogData
import cz.dorvezo.util.ViewUtil

class SipLogViewMvxImpl(
    inflater: LayoutInflater,
    owner: LifecycleOwner,
    fragmentManager: FragmentManager,
) : BaseObservableViewMvx<SipLogViewMvx.Listener>(), SipLogViewMvx {

    private val viewBinding: SiplogBinding = SiplogBinding.inflate(inflater, null, false)
        .also { setRootView(it.root) }
        .apply {
            content.adapter = LogPagerAdapter(fragmentManager, owner.lifecycle)
            // Swiping is turned off, so pages change only when a tab is picked.
            content.isUserInputEnabled = false
        }

    /**
     * Cancelling the dialog, by back or by touching outside, calls onCancel on each listener, but
     * dismissing it from showLoadingProgress(false) does not trigger the cancel listener.
     */
    private val progressDialog = ViewUtil.createProgressDialog(context,
                                                               getString(R.string.sip_log_loading_title),
                                                               getString(R.string.sip_log_loading))
        .apply {
            setCancelable(true)
            setOnCancelListener {
                for (listener in listeners) {
                    listener.onCancel()
                }
            }
        }
        .create()

    override fun showLoadingProgress(show: Boolean) {
        if (show) {
            progressDialog.show()
        } else {
            progressDialog.dismiss()
        }
    }

    override fun showLogs(logs: List<LogData>) {
        // An empty list returns early and leaves the pager and tabs as they were.
        if (logs.isEmpty()) {
            return
        }

        with(viewBinding) {
            val pagerAdapter = content.adapter as LogPagerAdapter
            pagerAdapter.refreshData(logs)

            // A new mediator is attached on each call, and its lambda captures this call's list.
            // Positions run from 0 to logs.size minus 1, matching what the adapter now holds.
            TabLayoutMediator(tabs, content) { tab, position ->
                tab.text = logs[position].title
            }.attach()
        }
    }

    class LogPagerAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        private val items = mutableListOf<LogData>()

        override fun getItemCount() = items.size

        /**
         * The id is derived from each entry's hashCode. After refreshData, a page's fragment is
         * kept if the same entry is still in the list and dropped if it is gone.
         */
        override fun getItemId(position: Int): Long {
            return items[position].hashCode().toLong()
        }

        /**
         * This must compute the id exactly as getItemId does, or live fragments would be treated
         * as removed.
         */
        override fun containsItem(itemId: Long): Boolean {
            return items.any { it.hashCode().toLong() == itemId }
        }

        override fun createFragment(position: Int): LogFragment {
            return LogFragment(items[position])
        }

        /**
         * Replaces the whole list, and notifyDataSetChanged makes the pager check its fragments
         * against the new ids.
         */
        fun refreshData(data: Collection<LogData>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }
    }

    class LogListAdapter(
        private val context: Context,
    ) : RecyclerView.Adapter<LogListAdapter.LogItemHolder>() {

        private val items = mutableListOf<String>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogItemHolder {
            val binding = SipLogTemplateRowBinding.inflate(LayoutInflater.from(context),
                                                           parent,
                                                           false)
            return LogItemHolder(binding)
        }

        override fun onBindViewHolder(holder: LogItemHolder, position: Int) {
            holder.binding.data.text = items[position]
        }

        fun refreshData(data: Collection<String>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        inner class LogItemHolder(
            viewBinding: SipLogTemplateRowBinding,
        ) : RecyclerView.ViewHolder(viewBinding.root) {

            val binding = viewBinding
        }
    }

    class LogFragment() : Fragment() {

        // not restored with the fragment: the recreated viewer loads the logs again and its pager makes new fragments
        private var logData: LogData? = null

        /**
         * On recreation the framework uses the no-argument constructor, so logData is set only
         * when the pager creates the fragment.
         */
        constructor(logData: LogData) : this() {
            this.logData = logData
        }

        private lateinit var viewBinding: SiplogTemplateBinding

        override fun onCreateView(inflater: LayoutInflater,
                                  container: ViewGroup?,
                                  savedInstanceState: Bundle?,
        ): View {
            // The pager attaches the returned root itself, so the view is inflated without a
            // parent. With no item animator, full refreshes skip change animations.
            viewBinding = SiplogTemplateBinding.inflate(layoutInflater, null, false).apply {
                logList.adapter = LogListAdapter(root.context)
                logList.itemAnimator = null
            }

            return viewBinding.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val adapter = viewBinding.logList.adapter as LogListAdapter
            // If logData or its list is null, the page shows an empty list instead of failing.
            adapter.refreshData(logData?.dataList.orEmpty())
        }
    }
}
