/*
 * Hosts the Chime tab's bottom navigation and progress overlay. Each selected item is forwarded to
 * the listeners by its menu id.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeFragmentBinding

class ChimeFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?
) : BaseObservableViewMvx<ChimeFragmentViewMvx.Listener>(), ChimeFragmentViewMvx {

    private val binding = ChimeFragmentBinding.inflate(inflater, container, false)

    init {
        rootView = binding.root
        binding.bottomNavigationView.inflateMenu(R.menu.chime_navigation)
        binding.bottomNavigationView.setOnItemSelectedListener { item ->
            listeners.forEach { it.onNavigationItemSelected(item.itemId) }
            // Returning true lets the navigation mark the tapped item as selected.
            true
        }
        // The first tab is shown once the listener is registered
        binding.root.post {
            listeners.forEach { it.onNavigationItemSelected(binding.bottomNavigationView.selectedItemId) }
        }
    }

    override fun progressDialog(show: Boolean) {
        // GONE removes the overlay from the layout when hidden.
        binding.progressView.visibility = if (show) View.VISIBLE else View.GONE
    }
}
