/*
 * Binds call-log rows from a CallLogModel to RecyclerView rows and passes row gestures and info
 * clicks to a Listener. Edit mode and the set of selected positions are shared by binding and the
 * gesture callbacks. A long press enters edit mode and toggles that row, later taps toggle rows,
 * and endEditMode clears everything. Each of these changes rebinds every row, and entering or
 * leaving edit mode is also reported to the listener. While the model is not fully loaded, binding
 * the last row asks the listener to load more at most once per row count.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.history.data.CallLogInfo;
import cz.dorvezo.softphone.history.model.CallLogModel;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.GestureDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rows of the call history. A tap, double tap or long press runs the matching dial action; in edit mode a tap
 * (un)selects the row. A model that holds all its rows at once (the BroadSoft call logs) is asked for no more; with
 * details the rows show the number of grouped calls, a recording mark and the info button.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Callbacks to the adapter's owner; positions are adapter positions taken when the gesture
     * happened.
     */
    public interface Listener {
        void onItemAction(int position, DialActionSet actionSet);

        void onInfoClicked(int position);

        void onEditModeChanged(boolean editMode);

        /** The last row is shown: time to load more rows if there are any. */
        void loadStreams();
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final CallLogModel mModel;
    private final Listener mListener;
    /**
     * When true, binding never asks the listener for more rows.
     */
    private final boolean mAllRowsLoaded;
    private final boolean mShowDetails;
    /**
     * Holds adapter positions, not event ids. As a TreeSet it stays in ascending order, which
     * getSelectedEventPositions passes on.
     */
    private final Set<Integer> mSelectedEvents = new TreeSet<>();
    private boolean mEditMode;
    /**
     * The row count at which loadStreams was last requested. The starting value of -1 lets the
     * first bind of the last row send a request.
     */
    private int mLoadRequestedAtCount = -1;

    public HistoryAdapter(Context context, LayoutInflater inflater, CallLogModel model, Listener listener,
                          boolean allRowsLoaded, boolean showDetails) {
        mContext = context;
        mInflater = inflater;
        mModel = model;
        mListener = listener;
        mAllRowsLoaded = allRowsLoaded;
        mShowDetails = showDetails;
    }

    public CallLogInfo getItem(int position) {
        return mModel.getItem(position);
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Returns the live set, not a copy, so caller changes alter the selection without rebinding
     * rows.
     */
    public Set<Integer> getSelectedEvents() {
        return mSelectedEvents;
    }

    /**
     * An ascending snapshot of the selection that later toggles do not change.
     */
    public List<Integer> getSelectedEventPositions() {
        return Collections.unmodifiableList(new ArrayList<>(mSelectedEvents));
    }

    public void startEditMode() {
        // Returning early keeps the current selection when another row is long-pressed in edit
        // mode, and keeps the listener from being told twice.
        if (mEditMode) return;
        mEditMode = true;
        mSelectedEvents.clear();
        notifyDataSetChanged();
        mListener.onEditModeChanged(true);
    }

    public void endEditMode() {
        if (!mEditMode) return;
        mEditMode = false;
        mSelectedEvents.clear();
        notifyDataSetChanged();
        mListener.onEditModeChanged(false);
    }

    private void toggleSelection(int position) {
        // Removes the position if present and adds it otherwise; rebinding every row refreshes the
        // highlight.
        if (!mSelectedEvents.remove(position)) mSelectedEvents.add(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.history_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CallLogInfo info = mModel.getItem(position);

        // A null phone number shows as empty text; any other number is shown in its human-readable
        // form.
        final String number = info.getPhoneNumber() == null ? "" : new ResolvedPeerAddress(info.getPhoneNumber()).getHumanReadable();
        holder.name.setText(TextUtils.isEmpty(info.getName()) ? number : info.getName());
        // The color is set on every bind, so a recycled view that last showed a missed call does
        // not stay red. Rows that are not missed copy the number view's current color.
        holder.name.setTextColor(isMissed(info) ? Color.RED : holder.number.getCurrentTextColor());
        holder.count.setVisibility(mShowDetails && info.getGroupSize() > 1 ? View.VISIBLE : View.GONE);
        holder.count.setText("(" + info.getGroupSize() + ")");
        // With a label, the line reads label, a space, then the number; for example "Work" and
        // "123" give "Work 123".
        holder.number.setText(TextUtils.isEmpty(info.getLabel()) ? number : info.getLabel() + " " + number);
        holder.icon.setImageResource(isMissed(info) ? R.drawable.ic_notification_call_missed : R.drawable.ic_notification_call);
        // Direction value 2 turns the call icon upside down; any other value leaves it upright.
        holder.icon.setRotation(info.getDirection() == 2 ? 180 : 0);
        holder.time.setText(formatTime(info));
        holder.recording.setVisibility(mShowDetails && info.hasRecording() ? View.VISIBLE : View.GONE);
        holder.info.setVisibility(mShowDetails && !mEditMode ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(mEditMode && mSelectedEvents.contains(position));
        // Highlighting needs both edit mode and a selected position.
        holder.itemView.setBackgroundColor(mEditMode && mSelectedEvents.contains(position) ? Color.LTGRAY : Color.TRANSPARENT);

        // ask for more rows once per row count, the answer may bring none
        if (!mAllRowsLoaded && position == getItemCount() - 1 && getItemCount() != mLoadRequestedAtCount) {
            // Example: with 20 rows, binding row 20 records 20 and sends a request. Rebinding it
            // while there are still 20 rows sends nothing, and once the model holds 40 rows,
            // binding row 40 sends a new request.
            mLoadRequestedAtCount = getItemCount();
            // Posted instead of called, so the listener runs after the current bind pass and can
            // change the adapter's data outside layout.
            holder.itemView.post(mListener::loadStreams);
        }
    }

    private static boolean isMissed(CallLogInfo info) {
        // Both conditions must hold; a MISSED result with any other direction is drawn as an
        // ordinary call.
        return info.getDirection() == 1 && info.getResult() == CallEvent.Result.MISSED;
    }

    private String formatTime(CallLogInfo info) {
        // With no timestamp the time is empty. Today's calls show the time in the device's time
        // format, and older calls a shortened date.
        if (info.getTimestamp() == null) return "";
        final Date date = info.getTimestamp().toDate();
        if (DateTimeFormatter.isSameDay(date, new Date())) {
            return DateFormat.getTimeFormat(mContext).format(date);
        }
        return DateTimeFormatter.getShortenedFormattedDate(mContext, date);
    }

    /**
     * Not static, so that its listeners can reach the adapter's edit state, selection and
     * listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView count;
        final TextView number;
        final TextView time;
        final ImageView recording;
        final ImageView info;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.history_item_icon);
            name = view.findViewById(R.id.history_item_name);
            count = view.findViewById(R.id.history_item_count);
            number = view.findViewById(R.id.history_item_number);
            time = view.findViewById(R.id.history_item_time);
            recording = view.findViewById(R.id.history_item_recording);
            info = view.findViewById(R.id.history_item_info);

            info.setOnClickListener(v -> {
                final int position = getBindingAdapterPosition();
                // getBindingAdapterPosition returns NO_POSITION for a row that is being removed or
                // not yet bound; clicks on such rows are dropped.
                if (position != RecyclerView.NO_POSITION) mListener.onInfoClicked(position);
            });
            new GestureDetector("History", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View v) {
                    final int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // In edit mode, single and double taps only toggle the row; no dial action
                    // runs.
                    if (mEditMode) {
                        toggleSelection(position);
                    } else {
                        mListener.onItemAction(position, DialActionSet.dialActionSetForSingleTap());
                    }
                }

                @Override
                public void onDoubleClick(View v) {
                    final int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    if (mEditMode) {
                        toggleSelection(position);
                    } else {
                        mListener.onItemAction(position, DialActionSet.dialActionSetForDoubleTap());
                    }
                }

                @Override
                public boolean onLongClick(View v) {
                    final int position = getBindingAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return false;
                    // Long press always enters edit mode and then toggles, so a long press on a
                    // row that is already selected deselects it. Returning true consumes the
                    // press.
                    startEditMode();
                    toggleSelection(position);
                    return true;
                }
            }).setToView(view);
        }
    }
}
