/*
 * Builds the tab's views in code and keeps the conversation list in step with the event store.
 * Every search edit and every events-changed notification calls reload, which rebuilds the items
 * from scratch. Selection state is the set of selected stream keys in tap order; while it is
 * non-empty, taps toggle rows instead of opening them and the action bar shows. Both actions end
 * in finishSelection, which clears the set, installs a new adapter and reloads. Event-change
 * listening is registered when the view is created and unregistered when it is destroyed.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Application;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The messages tab: the unread count above the conversations (newest first, each with its last message) and, while
 * searching, the matching conversations and contacts. A tap opens the conversation; a long tap starts selecting
 * conversations to mark read or delete. New message opens a new chat.
 */
public class MessagesFragment extends HomeFragment implements RecentConversationAdapter.Listener,
        MessagesDeleteDialog.DialogInterface, Listeners.OnEventsChanged {

    private static final String ACTIVATION = "activation";

    /**
     * Holds stream keys, and insertion order decides which key confirmDelete hands to the dialog:
     * the first one selected.
     */
    private final Set<String> mSelected = new LinkedHashSet<>();
    private MessageHandler mMessageHandler;
    private RecentConversationAdapter mAdapter;
    private ContactLoader mContactLoader;
    private ListView mListView;
    private EditText mSearchView;
    private View mSelectionBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMessageHandler = Application.getService(MessageHandler.class);
        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mSearchView = new EditText(inflater.getContext());
        mSearchView.setHint(R.string.search);
        // Each text change rebuilds the list, so filtering happens on every keystroke.
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reload();
            }
        });
        root.addView(mSearchView);

        final LinearLayout selectionBar = new LinearLayout(inflater.getContext());
        selectionBar.addView(button(inflater, R.string.notification_action_mark_read, v -> markSelectedRead()));
        selectionBar.addView(button(inflater, R.string.delete, v -> confirmDelete()));
        // Hidden until the first conversation is selected; showSelectionMode switches it.
        selectionBar.setVisibility(View.GONE);
        mSelectionBar = selectionBar;
        root.addView(selectionBar);

        mListView = new ListView(inflater.getContext());
        mListView.setId(R.id.conversation_list);
        mContactLoader = new ContactLoader(false, ContactFilterHelper.getCurrentContactFilter());
        mAdapter = new RecentConversationAdapter(new ArrayList<>(), inflater, new ImageLoader(Glide.with(this)), mContactLoader, this);
        // Contact lookups that finish later redraw the list; this listener is pointed at the new
        // adapter each time the adapter is replaced.
        mContactLoader.setListener(mAdapter::notifyDataSetChanged);
        mListView.setAdapter(mAdapter);
        // A long tap toggles the row and returns true, which consumes the gesture so no ordinary
        // click follows.
        mListView.setOnItemLongClickListener((parent, view, position, id) -> {
            toggle(mAdapter.getItem(position), view);
            return true;
        });
        // Height 0 with weight 1 lets the list take the space left by the search field, the
        // selection bar and the new-message button.
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(button(inflater, R.string.new_message, v -> startActivity(new Intent(requireContext(), MessageDetailActivity.class))));
        // Paired with the unregister in onDestroyView, so change notifications arrive only while
        // this view exists.
        Application.listeners.register(this);
        reload();
        return root;
    }

    private static Button button(LayoutInflater inflater, int text, View.OnClickListener listener) {
        final Button button = new Button(inflater.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** Messaging of the default account waiting for activation shows its activation page first. */
    @Override
    protected void onSelected() {
        super.onSelected();
        // The dialog is shown only when an activation URL exists and no fragment with that tag is
        // attached, so selecting the tab again does not add a second copy.
        if (!TextUtils.isEmpty(MessageUtil.getActivationPageUrl()) && getChildFragmentManager().findFragmentByTag(ACTIVATION) == null) {
            new MessageActivationFragment().show(getChildFragmentManager(), ACTIVATION);
        }
    }

    @Override
    public void onDestroyView() {
        Application.listeners.unregister(this);
        // Clearing the listener stops late contact results from calling into an adapter whose view
        // is gone.
        mContactLoader.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onEventsChanged(ChangedEvents events, ChangedStreams streams) {
        reload();
    }

    /** Lists the conversations (those matching the search) and searches the contacts. */
    private void reload() {
        // The search is trimmed and lower-cased with the root locale, as are the names and texts
        // below, so matching ignores case.
        final String search = mSearchView.getText().toString().trim().toLowerCase(Locale.ROOT);
        final ArrayList<RCItem> items = new ArrayList<>();
        final int unread = MessageUtil.getUnreadMessagesCount(null).getUnreadMessageList().size();
        // The unread header row appears only when there is no search and at least one unread
        // message; e.g. 3 unread messages give the plural string filled with 3.
        if (unread > 0 && search.isEmpty()) {
            items.add(new RCItem(getResources().getQuantityString(R.plurals.unread_messages_count, unread, unread)));
        }
        final StreamQuery query = new StreamQuery();
        // The stream whose key comes from legacyCallHistoryStreamKey is left out of the query.
        query.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        for (EventStream stream : Instance.Events.fetch(query).streams) {
            final MessageEvent last = lastMessage(stream.key);
            // Streams without any message event get no row.
            if (last == null) continue;
            // During a search, a conversation stays if its chat name or its last message text
            // contains the search; e.g. "ann" keeps a chat named "Anna" even when its last text
            // does not match.
            if (!search.isEmpty() && !MessageUtil.getChatName(stream).toLowerCase(Locale.ROOT).contains(search)
                    && !MessageUtil.getMessageText(last).toLowerCase(Locale.ROOT).contains(search)) continue;
            items.add(new RCItem(last));
        }
        if (items.isEmpty()) {
            // the adapter keeps its rows when handed an empty list: no match is an adapter made without rows
            mAdapter = new RecentConversationAdapter(items, getLayoutInflater(), new ImageLoader(Glide.with(this)), mContactLoader, this);
            mContactLoader.setListener(mAdapter::notifyDataSetChanged);
            mListView.setAdapter(mAdapter);
        } else mAdapter.setItems(items);
        // Contacts are searched only for a non-empty search, while the search string is handed to
        // the adapter even when empty.
        if (!search.isEmpty()) mAdapter.searchContacts(search, null);
        mAdapter.setSearchString(search);
        mAdapter.notifyDataSetChanged();
    }

    @Nullable
    private static MessageEvent lastMessage(String streamKey) {
        final EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.streamKey = streamKey;
        final EventPaging paging = new EventPaging();
        // With a limit of 1, the first fetched event is taken as the conversation's last message,
        // or null when the stream has none.
        paging.limit = 1;
        final Event[] events = Instance.Events.fetch(query, paging).events;
        return events.length == 0 ? null : (MessageEvent) events[0];
    }

    @Override
    public void onRCItemClicked(RCItem item, View view, int position) {
        // While any conversation is selected, a tap toggles selection instead of opening.
        if (!mSelected.isEmpty()) {
            toggle(item, view);
            return;
        }
        // Only message rows open a conversation; taps on other row types do nothing.
        if (item.getRCItemType() == RCItem.RC_ITEM_TYPE_MESSAGE) {
            final String key = item.getMessageEvent().getStreamKey();
            startActivity(new Intent(requireContext(), MessageDetailActivity.class)
                    .setAction(MessageDetailActivity.ACTION_MESSAGE + key)
                    .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, key));
        }
    }

    private void toggle(RCItem item, View view) {
        // Rows other than messages cannot be selected, and neither can a null item.
        if (item == null || item.getRCItemType() != RCItem.RC_ITEM_TYPE_MESSAGE) return;
        final String key = item.getMessageEvent().getStreamKey();
        // Set.remove returns false when the key was absent, so this one call either deselects or
        // selects.
        if (!mSelected.remove(key)) mSelected.add(key);
        mAdapter.handleCheckStateChanged(view);
        // Selection mode lasts while at least one key is selected.
        showSelectionMode(!mSelected.isEmpty());
    }

    private void showSelectionMode(boolean show) {
        // Returns early when the bar already matches, so the transition only runs on entering or
        // leaving selection mode.
        if ((mSelectionBar.getVisibility() == View.VISIBLE) == show) return;
        SelectionModeTransition.Companion.runTransition(mListView);
        mSelectionBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void finishSelection() {
        mSelected.clear();
        showSelectionMode(false);
        // the adapter keeps its checked positions: a new one starts with none
        mAdapter = new RecentConversationAdapter(new ArrayList<>(), getLayoutInflater(), new ImageLoader(Glide.with(this)), mContactLoader, this);
        mContactLoader.setListener(mAdapter::notifyDataSetChanged);
        mListView.setAdapter(mAdapter);
        // The new adapter starts with no rows; this reload fills it.
        reload();
    }

    private void markSelectedRead() {
        // A copy of the keys is passed, so clearing the set right after does not change what the
        // handler was given.
        mMessageHandler.markMessagesRead(new ArrayList<>(mSelected));
        finishSelection();
    }

    private void confirmDelete() {
        // With nothing selected no dialog opens.
        if (mSelected.isEmpty()) return;
        final MessagesDeleteDialog dialog = new MessagesDeleteDialog();
        final Bundle args = new Bundle();
        // The dialog gets only the first selected key, together with whether delete-for-all is
        // supported for the whole selection.
        args.putParcelable(MessagesDeleteDialog.DELETE_OPERATION, new MessagesDeleteDialog.DeleteStream(
                mSelected.iterator().next(), mMessageHandler.isDeleteStreamsForAllSupported(mSelected)));
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), MessagesDeleteDialog.TAG);
    }

    @Override
    public void onMessagesDeleteConfirmed(MessagesDeleteDialog.DeleteOperation operation, boolean deleteForAll) {
        // Every selected key is deleted, from a copy of the set; deleteForAll picks
        // deleteStreamsRemotely, otherwise deleteStreamsLocally.
        if (deleteForAll) mMessageHandler.deleteStreamsRemotely(new LinkedHashSet<>(mSelected), true);
        else mMessageHandler.deleteStreamsLocally(new LinkedHashSet<>(mSelected));
        finishSelection();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode; with nothing selected it returns false so the usual
        // back handling runs.
        if (mSelected.isEmpty()) return false;
        finishSelection();
        return true;
    }
}
