package cz.dorvezo.forms.activity.mvxview

import cz.dorvezo.common.viewmvx.ObservableViewMvx
import cz.dorvezo.util.LogData

/**
 * The log viewer: a tab for each log.
 */
interface SipLogViewMvx : ObservableViewMvx<SipLogViewMvx.Listener> {

    interface Listener {
        /** the user cancelled the loading of the logs */
        fun onCancel()
    }

    fun showLoadingProgress(show: Boolean)

    fun showLogs(logs: List<LogData>)
}
