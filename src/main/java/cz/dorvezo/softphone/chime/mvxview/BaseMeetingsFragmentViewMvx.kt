package cz.dorvezo.softphone.chime.mvxview

/**
 * A paged, swipe-refreshed list of meeting items (rooms, join attempts, recordings).
 */
interface BaseMeetingsFragmentViewMvx<T> {

    fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean)

    interface Listener {
        fun onJoinMeetingClicked(meetingId: Long)

        fun onLoadNextPage()

        fun onSwipeRefresh()
    }
}
