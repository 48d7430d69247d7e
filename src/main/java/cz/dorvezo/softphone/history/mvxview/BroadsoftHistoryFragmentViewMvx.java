package cz.dorvezo.softphone.history.mvxview;

/**
 * The BroadSoft call logs list, refreshed from the server by a swipe.
 */
public interface BroadsoftHistoryFragmentViewMvx extends BaseHistoryFragmentViewMvx<BroadsoftHistoryFragmentViewMvx.Listener> {
    interface Listener extends BaseHistoryFragmentViewMvx.Listener {
        void onSwipeRefresh();
    }
}
