/*
 * Meeting-info view contract: reports a tapped icon with its text, and cancel.
 */
package cz.dorvezo.softphone.chime.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx

interface MeetingInfoFragmentViewMvx : ObservableViewMvx<MeetingInfoFragmentViewMvx.Listener> {

    interface Listener {
        fun onIconClicked(text: String)

        fun onCancelClicked()
    }
}
