/*
 * View contract for the moderator-wait screen: it reports the join-muted choice and a cancel click
 * to listeners.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface ModeratorPresenceRequiredFragmentMvx : ObservableViewMvx<ModeratorPresenceRequiredFragmentMvx.Listener> {

    fun shouldJoinAsMuted(): Boolean

    interface Listener {
        fun onCancelClicked()
    }
}
