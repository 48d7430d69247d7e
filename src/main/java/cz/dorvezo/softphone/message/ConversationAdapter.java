/*
 * Feeds a list view from a MessageDetailMvx.ConversationListModel that updateModel replaces. Each
 * row is built in code by ViewHolder and filled in by bind. Selection state lives in the shared
 * MessagesSelectionMode, and a single flag shows or hides the times of all rows; changing either
 * refreshes the list. Taps and long taps on a row or its bubble go to OnAdapterListener with the
 * row position. Binding the last row calls onScrollReachedEndOfList.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;

/**
 * The messages of a conversation as chat bubbles: sent ones at the end, received ones at the start, each with its
 * text and attachments. A tap shows the times (or selects the message in selection mode), a long tap starts the
 * selection mode.
 */
public class ConversationAdapter extends BaseAdapter {

    /**
     * Every callback gets the adapter position of the row.
     */
    public interface OnAdapterListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onAttachmentClick(int position);

        /**
         * Called each time the last row is bound, so it can come repeatedly for the same position.
         */
        void onScrollReachedEndOfList(int position);
    }

    private final Context mContext;
    private final MessagesSelectionMode mSelectionMode;
    private final LayoutInflater mInflater;
    private final OnAdapterListener mListener;
    /**
     * May be null, in which case the count and the unread count are 0.
     */
    private MessageDetailMvx.ConversationListModel mModel;
    private ProgressTextView.OnDownloadStartListener mOnDownloadStartListener;
    /**
     * One flag for every row; when set, each message shows its time line.
     */
    private boolean mShowTime;

    public ConversationAdapter(Context context, MessageDetailMvx.ConversationListModel model, MessagesSelectionMode selectionMode,
                               LayoutInflater inflater, OnAdapterListener listener) {
        mContext = context;
        mModel = model;
        mSelectionMode = selectionMode;
        mInflater = inflater;
        mListener = listener;
    }

    public void updateModel(MessageDetailMvx.ConversationListModel model) {
        mModel = model;
        notifyDataSetChanged();
    }

    public void setOnDownloadStartListener(ProgressTextView.OnDownloadStartListener listener) {
        mOnDownloadStartListener = listener;
    }

    /**
     * Only starts or ends the selection mode; the list is not refreshed here.
     */
    public void showMessagesSelectionMode(boolean show) {
        if (show) mSelectionMode.start();
        else mSelectionMode.finish();
    }

    public boolean isInSelectionMode() {
        return mSelectionMode.isActive();
    }

    public void selectItem(int position) {
        // Positions outside the list are ignored.
        if (position < 0 || position >= getCount()) return;
        mSelectionMode.toggle(getItem(position));
        notifyDataSetChanged();
    }

    /** Shows or hides the times of all the messages. */
    public void toggleTime() {
        mShowTime = !mShowTime;
        notifyDataSetChanged();
    }

    public int getUnreadMessageCount() {
        return mModel == null ? 0 : mModel.getUnreadCount();
    }

    @Override
    public int getCount() {
        return mModel == null ? 0 : mModel.getCount();
    }

    @Override
    public MessageEvent getItem(int position) {
        return mModel.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the message event ids, which hasStableIds declares stable.
        return getItem(position).getEventId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The holder is kept as the view's tag and reused together with the recycled view.
        if (convertView == null) {
            holder = new ViewHolder(mContext);
            convertView = holder.root;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bind(holder, position);
        if (position == getCount() - 1 && mListener != null) {
            mListener.onScrollReachedEndOfList(position);
        }
        return convertView;
    }

    private void bind(ViewHolder holder, int position) {
        final MessageEvent event = getItem(position);
        // Any direction other than 1 is drawn as a sent message.
        final boolean outgoing = event.getDirection() != 1;

        holder.checkBox.setVisibility(isInSelectionMode() ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(mSelectionMode.isSelected(event));
        // Both gravities push the bubble to the end for sent messages and to the start for
        // received ones.
        holder.root.setGravity(outgoing ? Gravity.END : Gravity.START);
        holder.content.setGravity(outgoing ? Gravity.END : Gravity.START);

        final Integer background = Theme.getColor(outgoing ? "@message_sent_background" : "@message_received_background");
        // The theme color wins; the fixed colors apply only when the theme has none.
        holder.bubbleBackground.setColor(background != null ? background : (outgoing ? 0xFFDCF8C6 : 0xFFFFFFFF));
        final Integer textColor = Theme.getColor(outgoing ? "@message_sent_text" : "@message_received_text");
        // Text and link colors change only when the theme defines them; otherwise the view keeps
        // the color it already had.
        if (textColor != null) holder.text.setTextColor(textColor);
        final Integer linkColor = Theme.getColor(outgoing ? "@message_sent_link" : "@message_received_link");
        if (linkColor != null) holder.text.setLinkTextColor(linkColor);

        holder.attachments.setOnDownloadStartListener(mOnDownloadStartListener);
        if (event.getAttachmentCount() > 0) {
            holder.attachments.setVisibility(View.VISIBLE);
            holder.attachments.showAttachment(event, position);
        } else {
            holder.attachments.setVisibility(View.GONE);
        }
        // Caps the text at three quarters of the display width, for example 810 px on a 1080 px
        // screen.
        holder.text.setMaxWidth(parentWidth() * 3 / 4);
        holder.text.setText(event.getBody());
        // A message with an empty body shows only its attachments.
        holder.text.setVisibility(TextUtils.isEmpty(event.getBody()) ? View.GONE : View.VISIBLE);

        // Listeners are set again on each bind so they use this row's position and event. A bubble
        // tap goes to the attachments when there are any and is otherwise an item tap.
        holder.bubble.setOnClickListener(v -> {
            if (mListener == null) return;
            if (event.getAttachmentCount() > 0) mListener.onAttachmentClick(position);
            else mListener.onItemClick(position);
        });
        holder.bubble.setOnLongClickListener(v -> {
            if (mListener != null) mListener.onItemLongClick(position);
            return true;
        });
        // Taps beside the bubble reach the row and always count as item taps; long taps on either
        // are consumed.
        holder.root.setOnClickListener(v -> {
            if (mListener != null) mListener.onItemClick(position);
        });
        holder.root.setOnLongClickListener(v -> {
            if (mListener != null) mListener.onItemLongClick(position);
            return true;
        });

        final boolean failed = outgoing && event.getResult() == MessageEvent.Result.FAILED;
        // The time line shows when times are switched on, under a failed sent message, and always
        // under the last message.
        final boolean showInfo = mShowTime || failed || position == getCount() - 1;
        holder.info.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        if (showInfo) {
            final String time = DateUtils.formatDateTime(mContext, event.getTimestamp().toMilliseconds(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            holder.time.setText(time);
        }
        if (failed) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.ic_error_image);
            // The error icon is drawn without tint.
            holder.status.setImageTintList(null);
        } else if (outgoing) {
            // Other sent messages get the status icon chosen by MessageUtil, colored with the
            // theme's unread and read colors.
            MessageUtil.setMessageStatusIcon(holder.status, MessageUtil.getMessageStatus(event),
                    Theme.getColorInt("@message_status_unread"), Theme.getColorInt("@message_status_read"));
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the display width, not the list's own width.
     */
    private int parentWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    private static final class ViewHolder {
        final LinearLayout root;
        final LinearLayout content;
        final CheckBox checkBox;
        final LinearLayout bubble;
        final AttachmentView attachments;
        final TextView text;
        /**
         * Each holder owns its drawable, so coloring one bubble does not change another.
         */
        final GradientDrawable bubbleBackground = new GradientDrawable();
        final LinearLayout info;
        final TextView time;
        final ImageView status;

        /**
         * root (horizontal) holds the checkbox and content. content holds the bubble, with
         * attachments over text, and below it the info line with time and status icon.
         */
        ViewHolder(Context context) {
            final int margin = Units.dp(8);
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.setPadding(margin, margin / 2, margin, margin / 2);

            checkBox = new CheckBox(context);
            // Neither clickable nor focusable, so taps reach the row listeners and the box only
            // mirrors the selection.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            root.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives content all the space beside the checkbox.
            root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            attachments = new AttachmentView(context, null);
            bubble.addView(attachments, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text = new TextView(context);
            // Links, email addresses and phone numbers in the body become tappable.
            text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            bubble.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The corner radius is twice the dimension resource.
            bubbleBackground.setCornerRadius(AndroidUtil.getResources().getDimension(R.dimen.multi_media_message_bg_radius) * 2);
            bubble.setBackground(bubbleBackground);
            // Bubble padding is 12 dp at the sides and 8 dp at top and bottom.
            bubble.setPadding(margin + margin / 2, margin, margin + margin / 2, margin);
            content.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            info = new LinearLayout(context);
            info.setOrientation(LinearLayout.HORIZONTAL);
            info.setGravity(Gravity.CENTER_VERTICAL);
            time = new TextView(context);
            time.setTextSize(12);
            status = new ImageView(context);
            info.addView(time);
            final LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(Units.dp(16), Units.dp(16));
            statusParams.setMarginStart(margin / 2);
            info.addView(status, statusParams);
            content.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
