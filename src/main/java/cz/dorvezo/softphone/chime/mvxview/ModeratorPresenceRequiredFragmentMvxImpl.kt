/*
 * Inflates the moderator-wait layout, presets its join-muted switch from the constructor flag, and
 * forwards cancel clicks to each registered listener. shouldJoinAsMuted reads the switch live, so
 * it reflects any change the user made after creation.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.ViewGroup
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.databinding.ChimeModeratorPresenceRequiredBinding

/**
 * Shown while the meeting waits for a moderator; the user may still choose to join muted.
 */
class ModeratorPresenceRequiredFragmentMvxImpl(
    inflater: LayoutInflater,
    container: ViewGroup?,
    joinAsMuted: Boolean
) : BaseObservableViewMvx<ModeratorPresenceRequiredFragmentMvx.Listener>(), ModeratorPresenceRequiredFragmentMvx {

    private val binding = ChimeModeratorPresenceRequiredBinding.inflate(inflater, container, false)

    init {
        // The inflated root becomes the view handed out by the base class.
        rootView = binding.root
        binding.joinMutedView.isChecked = joinAsMuted
        binding.cancelView.setOnClickListener {
            listeners.forEach { it.onCancelClicked() }
        }
    }

    override fun shouldJoinAsMuted(): Boolean = binding.joinMutedView.isChecked
}
