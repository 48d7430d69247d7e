package cz.dorvezo.softphone.chime.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the paged Chime lists: while a next page is available, a loading row follows the items.
 */
public abstract class ChimeBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public static final int VIEW_TYPE_PROGRESS = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    public interface Listener {
        boolean isNextPageAvailable();
    }

    /**
     * @return the number of items, without the loading row
     */
    public abstract int getSize();

    public abstract boolean isNextPageAvailable();

    /**
     * @return true if the row at the position is the loading row
     */
    protected boolean itemViewCondition(int position) {
        return isNextPageAvailable() && position >= getSize();
    }

    @Override
    public int getItemCount() {
        return getSize() + (isNextPageAvailable() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewCondition(position) ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
    }
}
