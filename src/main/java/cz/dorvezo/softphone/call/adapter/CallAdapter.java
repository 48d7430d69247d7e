/*
 * Builds and renders the rows of the call screen's list of calls and conferences. Each
 * notifyDataSetChanged clears mItems and refills it from the softphone instance, based on the
 * controlled call from GuiCallHandler and on the current pick type. getView then draws each row
 * from that list. It depends on the order the rebuild produces: neighbouring rows are compared by
 * conference id to detect grouped calls, and in the another-call mode a conference header reads
 * the call rows that follow it to build its participant list. A new pick type only shows in the
 * items after the next notifyDataSetChanged.
 */
package cz.dorvezo.softphone.call.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.call.widget.ConferenceCallSeperator;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

/**
 * Keeps its own item list instead of the ArrayAdapter storage, so getCount and getItem are
 * overridden to read mItems.
 */
public class CallAdapter extends ArrayAdapter<CallAdapter.Item> {

    /**
     * Pick types choose which items notifyDataSetChanged collects and how getView finds a
     * conference's participants.
     */
    public static final int PICK_TYPE_ANOTHER_CALL = 0;
    public static final int PICK_TYPE_CONFERENCE = 1;
    public static final int PICK_TYPE_ATTENDED_TRANSFER = 2;
    public static final int PICK_TYPE_SWITCH = 3;
    private final Context mContext;
    private final ImageLoader mImageLoader;
    /**
     * Cleared and refilled on every notifyDataSetChanged, and read by index from getView.
     */
    private final ArrayList<Item> mItems;
    private int mPickType = PICK_TYPE_ANOTHER_CALL;

    public CallAdapter(Context context, ImageLoader imageLoader) {
        // The layout passed here is not used to draw rows, because getView inflates
        // R.layout.call_view itself.
        super(context, R.layout.call_view);
        mContext = context;
        mImageLoader = imageLoader;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CallViewHolder viewHolder;
        View row = convertView;
        // A fresh row caches its looked-up child views in a holder stored as the view tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            viewHolder = new CallViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.call_view, null);

            viewHolder.mUserPhotoContainer = row.findViewById(R.id.user_photo_container);
            viewHolder.mUserPhotoView = row.findViewById(R.id.userPhoto);
            viewHolder.mUsernameView = row.findViewById(R.id.nameField);
            viewHolder.mUsernumberView = row.findViewById(R.id.numberField);
            viewHolder.mMixingView = row.findViewById(R.id.mixingField);
            viewHolder.mPausedView = row.findViewById(R.id.pausedIcon);
            viewHolder.mCallTimeView = row.findViewById(R.id.calltime);
            viewHolder.mCallView = row.findViewById(R.id.call_view);
            viewHolder.mConferenceCallSeparator = row.findViewById(R.id.conference_call_seperator);

            row.setTag(viewHolder);
        } else {
            viewHolder = (CallViewHolder) convertView.getTag();
        }

        // Rows are recycled, so these views are reset first; otherwise a paused icon, separator or
        // hidden timer from an earlier row would carry over.
        viewHolder.mPausedView.setVisibility(View.GONE);
        viewHolder.mConferenceCallSeparator.setVisibility(View.GONE);
        viewHolder.mCallTimeView.setVisibility(View.VISIBLE);

        final Item item = getItem(position);
        final String callOrConferenceId = item.mConference;
        final CallEvent callEvent;
        // A single call row; the else branch handles conference header rows.
        if (!item.isConference()) {
            final CallItem callItem = (CallItem) item;
            callEvent = callItem.mEvent;

            final RemoteUser remoteUser = callEvent.getRemoteUser();

            final String displayName = remoteUser.getDisplayName();
            // Falls back to the transport URI when the display name is null or empty.
            final String name = TextUtils.isEmpty(displayName) ? remoteUser.getTransportUri() : displayName;
            viewHolder.mUsernameView.setText(name);

            final String username;

            if (TextUtils.isEmpty(remoteUser.getContactLabel())) {
                username = remoteUser.getTransportUri();
            } else {
                username = remoteUser.getContactLabel() + " " + remoteUser.getTransportUri();
            }

            viewHolder.mUsernumberView.setText(username);

            final ContactId remoteContactId = remoteUser.getContactId();

            // A ringing incoming call shows an incoming-call status in place of the number line
            // and hides its timer.
            if (Instance.Calls.getState(callEvent) == Call.State.IncomingRinging) {
                viewHolder.mPausedView.setVisibility(View.GONE);
                String formatString = AndroidUtil.getResources().getString(R.string.lbl_incoming_call);
                viewHolder.mUsernumberView.setText(AndroidUtil.getResources().getString(R.string.incoming_call_status, formatString, username));
                viewHolder.mCallTimeView.setVisibility(View.GONE);
            } else {
                // The paused icon appears only for held calls that are not ringing.
                if (callItem.mHeld) {
                    viewHolder.mPausedView.setVisibility(View.VISIBLE);
                    viewHolder.mPausedView.setImageResource(R.drawable.ic_pause_24dp);
                }
            }

            // A call counts as grouped when a neighbouring row shares its conference id, and the
            // header row counts because it carries the same id. For example, with [header A, call
            // A, call A, call B], positions 1 and 2 are grouped, while call B at position 3 has a
            // different neighbour and no next row.
            if ((position > 0 && getItem(position - 1).mConference.equals(callOrConferenceId))
                    || (position < getCount() - 1 && getItem(position + 1).mConference.equals(callOrConferenceId))) {
                /*
                Calls grouped in a conference that is not the active one are shown as mixing.
                 */
                boolean isNotActive = !callOrConferenceId.equals(Instance.Calls.Conferences.getActive());
                // For a grouped call outside the active conference, the mixing label replaces the
                // paused icon.
                if (isNotActive)
                    viewHolder.mPausedView.setVisibility(View.GONE);
                viewHolder.mMixingView.setVisibility(isNotActive ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.mMixingView.setVisibility(View.GONE);
            }

            viewHolder.mUserPhotoContainer.setVisibility(View.VISIBLE);

            // The tint colour is picked from the remote transport URI after it is matched against
            // the default account.
            final StreamParty streamParty = new StreamParty(callEvent.getRemoteUser().getTransportUri());
            streamParty.match(Instance.Registration.getDefaultAccountId());
            int pickColor = AvatarDrawable.pickColor(streamParty);
            // Keeps the picked RGB colour but sets alpha to 179 of 255, about 70% opaque, so the
            // photo under it stays partly visible.
            int userPhotoColor = Color.argb(179, Color.red(pickColor), Color.green(pickColor), Color.blue(pickColor));

            loadContactPhoto(remoteContactId, viewHolder.mUserPhotoView, userPhotoColor);

            // Marks the last call of a group that is followed by another group. With [header A,
            // call A, call A, call B], only position 2 gets the separator; a group that ends the
            // list gets none.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                if (position > 0 &&
                        position < getCount() - 1 &&
                        getItem(position - 1).mConference.equals(callOrConferenceId) &&
                        !getItem(position + 1).mConference.equals(callOrConferenceId)) {
                    viewHolder.mConferenceCallSeparator.setVisibility(View.VISIBLE);
                }
            }
        } else {
            viewHolder.mMixingView.setVisibility(View.GONE);

            int firstCallPosition = position;
            int lastCallPosition = position;

            StringBuilder stringBuilder = new StringBuilder();

            // In this mode notifyDataSetChanged adds a header only before its calls, so the row
            // after the header is a CallItem of that conference.
            if (getPickType() == PICK_TYPE_ANOTHER_CALL) {
                firstCallPosition++;
                CallItem currentCall = (CallItem) getItem(firstCallPosition);
                callEvent = currentCall.mEvent;
                RemoteUser remoteUser = callEvent.getRemoteUser();

                String userName = remoteUser.getContactLabel();
                // Only a null label falls back to the transport URI; an empty label is appended as
                // it is.
                if (userName == null) {
                    userName = remoteUser.getTransportUri();
                }
                stringBuilder.append(userName);
                // lastCallPosition is an exclusive end and moves forward while the following rows
                // share the header's conference id.
                lastCallPosition = firstCallPosition + 1;

                while (lastCallPosition < mItems.size() &&
                        getItem(lastCallPosition).mConference.equals(callOrConferenceId)) {
                    currentCall = (CallItem) getItem(lastCallPosition);
                    remoteUser = currentCall.mEvent.getRemoteUser();

                    userName = remoteUser.getContactLabel();
                    if (userName == null) {
                        userName = remoteUser.getTransportUri();
                    }
                    stringBuilder.append(". ").append(userName);
                    lastCallPosition++;
                }
            } else {
                // In the other modes a header is not followed by its calls, so the participants
                // are fetched from the instance instead of from neighbouring rows.
                CallEvent[] calls = Instance.Calls.Conferences.getCalls(callOrConferenceId);
                callEvent = calls[0];
                RemoteUser remoteUser = callEvent.getRemoteUser();

                String userName = remoteUser.getContactLabel();
                if (userName == null) {
                    userName = remoteUser.getTransportUri();
                }
                stringBuilder.append(userName);

                for (int i = 1; i < calls.length; i++) {
                    remoteUser = calls[i].getRemoteUser();

                    userName = remoteUser.getContactLabel();
                    if (userName == null) {
                        userName = remoteUser.getTransportUri();
                    }
                    stringBuilder.append(". ").append(userName);
                }
                // Both positions start at the header position, so their difference becomes exactly
                // the number of calls returned.
                lastCallPosition += calls.length;
            }

            viewHolder.mUsernameView.setText(stringBuilder.toString());
            // For example, a header at position 0 with calls at positions 1 to 3 gives first 1 and
            // last 4, so 3 participants.
            final int calls = lastCallPosition - firstCallPosition;
            viewHolder.mUsernumberView.setText(AndroidUtil.getResources().getString(R.string.lbl_participants, calls));
            viewHolder.mUserPhotoContainer.setVisibility(View.INVISIBLE);

            // Only a conference in the first row changes the status bar colour; the cast needs the
            // adapter's context to be a CallActivity.
            if (position == 0) {
                ((CallActivity) mContext).setConferenceStatusBarColor();
            }
        }

        // For a conference row, callEvent is the first participant, so the timer shows that call's
        // establishment time.
        final Timestamp callTime = callEvent.getTimeEstablished();
        if (callTime != null) {
            // Convert the wall-clock establishment time to the elapsed-realtime base of the chronometer
            final long base = SystemClock.elapsedRealtime() - System.currentTimeMillis() + callTime.toMilliseconds();
            viewHolder.mCallTimeView.setBase(base);
            viewHolder.mCallTimeView.start();
        } else {
            // A call that is not established yet keeps a stopped timer.
            viewHolder.mCallTimeView.stop();
        }

        return row;
    }

    /**
     * Without a contact id the theme's avatar is used at once; otherwise the image loader delivers
     * the bitmap to a callback, which also falls back to the theme avatar when the bitmap is null.
     */
    private void loadContactPhoto(ContactId contactId, ImageView imageView, final int userPhotoColor) {
        if (contactId == null) {
            setUserPhoto(imageView, userPhotoColor, Theme.getDrawable("@avatar"));
        } else {
            mImageLoader.loadContactAvatar(contactId, false, bitmap ->
                    setUserPhoto(imageView, userPhotoColor, bitmap == null ?
                            Theme.getDrawable("@avatar") :
                            new BitmapDrawable(mContext.getResources(), bitmap)));
        }
    }

    /**
     * A LayerDrawable draws its layers in array order, so the translucent colour is painted over
     * the photo as a tint.
     */
    private void setUserPhoto(ImageView imageView, int color, Drawable drawable) {
        Drawable[] layers = new Drawable[2];
        layers[0] = drawable;
        layers[1] = new ColorDrawable(color);

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        imageView.setImageDrawable(layerDrawable);
    }

    /**
     * Sets only a flat colour, with no photo layer.
     */
    private void setUserPhoto(ImageView imageView, int color) {
        ColorDrawable colorDrawable = new ColorDrawable(color);
        imageView.setImageDrawable(colorDrawable);
    }

    public boolean isPickingAnotherCall() {
        return mPickType == PICK_TYPE_ANOTHER_CALL;
    }

    public int getPickType() {
        return mPickType;
    }

    /**
     * Returns the live list that the next notifyDataSetChanged clears and refills.
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    /**
     * Takes effect in the items only after the next notifyDataSetChanged.
     */
    public void setPickType(int pickType) {
        mPickType = pickType;
    }

    @SuppressLint("CheckResult")
    @Override
    public void notifyDataSetChanged() {
        // The list is cleared first, so when there is no controlled call the adapter is left
        // empty.
        mItems.clear();
        final GuiCallHandler handler = Application.getService(GuiCallHandler.class);
        final CallEvent controlledCall = handler.getControlledCall();
        if (controlledCall == null) {
            super.notifyDataSetChanged();
            return;
        }

        switch (getPickType()) {
            case PICK_TYPE_ANOTHER_CALL:
                // Lists every conference and skips calls in a terminal state. A header is added
                // only when more than one live call remains, so a conference with one call shows
                // as a plain call row.
                for (String conferenceId : Instance.Calls.Conferences.list()) {
                    final ArrayList<CallItem> calls = new ArrayList<>();
                    for (CallEvent call : Instance.Calls.Conferences.getCalls(conferenceId)) {
                        if (Instance.Calls.getState(call).isTerminal()) {
                            continue;
                        }

                        calls.add(new CallItem(conferenceId,
                                call,
                                InstanceExt.Calls.isLocallyOrRemotelyHeld(call)));
                    }
                    if (calls.size() > 1) {
                        mItems.add(new Item(conferenceId));
                    }
                    mItems.addAll(calls);
                }
                break;
            case PICK_TYPE_CONFERENCE:
            case PICK_TYPE_SWITCH:
                // Empty alternative conferences are skipped. A conference with several calls gets
                // only a header, whose participants getView reads from the instance; a conference
                // with one call gets a call row.
                final ArrayList<String> conferences = CallUtil.getAlternativeConferences(controlledCall);
                for (String conferenceId : conferences) {
                    final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conferenceId);
                    if (calls.length == 0)
                        continue;
                    if (calls.length > 1) {
                        mItems.add(new Item(conferenceId));
                        continue;
                    }
                    final CallEvent call = calls[0];
                    mItems.add(new CallItem(conferenceId, call, InstanceExt.Calls.isLocallyOrRemotelyHeld(call)));
                }
                break;
            case PICK_TYPE_ATTENDED_TRANSFER:
                // Lists every live call except the controlled one, as call rows without headers.
                InstanceExt.Calls.Conferences.forEachCall((confId, call) -> {
                    if (!call.isSameAs(controlledCall) && !Instance.Calls.getState(call).isTerminal()) {
                        mItems.add(new CallItem(confId, call, InstanceExt.Calls.isLocallyOrRemotelyHeld(call)));
                    }
                });
                break;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not all items are enabled, even though isEnabled accepts every position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * A row for a whole conference, identified by its conference id; getView tells it apart from
     * call rows through isConference.
     */
    public static class Item {
        public String mConference;

        public Item(String conference) {
            mConference = conference;
        }

        public boolean isConference() {
            return true;
        }
    }

    /**
     * A row for one call, holding its event and whether it is held locally or remotely, as set by
     * the rebuild.
     */
    public static class CallItem extends Item {

        public CallEvent mEvent;
        public boolean mHeld;

        /**
         * Leaves mEvent null and mHeld false.
         */
        public CallItem(String conference) {
            super(conference);
        }

        public CallItem(String conferenceId, CallEvent event, boolean locHeld) {
            super(conferenceId);
            mEvent = event;
            mHeld = locHeld;
        }

        @Override
        public boolean isConference() {
            return false;
        }
    }

    /**
     * Caches the row's child views in the view tag so getView does not look them up again for
     * recycled rows.
     */
    public static class CallViewHolder {
        public View mUserPhotoContainer;
        public ImageView mUserPhotoView;
        public TextView mUsernameView;
        public TextView mUsernumberView;
        public TextView mMixingView;
        public ImageView mPausedView;
        public Chronometer mCallTimeView;

        public RelativeLayout mCallView;
        public ConferenceCallSeperator mConferenceCallSeparator;
    }
}
