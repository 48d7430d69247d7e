/*
 * Shows the calls in one history group for a single remote party. The header shows contact or
 * number, flag, label and account; the list of individual calls comes from HistoryDetailAdapter.
 * createAdapter reads mHistoryGroup, which only loadHistoryGroup (called from loadDetailInfo)
 * sets, so the base class must call loadDetailInfo before createAdapter. A toolbar menu toggles
 * edit mode, which this class and the adapter each track and keep in step, and the back key leaves
 * edit mode before closing. Event-store and contact-source callbacks keep the shown group and
 * header in sync with stored data.
 */
package cz.dorvezo.softphone.history;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GestureDetector;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryDetailActivity extends DetailActivity<HistoryDetailAdapter> implements Listeners.OnEventsChanged, Listeners.OnContactSourceIndexChanged {
    /**
     * Intent extra key whose value must be a parcelable HistoryGroup holding at least one call
     * event.
     */
    public static final String EXTRA_HISTORY_GROUP = "history_group";
    private static final Log LOG = new Log(HistoryDetailActivity.class);
    /**
     * Set only in loadHistoryGroup; later code reads get(0) for direction, account and remote
     * user, and the last element for the refresh timestamp.
     */
    private HistoryGroup mHistoryGroup;
    /**
     * Mirrors the adapter's own edit flag; startEditMode and endEditMode change both together and
     * return early when already in the requested state.
     */
    private boolean mEditMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes the group from the launch intent; a missing or empty group is logged and the activity
     * is finished.
     */
    private void loadHistoryGroup() {
        mHistoryGroup = getIntent().getParcelableExtra(EXTRA_HISTORY_GROUP);
        if (mHistoryGroup == null) {
            LOG.fail("No history group in extras.");
            finish();
            return;
        }
        if (mHistoryGroup.isEmpty()) {
            LOG.fail("Empty history group.");
            finish();
            return;
        }
    }

    /**
     * Switches the toolbar to selection mode: the navigation icon becomes a close button that ends
     * edit mode, and the menu is cleared and rebuilt with only the delete action, so the font is
     * applied again to the new items.
     */
    private void startEditMode() {
        if (mEditMode) {
            return;
        }
        mEditMode = true;
        getHistoryAdapter().startEditMode();
        getToolbar().setNavigationIcon(R.drawable.ic_close_search);
        getToolbar().setNavigationOnClickListener(view -> endEditMode());
        Menu menu = getToolbar().getMenu();
        menu.clear();
        MenuItem item = menu.add(0, MENU_DELETE, 0, "");
        item.setIcon(R.drawable.ic_delete_white);
        item.setTitle(R.string.delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        ViewUtil.API.applyFontToMenu(menu, false);
    }

    /**
     * Restores the normal toolbar by rerunning the base navigation-icon setup and initializeMenu,
     * which puts the edit item back after the base items.
     */
    private void endEditMode() {
        if (!mEditMode) {
            return;
        }

        mEditMode = false;
        getHistoryAdapter().endEditMode();
        getAdapter().notifyDataSetChanged();
        setupNavigationIcon();
        initializeMenu();
    }

    /**
     * An empty selection only shows a toast. If any selected call has a protected recording, a
     * three-button dialog offers deleting everything, deleting only unprotected calls, or
     * cancelling; otherwise a plain confirm dialog is shown. Each deleting button also ends edit
     * mode.
     */
    private void onDeleteClicked() {
        if (getHistoryAdapter().getSelectedItems().isEmpty()) {
            ToastUtil.longToast(getString(R.string.select_items_to_delete));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (HistoryUtil.hasRecordingProtectedByIds(getHistoryAdapter().getSelectedItems())) {
            builder.setTitle(R.string.delete_calls_title);
            builder.setMessage(R.string.delete_selected_items_with_recording_protected);
            builder.setPositiveButton(R.string.delete_anyway_option, (dialog, which) -> {
                getHistoryAdapter().deleteSelectedItems();
                endEditMode();
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.delete_unprotected_option, (dialog, which) -> {
                getHistoryAdapter().deleteUnprotectedSelectedItems();
                endEditMode();
                dialog.dismiss();
            });
            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        } else {
            builder.setTitle(R.string.delete_selected_items);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                getHistoryAdapter().deleteSelectedItems();
                endEditMode();
                dialog.dismiss();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        }
        ViewUtil.setDialogShowListener(builder.create());
        builder.show();
    }


    /**
     * Picks the header source from the link type that resolveContactPriority returns. "contacts"
     * and "smartContacts" load the stored contact by id, and "qd" loads the quick-dial item. When
     * that lookup finds nothing, or for any other type, control falls through and a dynamic
     * contact is built from the display name and the readable peer address.
     */
    @Override
    protected DetailInfo loadDetailInfo() {
        loadHistoryGroup();

        StreamParty streamParty = mHistoryGroup.getStreamParty();
        String linkType = streamParty.resolveContactPriority(null);
        switch (linkType) {
            case "smartContacts":
            case "contacts": {
                Json.Dict json = Instance.Contacts.get(streamParty.contactId);

                if (json != null) {
                    Contact contact = new Contact(json);
                    return new ContactDetailInfo(contact);
                }

                LOG.error("Could not find contact %s", streamParty.contactId);
                break;
            }
            case "qd": {
                String id = streamParty.quickDialRecordId;

                QuickDialItem quickDialItem = SoftphoneGuiContext.instance().getQuickDialStorage().getItem(id);
                if (quickDialItem != null) {
                    return new QuickdialDetailInfo(quickDialItem);
                }

                LOG.error("Could not find QuickDial item %s", streamParty.quickDialRecordId);
                break;
            }
        }

        // With no display name, the first call's direction picks a generic label: 1 gives the
        // incoming-number text, 2 the dialed-number text, and any other value leaves the name
        // null.
        String name = streamParty.displayName;
        // No contact
        if (name == null) {
            if (mHistoryGroup.get(0).getDirection() == 1) {
                name = getString(R.string.incoming_number);
            } else if (mHistoryGroup.get(0).getDirection() == 2) {
                name = getString(R.string.dialed_number);
            }
        }

        // Dynamic contact
        Contact contact = Contact.create(streamParty.contactId, name, new ResolvedPeerAddress(streamParty.getCurrentOriginalTransportUri()).getHumanReadable());
        return new ContactDetailInfo(contact);
    }


    /**
     * The toolbar background colour is passed so the adapter can tint the recording playback
     * controls to match.
     */
    @Override
    protected HistoryDetailAdapter createAdapter() {
        return new HistoryDetailAdapter(this, mHistoryGroup, Theme.getColor("@toolbar_background"));
    }

    /**
     * Runs at first setup and again when edit mode ends, adding the edit item after whatever the
     * base class puts in the menu.
     */
    @Override
    protected void initializeMenu() {
        super.initializeMenu();
        Menu menu = getToolbar().getMenu();
        menu.add(0, MENU_EDIT, 0, R.string.edit);
        ViewUtil.API.applyFontToMenu(menu, false);
    }

    /**
     * The edit item toggles edit mode; the delete item exists only while edit mode is on. The base
     * class result is returned in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            if (mEditMode) {
                endEditMode();
            } else {
                startEditMode();
            }
        } else if (item.getItemId() == MENU_DELETE) {
            onDeleteClicked();
        }
        return super.onMenuItemClick(item);
    }

    private HistoryDetailAdapter getHistoryAdapter() {
        return getAdapter();
    }

    /**
     * Fills the header: account info, the tappable number row, an optional contact label, the
     * readable number and a country flag, while quick actions stay hidden.
     */
    @Override
    protected void initializeHeader(ViewGroup headerView) {
        super.initializeHeader(headerView);
        setAccountInfo(headerView.findViewById(R.id.account_info));
        View infoRow = headerView.findViewById(R.id.info_number_row);
        infoRow.setVisibility(View.VISIBLE);

        // Single tap, double tap and long press on the number row each start a call with their own
        // dial action set; onLongClick returns true to consume the press.
        new GestureDetector("History detail", new GestureDetector.GestureListener() {
            @Override
            public void onClick(View view) {
                handleDialAction(DialActionSet.dialActionSetForSingleTap());
            }

            @Override
            public void onDoubleClick(View view) {
                handleDialAction(DialActionSet.dialActionSetForDoubleTap());
            }

            @Override
            public boolean onLongClick(View view) {
                handleDialAction(DialActionSet.dialActionSetForLongPress());
                return true;
            }
        }).setToView(infoRow);

        TextView contactLabelTv = headerView.findViewById(R.id.contact_label);
        String contactLabel = mHistoryGroup.getStreamParty().contactLabel;
        // The contact label view is shown only for a non-empty label; otherwise it keeps its
        // layout visibility.
        if (!TextUtils.isEmpty(contactLabel)) {
            contactLabelTv.setText(contactLabel);
            contactLabelTv.setVisibility(View.VISIBLE);
        }
        ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(mHistoryGroup.getStreamParty().getCurrentOriginalTransportUri());
        String humanReadable = resolvedPeerAddress.getHumanReadable();
        TextView number = headerView.findViewById(R.id.number);
        number.setText(humanReadable);

        String olympicCode = resolvedPeerAddress.getCountryOlympicCode();
        // The flag resource name is built from the lowercased Olympic code, e.g. code "ABC" gives
        // "flag_abc"; when no such drawable exists the flag view is left untouched.
        Drawable drawable = Resourceflector.getDrawable(String.format(Locale.ROOT, "flag_%s", olympicCode.toLowerCase(Locale.ROOT)));
        ImageView flagView = headerView.findViewById(R.id.flag);
        if (drawable != null) {
            flagView.setImageDrawable(drawable);
            flagView.setVisibility(View.VISIBLE);
        }

        View quickActions = headerView.findViewById(R.id.quick_actions);
        quickActions.setVisibility(View.GONE);
    }

    /**
     * With the call-back-using-same-account setting on, the call goes out on the account of the
     * group's first call; otherwise a general call action is used, tagged with this screen as its
     * source.
     */
    private void handleDialAction(DialActionSet dialAction) {
        if (SoftphoneGuiContext.instance().callBackUsingSameAccount.get()) {
            HistoryUtil.callUsingSameAccount(mHistoryGroup.get(0).getAccountId(), mHistoryGroup.getStreamParty(), dialAction);
        } else {
            Utils.performCallAction(mHistoryGroup.getStreamParty(), dialAction, "history_detail_activity", null);
        }
    }

    /**
     * The account block is visible only when the setting is on and the group yields at least one
     * account. The title is singular for exactly one account and plural otherwise, and the names
     * are joined with ", ", e.g. two accounts give "A, B". In every other case the block is
     * hidden.
     */
    protected void setAccountInfo(View accountInfo) {
        boolean showAccountTitle = SoftphoneGuiContext.instance().showAccountTitleInHistory.get();
        if (showAccountTitle) {
            ArrayList<String> accounts = HistoryUtil.getHistoryGroupAccounts(mHistoryGroup);

            if (!accounts.isEmpty()) {
                accountInfo.setVisibility(View.VISIBLE);
                TextView accountTitle = accountInfo.findViewById(R.id.account_header);
                TextView accountLabel = accountInfo.findViewById(R.id.account_label);

                accountTitle.setText(getString(accounts.size() == 1 ? R.string.account : R.string.accounts));
                accountLabel.setText(TextUtils.join(", ", accounts));
                return;
            }
        }
        accountInfo.setVisibility(View.GONE);
    }

    /**
     * In edit mode, back only leaves edit mode; otherwise any playing recording is stopped before
     * the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (mEditMode) {
            endEditMode();
            return;
        }

        stopRecording();
        super.onBackPressed();
    }

    /**
     * Stops the shared recording player only when it is playing.
     */
    private void stopRecording() {
        RecordingPlayer player = getService(RecordingPlayer.class);
        if (player.isPlaying()) {
            player.stop(false);
        }
    }

    /**
     * Fetches events from the legacy call-history stream for the same remote transport URI, newer
     * than the timestamp of the group's last call.
     */
    private Event[] queryRecentEvents() {
        CallEventQuery queryEventsOlderThan = new CallEventQuery();
        queryEventsOlderThan.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        queryEventsOlderThan.remoteUserPattern = mHistoryGroup.get(0).getRemoteUser().getTransportUri();
        queryEventsOlderThan.newerThan = mHistoryGroup.get(mHistoryGroup.size() - 1).getTimestamp();
        return Instance.Events.fetch(queryEventsOlderThan).events;
    }

    /**
     * Looks up one event by id and returns the first match, or null when the store returns none.
     */
    private Event queryEvent(long eventId) {
        CallEventQuery query = new CallEventQuery();
        query.eventIds = new Long[]{eventId};
        return Instance.Events.fetch(query).events.length > 0 ? Instance.Events.fetch(query).events[0] : null;
    }

    /**
     * True when the event's first remote user has exactly the same transport URI string as the
     * group's first call.
     */
    private boolean isValidEvent(Event event) {
        return event.getRemoteUser(0).getTransportUri().equals(mHistoryGroup.get(0).getRemoteUser().getTransportUri());
    }

    /**
     * Handles only single-change notifications: a "many" flag or an empty id list is ignored, and
     * only the first id is used. A call that no longer exists is dropped from the group, one
     * already in the group is updated in place, and a new call for the same party triggers a full
     * reload. Calls for other parties are ignored.
     */
    @Override
    public void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
        if (changedEvents.many || changedEvents.eventIds.length == 0) {
            return;
        }
        long eventId = changedEvents.eventIds[0];
        CallEvent changedEvent = (CallEvent) queryEvent(eventId);
        CallEvent eventInHistory = mHistoryGroup.get(eventId);

        if (changedEvent == null) {
            // The event no longer exists; drop it from the group if shown
            if (eventInHistory != null) {
                mHistoryGroup.remove(eventInHistory);
                notifyDataSetChanged();
            }
            return;
        }

        if (eventInHistory != null) {
            mHistoryGroup.update(eventInHistory.getEventId());
            notifyDataSetChanged();
            return;
        }

        if (!isValidEvent(changedEvent)) {
            return;
        }

        // An empty result leaves the current group untouched rather than clearing it.
        Event[] events = queryRecentEvents();
        if (events.length == 0) {
            return;
        }

        // The group is cleared and refilled with the fetched events, replacing its previous
        // contents before the list is rebound.
        mHistoryGroup.clear();
        for (Event event : events) {
            mHistoryGroup.add((CallEvent) event);
        }
        notifyDataSetChanged();
    }

    /**
     * Contact data changed, so the group's derived info is recomputed before the header is
     * rebuilt.
     */
    @Override
    public void onContactSourceIndexChanged(ContactSource _ign) {
        mHistoryGroup.updateGroupInfo();
        onDetailInfoUpdated();
    }
}
