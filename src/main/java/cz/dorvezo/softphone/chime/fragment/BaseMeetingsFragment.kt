/*
 * Base for paged meeting lists. The view's listener reports join clicks, which go to the parent's
 * MeetingActionInterface, and requests for the next page. Subclasses load data, supply the current
 * items and an error string, and push results back through onRefreshed.
 */
package cz.dorvezo.softphone.chime.fragment

import android.view.WindowManager
import androidx.fragment.app.Fragment
import cz.dorvezo.app.ClientFragment
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.BaseMeetingsFragmentViewMvx
import cz.dorvezo.util.ToastUtil

abstract class BaseMeetingsFragment<T> : HomeFragment(),
        BaseMeetingsFragmentViewMvx.Listener,
        ClientFragment<MeetingActionInterface> {

    /**
     * Must be set through setBaseView before onRefreshed or handleFailure runs, because reading
     * this lateinit field while unset throws.
     */
    private lateinit var baseMeetingsFragmentViewMvx: BaseMeetingsFragmentViewMvx<T>

    override fun getParentInterface(): MeetingActionInterface? =
        getParentInterface(MeetingActionInterface::class.java, this as Fragment)

    override fun onJoinMeetingClicked(meetingId: Long) {
        getParentInterface()?.onJoinMeeting(meetingId)
    }

    protected abstract fun loadNextPage()

    override fun onLoadNextPage() {
        loadNextPage()
    }

    protected abstract fun getItems(): List<T>

    protected abstract fun getErrorRes(): Int

    protected fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean) {
        baseMeetingsFragmentViewMvx.onRefreshed(items, nextPageAvailable)
    }

    fun setBaseView(baseViewMvx: BaseMeetingsFragmentViewMvx<T>) {
        baseMeetingsFragmentViewMvx = baseViewMvx
    }

    /**
     * Re-renders the items already held with no next page, so paging stops after a failure. A
     * non-empty message is shown as is, and an empty one falls back to the subclass's string
     * resource.
     */
    protected fun handleFailure(error: String) {
        onRefreshed(getItems(), false)
        if (error.isNotEmpty()) {
            ToastUtil.longToast(error)
        } else {
            ToastUtil.longToast(getErrorRes())
        }
    }

    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
}
