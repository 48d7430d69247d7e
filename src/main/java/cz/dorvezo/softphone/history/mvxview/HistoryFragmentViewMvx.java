package cz.dorvezo.softphone.history.mvxview;

/**
 * The local (event) call history list, loaded page by page.
 */
public interface HistoryFragmentViewMvx extends BaseHistoryFragmentViewMvx<HistoryFragmentViewMvx.Listener> {
    interface Listener extends BaseHistoryFragmentViewMvx.Listener {
        /** The end of the list is shown: load the next page. */
        void onLoadStreams();
    }

    int getFirstVisibleItem();

    int getVisibleItemCount();

    Object getAdapterItem(int position);
}
