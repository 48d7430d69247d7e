/*
 * Binds each call event of a HistoryGroup to a list row and holds the edit-mode selection that the
 * activity's delete actions act on. Each row shows a date header, time, duration, result, an
 * optional diversion label, the account name and recording controls. The group object is shared
 * with the activity, so deletions here remove calls from the event store and from that same group.
 * The selection is a set of event ids, toggled by row clicks only in edit mode and cleared on
 * entering and leaving edit mode.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.HistoryDetailHolder> {
    private static final Log LOG = new Log(HistoryDetailAdapter.class);
    private final Context mContext;
    private final HistoryGroup mHistoryGroup;
    /**
     * Chosen once from the device 24-hour setting: a 24-hour pattern, or a 12-hour one with an
     * AM/PM marker, so a 14:05 call shows as "02:05 PM" in 12-hour mode.
     */
    private final String mTimeFormat;
    /**
     * Selected calls are keyed by event id rather than row position, so deleting rows does not
     * change which calls are selected.
     */
    private final HashSet<Long> mSelectedItems = new HashSet<>();
    private final int mHeaderColor;
    private boolean mEditMode;
    /**
     * Read once from the call-back-using-same-account setting; decides whether each row shows its
     * call's account name.
     */
    private final boolean mShowAccountTitle;
    /**
     * Lazily loaded by getDefaultInfoBg and then reused as the source for per-row copies.
     */
    private Drawable mDefaultInfoBg;

    public HistoryDetailAdapter(Context context, HistoryGroup historyGroup, int headerColor) {
        super(context);
        this.mContext = context;
        this.mHistoryGroup = historyGroup;
        mTimeFormat = DateFormat.is24HourFormat(AndroidUtil.getApplicationContext()) ? "kk:mm" : "hh:mm a";
        this.mHeaderColor = headerColor;
        mShowAccountTitle = SoftphoneGuiContext.instance().callBackUsingSameAccount.get();
    }

    /**
     * Row clicks go to handleItemClick with the position stored in the holder at bind time.
     */
    @Override
    public HistoryDetailHolder onCreateEntryViewHolder(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.history_detail_child, parent, false);
        return new HistoryDetailHolder(view, this::handleItemClick);
    }

    @Override
    protected int getEntriesCount() {
        return mHistoryGroup.size();
    }

    /**
     * Fills one row from the call at that position; selection background, dates, labels and
     * recording controls are all reset here, since holders are reused for other rows.
     */
    @Override
    public void onBindEntryViewHolder(HistoryDetailHolder holder, int position) {
        CallEvent callEvent = mHistoryGroup.get(position);
        holder.position = position;

        // In edit mode the row shows its selection colour; outside it the default selectable
        // background is restored, clearing any earlier grey.
        if (mEditMode) {
            handleHolderSelected(holder, mSelectedItems.contains(callEvent.getEventId()));
        } else {
            restoreHolderInfoBg(holder);
        }

        Date currentDate = callEvent.getDate();
        Date prevDate = null;

        if (position != 0) {
            CallEvent prevEvent = mHistoryGroup.get(position - 1);
            prevDate = prevEvent.getDate();
        }

        // A date header is shown for the first row and whenever the day differs from the previous
        // row's, e.g. calls at 09:00 and 17:00 on one day show the header only above the first.
        if (prevDate != null && DateTimeFormatter.INSTANCE.isSameDay(currentDate, prevDate)) {
            holder.dateView.setVisibility(View.GONE);
        } else {
            long time = currentDate.getTime();
            String dateString = DateUtils.formatDateTime(
                    AndroidUtil.getApplicationContext(), time,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            holder.dateView.setText(dateString);
            holder.dateView.setVisibility(View.VISIBLE);
        }

        CharSequence time = DateFormat.format(mTimeFormat, callEvent.getDate());
        holder.timeView.setText(time);

        holder.duration.setText(DateTimeFormatter.formatDuration(mContext, callEvent.getDuration(), DateTimeFormatter.FormatType.Number));

        holder.resultView.setText(CallEvent.Result.toString(callEvent.getResult()));

        String calledLabel = callEvent.getAttribute("Diversion");
        // The Diversion attribute is shown only when it is non-empty and the call's account
        // enables the diversion header.
        boolean divertedDetected = !TextUtils.isEmpty(calledLabel) && AccountUtil.isAccountLevelDiversionHeaderEnabled(callEvent.getAccountId());
        if (divertedDetected) {
            holder.calledLabelView.setVisibility(View.VISIBLE);
            holder.calledLabelView.setText(calledLabel);
        } else {
            holder.calledLabelView.setVisibility(View.GONE);
        }

        String accountTitle = mShowAccountTitle ? callEvent.getAccountName() : null;
        if (!TextUtils.isEmpty(accountTitle)) {
            holder.accountView.setText(accountTitle);
            holder.accountView.setVisibility(View.VISIBLE);
        } else {
            holder.accountView.setVisibility(View.GONE);
        }

        if (callEvent.hasRecording()) {
            holder.recordingPlayBackControls.setRecording(callEvent.getRecording());
            holder.recordingPlayBackControls.setPlayerProgress();
            holder.recordingPlayBackControls.setVisibility(View.VISIBLE);
            holder.recordingPlayBackControls.setControlsColor(mHeaderColor);
            // The listener captures this row's call event: deleting a protected recording does
            // nothing, and the protection action flips the current flag.
            holder.recordingPlayBackControls.setOnMenuListener(new PlaybackControlsView.OnMenuListener() {

                @Override
                public void onDeleteRecording() {
                    if (callEvent.hasRecordingProtected()) {
                        return;
                    }
                    callEvent.removeRecording();
                }

                @Override
                public void onProtectionChange() {
                    callEvent.setRecordingProtected(!callEvent.hasRecordingProtected());
                }

                @Override
                public boolean isRecordingProtected() {
                    return callEvent.hasRecordingProtected();
                }
            });
        } else {
            holder.recordingPlayBackControls.setVisibility(View.GONE);
        }
        // Playback controls are disabled during edit mode so row clicks only change the selection.
        holder.recordingPlayBackControls.setEnabled(!mEditMode);
        holder.recordingProtected.setVisibility(callEvent.hasRecording() && callEvent.hasRecordingProtected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the selected calls from the event store, then collects their positions in the group
     * in ascending order before removing them from the group.
     */
    public void deleteSelectedItems() {
        long[] eventIds = new long[mSelectedItems.size()];
        int index = 0;
        for (Long eventId : mSelectedItems) {
            eventIds[index] = eventId;
            index++;
        }

        Instance.Events.remove(eventIds);
        ArrayDeque<Integer> deleted = new ArrayDeque<>();
        for (int i = 0; i < mHistoryGroup.size(); i++) {
            long historyItemId = mHistoryGroup.get(i).getEventId();
            if (mSelectedItems.contains(historyItemId)) {
                deleted.add(i);
            }
        }

        // Remove from the end so the remaining positions stay valid
        Integer position;
        // E.g. with positions 1 and 3 selected, 3 is removed before 1; removing 1 first would
        // shift the old 3 to 2.
        while ((position = deleted.pollLast()) != null) {
            mHistoryGroup.remove(position.intValue());
        }

        //Return to the history view if all the items are deleted.
        if (mHistoryGroup.isEmpty()) {
            // Only finishes when the most recent activity is this detail screen and it is not
            // already finishing.
            Activity activity = Activity.getLast();
            if ((activity instanceof HistoryDetailActivity) && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Leaving edit mode clears the now-stale selection and rebinds all rows.
        endEditMode();
    }

    /**
     * Asks the store which selected ids have protected recordings, drops those from the selection,
     * and deletes the rest. If every selected call is protected, deleteSelectedItems runs with an
     * empty selection.
     */
    public void deleteUnprotectedSelectedItems() {
        CallEventQuery query = new CallEventQuery();
        query.eventIds = mSelectedItems.toArray(new Long[0]);
        query.withRecordingProtected = true;
        Event[] events = Instance.Events.fetch(query).events;
        for (Event event : events) {
            mSelectedItems.remove(event.getEventId());
        }
        deleteSelectedItems();
    }

    /**
     * Shows a reminder toast, starts with an empty selection and rebinds so rows show selection
     * colours.
     */
    public void startEditMode() {
        if (mEditMode) {
            return;
        }
        ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.select_items_to_delete));
        mEditMode = true;
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike startEditMode, it has no guard, so it always clears the selection and rebinds.
     */
    public void endEditMode() {
        mEditMode = false;
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live set, so callers see later selection changes and the activity's emptiness
     * check reads current state.
     */
    public Set<Long> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Ignored outside edit mode. remove returns false when the id was absent, so a click toggles
     * it, and only that one row is rebound.
     */
    private void handleItemClick(int position) {
        if (!mEditMode) {
            return;
        }
        CallEvent item = mHistoryGroup.get(position);
        if (!mSelectedItems.remove(item.getEventId())) {
            mSelectedItems.add(item.getEventId());
        }
        notifyEntryItemChanged(position);
    }

    /**
     * Selected rows get a light grey background and unselected rows a transparent one.
     */
    private void handleHolderSelected(HistoryDetailHolder holder, boolean isSelected) {
        holder.infoView.setBackgroundColor(isSelected ? Color.LTGRAY : Color.TRANSPARENT);
    }

    private void restoreHolderInfoBg(HistoryDetailHolder holder) {
        holder.infoView.setBackground(getDefaultInfoBg());
    }

    /**
     * Get cached default info row background or load it
     */
    public Drawable getDefaultInfoBg() {
        // Each call returns a new mutated copy from the cached drawable's constant state, so rows
        // do not share one drawable's state.
        if (mDefaultInfoBg == null) {
            mDefaultInfoBg = loadDefaultInfoBgDrawable();
        }
        return mDefaultInfoBg.getConstantState().newDrawable().mutate();
    }

    /**
     * Resolves the theme's selectableItemBackground; a resource id of 0 means the attribute was
     * not found, and a transparent colour is used instead.
     */
    private Drawable loadDefaultInfoBgDrawable() {
        TypedValue selectableItemBg = new TypedValue();
        Context theme = AndroidUtil.getContext();
        theme.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemBg, true);
        if (selectableItemBg.resourceId == 0) {
            LOG.debug("Failed to find selectableItemBackground resource");
            return new ColorDrawable(Color.TRANSPARENT);
        }
        return AndroidUtil.getDrawable(selectableItemBg.resourceId);
    }

    /**
     * The position field is set on every bind and read by the click lambda at click time, so a
     * click reports the row's latest bound position.
     */
    static class HistoryDetailHolder extends RecyclerView.ViewHolder {
        @FunctionalInterface
        interface OnItemClickListener {
            void onItemClick(int position);
        }

        TextView dateView;
        TextView timeView;
        TextView duration;
        TextView accountView;
        TextView resultView;
        PlaybackControlsView recordingPlayBackControls;
        ImageView recordingProtected;
        TextView calledLabelView;
        View infoView;
        int position;

        public HistoryDetailHolder(View view, OnItemClickListener listener) {
            super(view);
            dateView = view.findViewById(R.id.date_header);
            timeView = view.findViewById(R.id.time);
            duration = view.findViewById(R.id.duration);
            accountView = view.findViewById(R.id.account_title);
            resultView = view.findViewById(R.id.call_result);
            recordingPlayBackControls = view.findViewById(R.id.recording_playback_controls);
            recordingProtected = view.findViewById(R.id.recording_protected);
            calledLabelView = view.findViewById(R.id.called_label);
            infoView = view.findViewById(R.id.info_row);

            view.setOnClickListener((v) -> listener.onItemClick(position));
        }
    }
}
