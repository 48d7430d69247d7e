/*
 * The history list view: the base meetings list with ChimeHistoryAdapter and the history empty
 * text.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.adapter.ChimeBaseMeetingAdapter
import cz.dorvezo.softphone.chime.adapter.ChimeHistoryAdapter
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt

/**
 * The list of the meetings the user joined, latest first.
 */
class ChimeHistoryFragmentViewMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    nextPageAvailable: Boolean
) : BaseMeetingsFragmentViewMvxImpl<ChimeMeetingAttempt, BaseMeetingsFragmentViewMvx.Listener>(
    inflater, container, nextPageAvailable, R.string.chime_history_empty
), ObservableViewMvx<BaseMeetingsFragmentViewMvx.Listener> {

    override val adapter: ChimeBaseMeetingAdapter<ChimeMeetingAttempt> = ChimeHistoryAdapter(context, this)

    init {
        // Called here because the adapter is a property of this class, initialised only after the
        // base class init has finished.
        attachAdapter()
    }
}
