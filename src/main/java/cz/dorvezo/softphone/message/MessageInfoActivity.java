/*
 * Shows the details of one sent message, then lists its delivery progress. It loads the message
 * event named by the stream key and event id extras and draws it in an outgoing bubble with its
 * attachment and status icon. With exactly one remote user, the read and delivered times go into a
 * single card. Otherwise onCreate builds mStatusItems, an ordered list of headers, per-user rows
 * and remaining-count footers, which the inner StatusAdapter renders in a RecyclerView. Both
 * extras must be set before launch, and loadMessageEvent must run before anything reads
 * mMessageEvent.
 */
package cz.dorvezo.softphone.message;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageInfoActivity extends Activity {

    public static final String MESSAGE_BUBBLE_TINT_COLOR = "@message_sent_background";
    public static final String MESSAGE_BUBBLE_SINGLE = "@message_bubble_single_outgoing";
    /**
     * Intent extra holding the stream key; when it is missing or empty no event is loaded and the
     * activity finishes.
     */
    public static final String EXTRA_STREAM_KEY = "extra_stream_key";
    /**
     * Intent extra holding the event id as a long; it is read with a default of -1.
     */
    public static final String EXTRA_EVENT_ID = "extra_event_id";
    private String mStreamKey;
    private long mEventId;
    /**
     * Pattern for clock times, chosen in onCreate from the device's 24-hour setting; getTime needs
     * it set first.
     */
    private String mTimeFormat;
    private int mUnreadColor;
    private int mReadColor;
    private MessageEvent mMessageEvent;
    private ProgressTextView mMessageView;
    private TextView mSentTimeView;
    private ImageView mStatusIcon;
    private View mParentView;
    private Bitmap mVideoOverlayBitmap;
    private CardView mMessageInfoView;
    private MessageInfoItemView mReadView;
    private MessageInfoItemView mDeliveredView;
    private RecyclerView mStatusInfoList;
    /**
     * Ordered rows for the multi-recipient status list. It stays null in the single-recipient
     * case, where getItemCount then reports zero rows.
     */
    private List<StatusItem> mStatusItems;
    private ImageLoader mImageLoader;
    private StatusAdapter mStatusAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_info);

        mMessageView = findViewById(R.id.message_view);
        mSentTimeView = findViewById(R.id.sent_time_view);
        mParentView = findViewById(R.id.text_container);
        mReadView = findViewById(R.id.read_view);
        mDeliveredView = findViewById(R.id.delivered_view);
        mMessageInfoView = findViewById(R.id.msg_info_contanier);
        mStatusInfoList = findViewById(R.id.status_info_list);
        mStatusIcon = findViewById(R.id.status_icon);
        mImageLoader = new ImageLoader(Glide.with(this));
        LinearLayout mMainLayout = findViewById(R.id.message_info_layout);
        mMainLayout.setBackgroundColor(Theme.getColor("@message_conversation_background"));
        Resources resources = getResources();
        // extra width reserved for an audio attachment preview
        int audioMaxPreview = (int) (AndroidUtil.getScreenWidth() * 0.12);
        // maximum content width: 58% of the screen width plus the icon size and the padding
        int[] viewSize = {
                (int) (AndroidUtil.getScreenWidth() * 0.58) +
                        resources.getDimensionPixelSize(R.dimen.message_item_icon_dim) +
                        resources.getDimensionPixelSize(R.dimen.conversation_item_padding)
        };

        // Both extras are read before loading, since loadMessageEvent builds its query from them.
        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        mEventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
        loadMessageEvent();

        // Finishes when nothing was loaded, when the event has no stream, or when the stream has
        // no parties. An empty key in loadMessageEvent also lands here because it leaves
        // mMessageEvent null. The return keeps the rest of setup from touching a null event.
        if (mMessageEvent == null || mMessageEvent.getStream() == null || mMessageEvent.getStream().getStreamPartyCount() <= 0) {
            finish();
            return;
        }

        // Devices set to 24-hour time get hour and minutes only; others get a 12-hour clock with
        // an AM/PM marker.
        mTimeFormat = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mm a";
        String time = getTime(mMessageEvent.getTimestamp().toDate());

        mReadColor = Theme.getColor("@message_status_read");
        mUnreadColor = Theme.getColor("@message_status_unread");

        mMessageView.setText(mMessageEvent.getBody());
        MessageUtil.setMessageStatusIcon(mStatusIcon, MessageUtil.getMessageStatus(mMessageEvent), mUnreadColor, mReadColor);
        mMessageView.setTextColor(Theme.getColor("@message_sent_text2"));
        mMessageView.setLinkColor(Theme.getColor("@message_sent_link"));

        mSentTimeView.setText(time);
        // The bubble drawable is wrapped before tinting so the tint applies through
        // DrawableCompat, and the result is mirrored for right-to-left layouts. The same color is
        // reused for the single-recipient card.
        Integer color = Theme.getColor(MESSAGE_BUBBLE_TINT_COLOR);
        Drawable bubble = DrawableCompat.wrap(Theme.getDrawable(MESSAGE_BUBBLE_SINGLE));
        DrawableCompat.setTint(bubble, color);
        mParentView.setBackground(DrawableUtil.getRtlMirroredDrawable(bubble));

        boolean hasAttachments = mMessageEvent.getAttachmentCount() > 0;
        boolean shouldShowFileIcon = false;
        boolean isAudio = false;
        // A file icon is chosen only for exactly one attachment whose content type is missing or
        // neither image nor video. With two or more attachments both flags stay false.
        if (hasAttachments && mMessageEvent.getAttachmentCount() == 1) {
            EventAttachment playbackAttachment = mMessageEvent.getAttachmentAt(0);
            String contentType = playbackAttachment.getContentType();
            shouldShowFileIcon = contentType == null || (!contentType.startsWith("image/") && !contentType.startsWith("video/"));
            isAudio = MediaUtils.isSupportedAudioFile(contentType);
        }

        // Image or video content, or several attachments, lets the view wrap its content. A single
        // file-like attachment is passed viewSize[0], plus 12% of the screen width when it is
        // audio. Without attachments the text view is sized against viewSize[0].
        if (hasAttachments) {
            if (!shouldShowFileIcon) {
                setChatViewDims(mMessageView, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                mMessageView.adjustDocViewDimensions(viewSize[0] + (isAudio ? audioMaxPreview : 0));
            }

            mMessageView.showAttachment(mMessageEvent, mReadColor);
        } else {
            mMessageView.adjustTextViewDimensions(viewSize[0]);
        }

        int remoteUserCount = mMessageEvent.getRemoteUserCount();
        // One remote user: the read and delivered times go into the fixed card, each shown as "--"
        // when its timestamp is null.
        if (remoteUserCount == 1) {
            RemoteUser remoteUser = mMessageEvent.getRemoteUser(0);
            mReadView.setInfo(getString(R.string.delivery_message_read));
            mReadView.setDate(getFormattedDateTime(remoteUser.getTimeRead()));
            Drawable readIcon = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_18px);
            DrawableUtil.setDrawableColor(readIcon, mReadColor);
            mReadView.setInfoDrawable(readIcon);

            mDeliveredView.setInfo(getString(R.string.delivery_message_delivered));
            mDeliveredView.setDate(getFormattedDateTime(remoteUser.getTimeDelivered()));
            // The delivered icon has two layers: the external drawable as is, with the internal
            // one, tinted in the unread color, stacked on top.
            Drawable externalDrawable = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_external);
            Drawable internalDrawable = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_internal);
            DrawableCompat.setTint(DrawableCompat.wrap(internalDrawable), mUnreadColor);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{externalDrawable, internalDrawable});
            layerDrawable.mutate();
            mDeliveredView.setInfoDrawable(layerDrawable);

            mMessageInfoView.setVisibility(View.VISIBLE);
            mMessageInfoView.setCardBackgroundColor(color);
        } else {
            mMessageInfoView.setVisibility(View.GONE);
            mStatusItems = new ArrayList<>();
            mStatusItems.add(new StatusItem(null, getString(R.string.read_by), StatusItem.VIEW_TYPE_HEADER_READ));
            int readCount = 0;
            int deliveredCount = 0;
            // Example with users A (status 4), B (status 3) and C (any other value). A inserts its
            // read row at index 1 and falls through to add a delivered row at the end, B adds only
            // a delivered row, and C adds nothing. This gives [read header, read A, delivered A,
            // delivered B] with readCount 1 and deliveredCount 2. Inserting at index 1 puts later
            // read rows above earlier ones.
            for (int i = 0; i < remoteUserCount; i++) {
                RemoteUser remoteUser = mMessageEvent.getRemoteUser(i);
                switch (remoteUser.getDeliveryStatus()) {
                    case 4:
                        readCount++;
                        mStatusItems.add(1, new StatusItem(remoteUser, null, StatusItem.VIEW_TYPE_READ));
                        // a read message is listed among the delivered ones as well
                    case 3:
                        mStatusItems.add(new StatusItem(remoteUser, null, StatusItem.VIEW_TYPE_DELIVERED));
                        deliveredCount++;
                        break;
                    default:
                }
            }


            // Index readCount + 1 sits right after the last read row. In the example the delivered
            // header goes to index 2, the read footer "2" is then inserted at the same index ahead
            // of it, and the delivered footer "1" is appended: [read header, read A, footer 2,
            // delivered header, delivered A, delivered B, footer 1].
            mStatusItems.add(readCount + 1, new StatusItem(null, getString(R.string.deliverd_to), StatusItem.VIEW_TYPE_HEADER_DELIVERED));
            if (readCount < remoteUserCount) {
                mStatusItems.add(readCount + 1, new StatusItem(null, getString(R.string.status_remaining, remoteUserCount - readCount), StatusItem.VIEW_TYPE_FOOTER));
                // Every read user was also counted as delivered, so readCount equal to
                // remoteUserCount already means deliveredRem is zero; this check only needs to run
                // inside the outer branch.
                int deliveredRem = remoteUserCount - deliveredCount;
                if (deliveredRem > 0) {
                    mStatusItems.add(new StatusItem(null, getString(R.string.status_remaining, deliveredRem), StatusItem.VIEW_TYPE_FOOTER));
                }

            }

            // The adapter reads mStatusItems directly, so the list must be complete before the
            // adapter is attached.
            mStatusAdapter = new StatusAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            mStatusInfoList.setLayoutManager(layoutManager);
            mStatusInfoList.setAdapter(mStatusAdapter);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the width on the current layout params, then reassigns them so the view requests a new
     * layout. The params must be RelativeLayout.LayoutParams or the cast throws.
     */
    private void setChatViewDims(ProgressTextView mProgressTextView, int wrapContent) {
        mProgressTextView.getLayoutParams().width = wrapContent;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressTextView.getLayoutParams();
        layoutParams.width = wrapContent;
        mProgressTextView.setLayoutParams(layoutParams);
    }

    /**
     * Joins date and time with a comma and a space.
     */
    private String getDateTime(String date, String time) {
        return String.format("%1$s, %2$s", date, time);
    }

    private String getTime(Date time) {
        return DateFormat.format(mTimeFormat, time).toString();
    }

    /**
     * Returns "--" for a missing timestamp. Otherwise it returns the shortened date from
     * DateTimeFormatter, joined with the clock time in mTimeFormat.
     */
    private String getFormattedDateTime(Timestamp timestamp) {
        if (timestamp == null) return "--";
        String date = DateTimeFormatter.INSTANCE.getShortenedFormattedDate(this, timestamp.toDate());
        String time = getTime(timestamp.toDate());
        return getDateTime(date, time);
    }

    /**
     * Queries the event store for a MessageEvent with this stream key and the single id mEventId,
     * keeping the first result when any matched; otherwise mMessageEvent stays null. The early
     * finish() does not stop onCreate, which relies on its own null check to return.
     */
    private void loadMessageEvent() {
        if (TextUtils.isEmpty(mStreamKey)) {
            finish();
            return;
        }

        EventQuery eventQuery = new EventQuery();
        eventQuery.streamKey = mStreamKey;
        eventQuery.eventType = MessageEvent.class;
        eventQuery.eventIds = new Long[]{mEventId};
        EventFetchResult result = Instance.Events.fetch(eventQuery);
        if (result.totalCount > 0) {
            mMessageEvent = (MessageEvent) result.events[0];
        }
    }

    /**
     * One row of the status list: a header or footer carries only text, and a read or delivered
     * row carries only the remote user.
     */
    public static class StatusItem {
        public static final int VIEW_TYPE_HEADER_READ = 0;
        public static final int VIEW_TYPE_HEADER_DELIVERED = 1;
        public static final int VIEW_TYPE_FOOTER = 2;
        public static final int VIEW_TYPE_READ = 3;
        public static final int VIEW_TYPE_DELIVERED = 4;
        private final RemoteUser mRemoteUser;
        private final String mViewText;
        private final int mViewType;

        public StatusItem(RemoteUser remoteUser, String viewText, int viewType) {
            mRemoteUser = remoteUser;
            mViewText = viewText;
            mViewType = viewType;
        }

        public RemoteUser getRemoteUser() {
            return mRemoteUser;
        }

        public String getViewText() {
            return mViewText;
        }

        public int getViewType() {
            return mViewType;
        }
    }

    /**
     * Renders mStatusItems, using a separate holder layout for headers, footers and user rows.
     */
    public class StatusAdapter extends RecyclerView.Adapter<MessageInfoActivity.StatusAdapter.ViewHolder> {


        @Override
        public MessageInfoActivity.StatusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the row position here, because getItemViewType returns it unchanged, so
            // the holder is built from that item's own type.
            StatusItem item = mStatusItems.get(viewType);
            if (item.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ || item.getViewType() == StatusItem.VIEW_TYPE_HEADER_DELIVERED) {
                View view = getLayoutInflater().inflate(R.layout.delivery_status_header, parent, false);
                // Only the read header passes a tint; -1 tells HeaderViewHolder to leave the
                // delivered header's icon untinted.
                return new HeaderViewHolder(view, item.getViewText(), item.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ ? mReadColor : -1);
            }
            if (item.getViewType() == StatusItem.VIEW_TYPE_FOOTER) {
                View view = getLayoutInflater().inflate(R.layout.delivery_status_footer, parent, false);
                return new FooterViewHolder(view, item.getViewText());
            }

            View view = getLayoutInflater().inflate(R.layout.status_item, parent, false);
            return new StatusViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageInfoActivity.StatusAdapter.ViewHolder viewHolder, int position) {
            // Headers and footers got their text in their constructors, so only user rows need
            // binding.
            StatusItem statusItem = mStatusItems.get(position);
            if (statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_READ ||
                    statusItem.getViewType() == StatusItem.VIEW_TYPE_HEADER_DELIVERED ||
                    statusItem.getViewType() == StatusItem.VIEW_TYPE_FOOTER)
                return;

            RemoteUser remoteUser = statusItem.getRemoteUser();
            Contact contact = Contact.create(remoteUser.getContactId(), remoteUser.getDisplayName(), remoteUser.getGenericUri());
            // Delivered rows show the delivery time and read rows the read time; either shows "--"
            // when missing.
            String time = getFormattedDateTime(statusItem.getViewType() == StatusItem.VIEW_TYPE_DELIVERED ? remoteUser.getTimeDelivered() : remoteUser.getTimeRead());

            StatusViewHolder holder = (StatusViewHolder) viewHolder;

            holder.mInfoItemView.setInfo(contact.getDisplayName());
            holder.mInfoItemView.setDate(time);
            // The tag records which contact this row is bound to. The asynchronous avatar callback
            // below checks it so that a result meant for an earlier binding of a recycled row is
            // dropped.
            holder.mInfoItemView.setTag(contact.getContactId());
            mImageLoader.loadContactAvatar(contact.getContactId(), false, bitmap -> {
                if (holder.mInfoItemView.getTag() != contact.getContactId()) {
                    return;
                }
                // A loaded bitmap becomes an avatar drawable; a null bitmap falls back to the
                // contact's default avatar.
                if (bitmap != null) {
                    holder.mInfoItemView.setIconDrawable(AvatarDrawable.getDrawableFromBitmap(bitmap));
                    return;
                }
                Drawable defaultDrawable = DrawableUtil.getDefaultAvatarForContact(contact);
                holder.mInfoItemView.setIconDrawable(defaultDrawable);
            });

            // Hides the divider under the last row, and under a read row followed by a header
            // rather than another read row or a footer. Example with two read users and no
            // footers: [read header, read B, read A, delivered header, delivered A, delivered B].
            // Read A at position 2 is followed by the header, so its divider is hidden, as is
            // delivered B's at the last position. The lookahead runs only while the next position
            // is before the last one.
            boolean isFooterViewType = false;
            int nextItemPosition = position + 1;
            if (nextItemPosition < getItemCount() - 1) {
                StatusItem nextItem = mStatusItems.get(nextItemPosition);
                isFooterViewType = statusItem.getViewType() == StatusItem.VIEW_TYPE_READ &&
                        nextItem.getViewType() != StatusItem.VIEW_TYPE_READ &&
                        nextItem.getViewType() != StatusItem.VIEW_TYPE_FOOTER;
            }
            holder.mInfoItemView.setDividerVisibility(position == getItemCount() - 1 || isFooterViewType ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mStatusItems != null ? mStatusItems.size() : 0;
        }

        class HeaderViewHolder extends MessageInfoActivity.StatusAdapter.ViewHolder {

            ImageView mStatusIcon;
            TextView mHeaderView;

            public HeaderViewHolder(View itemView, String text, int color) {
                super(itemView);
                mStatusIcon = itemView.findViewById(R.id.status_icon);
                mHeaderView = itemView.findViewById(R.id.header_view);
                mHeaderView.setText(text);
                Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_done_all_black_18px);
                // -1 is the no-tint marker passed for the delivered header.
                if (color != -1) {
                    DrawableUtil.setDrawableColor(drawable, color);
                }

                mStatusIcon.setImageDrawable(drawable);
            }
        }

        class FooterViewHolder extends MessageInfoActivity.StatusAdapter.ViewHolder {

            TextView mFooterView;

            public FooterViewHolder(View itemView, String text) {
                super(itemView);
                mFooterView = itemView.findViewById(R.id.footer_view);
                mFooterView.setText(text);
            }
        }

        class StatusViewHolder extends MessageInfoActivity.StatusAdapter.ViewHolder {

            MessageInfoItemView mInfoItemView;

            public StatusViewHolder(View itemView) {
                super(itemView);
                mInfoItemView = itemView.findViewById(R.id.msg_info_view);
            }
        }

        /**
         * Every row layout must have a CardView root, because the constructor casts the item view
         * and colors its background with the sent-message color.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
                ((CardView) itemView).setCardBackgroundColor(Theme.getColor("@message_sent_background"));
            }
        }
    }
}
