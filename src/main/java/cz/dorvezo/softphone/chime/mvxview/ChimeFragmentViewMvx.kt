package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

/**
 * The Chime tab: a bottom navigation between home, meetings, history, recordings and settings.
 */
interface ChimeFragmentViewMvx : ChimeBaseFragmentViewMvx, ObservableViewMvx<ChimeFragmentViewMvx.Listener> {

    interface Listener : ChimeBaseFragmentViewMvx.Listener {
        fun onNavigationItemSelected(itemId: Int)
    }
}
