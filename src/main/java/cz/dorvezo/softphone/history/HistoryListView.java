/*
 * A RecyclerView that creates its own vertical LinearLayoutManager and, on each scroll, reports
 * whether the first visible row is past position 0. The visible range is read from that same
 * manager.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of the call history; tells its listener whether it is scrolled away from the newest calls.
 */
public class HistoryListView extends RecyclerView {
    public interface HistoryViewListener {
        void onHistoryScrolling(boolean reverse);
    }

    private final LinearLayoutManager mLayoutManager;
    private HistoryViewListener mHistoryViewListener;

    public HistoryListView(@NonNull Context context) {
        this(context, null);
    }

    public HistoryListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mLayoutManager = new LinearLayoutManager(context);
        setLayoutManager(mLayoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (mHistoryViewListener != null) {
                    // True once row 0 is no longer the first visible row, for example when rows 3
                    // to 10 are shown. An empty list gives NO_POSITION (-1), which reports false.
                    mHistoryViewListener.onHistoryScrolling(getFirstVisibleItem() > 0);
                }
            }
        });
    }

    public void setHistoryViewListener(HistoryViewListener listener) {
        mHistoryViewListener = listener;
    }

    public int getFirstVisibleItem() {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    public int getVisibleItemCount() {
        final int first = mLayoutManager.findFirstVisibleItemPosition();
        if (first == NO_POSITION) return 0;
        // Counts from first to last visible inclusive, so rows 3 to 10 give 8.
        return mLayoutManager.findLastVisibleItemPosition() - first + 1;
    }
}
