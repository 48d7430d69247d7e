/*
 * Builds a RecyclerView list whose first row is an optional header view, followed by entries that
 * a subclass supplies. Every adapter position is shifted by the header count (0 or 1), so
 * subclasses only deal with entry indexes. setHeaderView decides whether the header row exists.
 * notifyEntryItemChanged turns an entry index into an adapter position.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of a {@link DetailActivity} list: the header view of the activity first, then the entries.
 *
 * @param <H> the holder of an entry
 */
public abstract class DetailActivityAdapter<H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;

    protected final LayoutInflater mInflater;
    private View mHeaderView;

    public DetailActivityAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    protected abstract H onCreateEntryViewHolder(ViewGroup parent);

    protected abstract void onBindEntryViewHolder(H holder, int position);

    protected abstract int getEntriesCount();

    public void notifyEntryItemChanged(int position) {
        // With a header, entry 2 is adapter position 3; without one it stays 2.
        notifyItemChanged(position + getHeaderCount());
    }

    private int getHeaderCount() {
        return mHeaderView != null ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while a header view is set.
        return position < getHeaderCount() ? TYPE_HEADER : TYPE_ENTRY;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getEntriesCount();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The same header view is reused for every header holder, so it is first detached from
            // any earlier parent; adding a view that still has a parent throws.
            if (mHeaderView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mHeaderView.getParent()).removeView(mHeaderView);
            }
            mHeaderView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(mHeaderView) { };
        }
        return onCreateEntryViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ENTRY) {
            // Subtracting the header gives the subclass entry indexes that start at 0. The header
            // needs no binding because it is the set view itself.
            onBindEntryViewHolder((H) holder, position - getHeaderCount());
        }
    }
}
