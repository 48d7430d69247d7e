/*
 * The rows live in one list that mixes ItemData items and String section titles. setItems lays
 * them out, and getDisabledHeaderPosition finds where the disabled section starts. Everything that
 * reads state (getItemsList, getOrder, isEnabledAt, binding) derives enabled or disabled from a
 * row's position relative to that title. A drag goes through the inner ItemTouchHelper callback: a
 * touch on the handle starts it, onMove shifts rows with move, and clearView compares the result
 * with the snapshot taken at drag start before notifying.
 */
package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of items the user reorders by dragging their handles. It keeps either one list (all items enabled) or,
 * with section titles, the enabled items followed by the disabled ones: dragging an item across the title of the
 * disabled section disables or enables it. Locked items keep their place.
 *
 * <p>The adapter moves the items itself (it attaches an {@link ItemTouchHelper} to its {@link RecyclerView});
 * the {@link OnStartDragListener} is told when the user grabs the handle of an item. When a drag changes the
 * items, the {@link OnItemOrderChanged} listener gets the values of the enabled items in their order, separated
 * by commas.
 */
public class DraggableAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public interface OnItemOrderChanged {
        void onOrderChanged(String order);
    }

    public interface ItemClickedListener {
        /** The item itself was tapped. */
        void onItemPrimaryActionClicked(String itemId);

        /** The action button of the item was tapped. */
        void onItemSecondaryActionClicked(String itemId);
    }

    /**
     * Row view types; getItemViewType picks one by whether the row is a String.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected final Context mContext;
    @Nullable
    private final OnStartDragListener mDragStartListener;
    @Nullable
    private final String mTitleEnabled;
    @Nullable
    private final String mTitleDisabled;
    /**
     * True only for the protected constructor. In that form the list has a title row at the start
     * of each section, even when the titles are null.
     */
    private final boolean mSections;
    @Nullable
    protected final ItemClickedListener mItemClickedListener;
    @Nullable
    private OnItemOrderChanged mOnItemOrderChanged;

    /** the rows: ItemData, or a String for a section title */
    private final List<Object> mRows = new ArrayList<>();
    /**
     * The callback is an inner class that reads mRows, so each adapter has its own helper.
     */
    private final ItemTouchHelper mTouchHelper = new ItemTouchHelper(new TouchCallback());
    /**
     * Snapshot in the form "order|disabled count", taken when a drag starts; null outside a drag.
     */
    private String mOrderAtDragStart;

    /**
     * Single-list form: no titles, every item enabled, no click listener.
     */
    public DraggableAdapter(Context context, @Nullable OnStartDragListener dragStartListener) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mTitleEnabled = null;
        mTitleDisabled = null;
        mSections = false;
        mItemClickedListener = null;
        // Starts from an empty ItemsList, which in the sectioned form still gives the two title
        // rows.
        setItems(new ItemsList.Builder<T>().build());
    }

    protected DraggableAdapter(Context context, @Nullable OnStartDragListener dragStartListener,
            @Nullable String titleEnabled, @Nullable String titleDisabled,
            @Nullable ItemClickedListener itemClickedListener) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mTitleEnabled = titleEnabled;
        mTitleDisabled = titleDisabled;
        mSections = true;
        mItemClickedListener = itemClickedListener;
        setItems(new ItemsList.Builder<T>().build());
    }

    public void setOnItemOrderChanged(@Nullable OnItemOrderChanged onItemOrderChanged) {
        mOnItemOrderChanged = onItemOrderChanged;
    }

    /**
     * Rebuilds the rows as [enabled title], enabled items, [disabled title], disabled items. A
     * null title is kept as "", so the row and its position exist but it is hidden when bound.
     * E.g. two enabled items and one disabled item give five rows, with the disabled title at
     * position 3.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(@NonNull ItemsList<T> items) {
        mRows.clear();
        if (mSections) {
            mRows.add(mTitleEnabled == null ? "" : mTitleEnabled);
        }
        mRows.addAll(items.getEnabledItems());
        if (mSections) {
            mRows.add(mTitleDisabled == null ? "" : mTitleDisabled);
        }
        mRows.addAll(items.getDisabledItems());
        notifyDataSetChanged();
    }

    /**
     * Rebuilds an ItemsList from the current rows: items before the disabled title are enabled,
     * the rest disabled, and title rows are skipped. Without sections every item is enabled.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public ItemsList<T> getItemsList() {
        final ItemsList.Builder<T> builder = new ItemsList.Builder<>();
        final int disabledHeader = getDisabledHeaderPosition();
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i) instanceof ItemData) {
                if (i < disabledHeader) {
                    builder.addEnabledItem((ItemData<T>) mRows.get(i));
                } else {
                    builder.addDisabledItem((ItemData<T>) mRows.get(i));
                }
            }
        }
        return builder.build();
    }

    /**
     * Joins the values of the enabled items with commas, e.g. values a and b give "a,b"; no
     * enabled items give an empty string.
     */
    @NonNull
    public String getOrder() {
        final List<String> values = new ArrayList<>();
        for (ItemData<T> item : getItemsList().getEnabledItems()) {
            values.add(String.valueOf(item.getValue()));
        }
        return TextUtils.join(",", values);
    }

    protected boolean isEnabledAt(int position) {
        return position < getDisabledHeaderPosition();
    }

    /**
     * The search starts at 1 because row 0 is the enabled title in the sectioned form, so the next
     * String row is the disabled title. Integer.MAX_VALUE without sections makes every position
     * count as enabled. If no title is found, the row count is returned.
     */
    private int getDisabledHeaderPosition() {
        if (!mSections) {
            return Integer.MAX_VALUE;
        }
        for (int i = 1; i < mRows.size(); i++) {
            if (mRows.get(i) instanceof String) {
                return i;
            }
        }
        return mRows.size();
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Ties the dragging to whichever RecyclerView shows the adapter; detaching passes null
        // before the super call.
        mTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mTouchHelper.attachToRecyclerView(null);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            final TextView title = new TextView(mContext);
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setPadding(dp(16), dp(16), dp(16), dp(8));
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            return new HeaderViewHolder(title);
        }
        return new ItemViewHolder(mContext);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A title row with empty text is hidden, so an untitled section takes no space but still
        // splits the rows.
        if (holder instanceof HeaderViewHolder) {
            final String title = (String) mRows.get(position);
            ((HeaderViewHolder) holder).title.setText(title);
            ((HeaderViewHolder) holder).title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            return;
        }
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final ItemData<T> item = (ItemData<T>) mRows.get(position);
        // The bound position decides the enabled state; items in the disabled section are drawn at
        // 60% opacity.
        final boolean enabled = isEnabledAt(position);
        itemHolder.title.setText(item.getTitle());
        final boolean showDescription = item.isShowDescription() && !TextUtils.isEmpty(item.getDescription());
        itemHolder.description.setText(showDescription ? item.getDescription() : null);
        itemHolder.description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the handle's space, so locked rows keep the same layout as the others.
        itemHolder.handle.setVisibility(item.isLocked() ? View.INVISIBLE : View.VISIBLE);
        itemHolder.handle.setOnTouchListener((v, event) -> {
            // A drag starts on the first touch of the handle, since long-press dragging is off.
            // The listener returns false, so the touch is not consumed.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !item.isLocked()) {
                mTouchHelper.startDrag(itemHolder);
                if (mDragStartListener != null) {
                    mDragStartListener.onStartDrag(itemHolder);
                }
            }
            return false;
        });
        // Without a click listener the row has no click handler and is not clickable. The primary
        // action gets the item value as a string.
        itemHolder.itemView.setOnClickListener(mItemClickedListener == null ? null
                : v -> mItemClickedListener.onItemPrimaryActionClicked(String.valueOf(item.getValue())));
        itemHolder.itemView.setClickable(mItemClickedListener != null);
        itemHolder.itemView.setAlpha(enabled ? 1f : 0.6f);
        // Hook for subclasses to fill holder.extra; it is called last, after everything else is
        // bound.
        onBindItem(itemHolder, item, enabled);
    }

    protected void onBindItem(@NonNull ItemViewHolder holder, @NonNull ItemData<T> item, boolean enabled) {
    }

    /**
     * Converts dp to pixels with rounding; e.g. at density 2.625, dp(8) is 21.
     */
    protected int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics()));
    }

    /**
     * Moves one row by adjacent swaps so the rows in between shift by one, as notifyItemMoved
     * expects; e.g. from 1 to 3 turns [H, a, b, c] into [H, b, c, a]. Moving an item past the
     * disabled title shifts the title, which changes the item's section.
     */
    private void move(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mRows, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mRows, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        /** the views a subclass adds, between the texts and the handle */
        public final LinearLayout extra;
        public final TextView handle;

        /**
         * Built in code: the texts take the remaining width (weight 1), then comes extra, then the
         * handle at full row height. Sizes come from the display density, e.g. 16 dp padding and a
         * 56 dp minimum height.
         */
        ItemViewHolder(Context context) {
            super(new LinearLayout(context));
            final LinearLayout row = (LinearLayout) itemView;
            final float density = context.getResources().getDisplayMetrics().density;
            final int padding = Math.round(16 * density);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(56 * density));
            row.setPadding(padding, 0, 0, 0);

            final LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            description = new TextView(context);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            texts.addView(title);
            texts.addView(description);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            extra = new LinearLayout(context);
            extra.setOrientation(LinearLayout.HORIZONTAL);
            extra.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(extra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            handle = new TextView(context);
            handle.setText("\u2261");
            handle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            handle.setGravity(Gravity.CENTER);
            handle.setPadding(padding, 0, padding, 0);
            row.addView(handle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private class TouchCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only through the handle's startDrag; swiping is off as well.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
            // Title rows and locked items get no movement flags, so they cannot be dragged; other
            // items move only up and down.
            final int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION || !(mRows.get(position) instanceof ItemData)
                    || ((ItemData<?>) mRows.get(position)).isLocked()) {
                return 0;
            }
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current,
                @NonNull RecyclerView.ViewHolder target) {
            // Dropping over the disabled title is allowed; that is how an item changes section.
            final int position = target.getBindingAdapterPosition();
            // the title of the enabled items stays first, locked items keep their place
            return position != RecyclerView.NO_POSITION && !(mSections && position == 0)
                    && !(mRows.get(position) instanceof ItemData && ((ItemData<?>) mRows.get(position)).isLocked());
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder,
                @NonNull RecyclerView.ViewHolder target) {
            // Called for each step while dragging; returning true tells the helper the move
            // happened.
            move(holder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The disabled count is kept with the order because the order lists only enabled
                // items. A reorder among disabled items alone changes neither part, so it is not
                // reported.
                mOrderAtDragStart = getOrder() + "|" + getItemsList().getDisabledItems().size();
            }
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            final String order = getOrder();
            // Compared in the same format as the snapshot; a clearView with no recorded drag start
            // counts as unchanged.
            final boolean changed = mOrderAtDragStart != null
                    && !mOrderAtDragStart.equals(order + "|" + getItemsList().getDisabledItems().size());
            mOrderAtDragStart = null;
            // the rows show whether they are enabled
            recyclerView.post(DraggableAdapter.this::notifyDataSetChanged);
            // The rebind is posted, so it runs after this callback returns. The listener is called
            // right away, with the enabled order only.
            if (changed && mOnItemOrderChanged != null) {
                mOnItemOrderChanged.onOrderChanged(order);
            }
        }
    }
}
