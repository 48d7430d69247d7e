/*
 * Builds a provider list screen from an inflated layout and passes its user actions to every
 * registered listener: the two new-account buttons, a tapped row and swipe-to-refresh. Data comes
 * in through showProviders, which replaces the adapter's rows and toggles an empty-state text.
 * showLoadingProviders drives the swipe-refresh spinner. The nested adapter keeps its own list,
 * binds each row's title and icon, and reports row taps through the callback it is given at
 * construction.
 */
package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.Listener
import cz.dorvezo.forms.activity.mvxview.ProviderListViewMvx.ProviderItem
import cz.dorvezo.gui.R
import cz.dorvezo.gui.databinding.ProviderItemBinding
import cz.dorvezo.gui.databinding.ProviderListBinding
import cz.dorvezo.util.Units

class ProviderListViewMvxImpl(inflater: LayoutInflater) : BaseObservableViewMvx<Listener>(),
    ProviderListViewMvx {

    private val viewBinding: ProviderListBinding = ProviderListBinding.inflate(
        inflater, null, false
    )

    init {
        // Must be set before the adapter below is built, because that construction reads
        // rootView.context.
        rootView = viewBinding.root

        viewBinding.apply {
            newSipAccount.setOnClickListener {
                listeners.forEach { it.onNewSipAccountClicked() }
            }

            newGSMAccount.setOnClickListener {
                listeners.forEach { it.onNewGsmAccountClicked() }
            }

            providerList.adapter = ProviderListAdapter(rootView.context) { provider ->
                listeners.forEach { it.onProviderSelected(provider) }
            }

            providerListSwipeRefresh.setOnRefreshListener {
                listeners.forEach { it.onProvidersRefreshRequested() }
            }
        }
    }

    override fun showLoadingProviders(show: Boolean) {
        viewBinding.providerListSwipeRefresh.isRefreshing = show
    }

    override fun showProviders(providers: Collection<ProviderItem>) {
        (viewBinding.providerList.adapter as ProviderListAdapter).refreshData(providers)
        // The empty text is shown only when the passed collection has no items; the list is
        // refreshed either way, so an empty call also clears the old rows.
        viewBinding.providerListEmptyText.visibility = if (providers.isEmpty())
            View.VISIBLE
        else
            View.GONE
    }

    inner class ProviderListAdapter(
        private val context: Context,
        private val callback: (ProviderItem) -> Unit
    ) : RecyclerView.Adapter<ProviderListAdapter.ProviderItemHolder>() {

        /**
         * Only refreshData changes this list, and click handlers index into it by adapter
         * position.
         */
        private val items: MutableList<ProviderItem> = mutableListOf()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderItemHolder {
            return ProviderItemBinding.inflate(
                LayoutInflater.from(context), parent, false
            ).let { ProviderItemHolder(it) }
                .apply {
                    binding.root.setOnClickListener {
                        // The position can be NO_POSITION while the row is being removed or laid
                        // out again; such taps are dropped rather than indexing items with -1.
                        val position = adapterPosition
                        if (position != RecyclerView.NO_POSITION) callback(items[position])
                    }
                }
        }

        override fun onBindViewHolder(holder: ProviderItemHolder, position: Int) {
            val item = items[position]

            holder.binding.title.text = item.title

            val requestManager = Glide.with(holder.itemView.context)
            // Cancels any load still pending for a recycled holder, so an earlier row's icon can't
            // land in this row.
            requestManager.clear(holder.binding.icon)
            requestManager
                .load(item.iconUrl)
                .placeholder(R.drawable.image_placeholder)
                .override(Units.dp(50f), Units.dp(50f))
                .into(holder.binding.icon)
        }

        /**
         * Copies the elements into the adapter's own list, so later changes to the caller's
         * collection are not shown until the next call; every row is then redrawn.
         */
        fun refreshData(data: Collection<ProviderItem>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        inner class ProviderItemHolder(val binding: ProviderItemBinding) :
            RecyclerView.ViewHolder(binding.root)
    }
}
