/*
 * Builds its screen in code: a list holding the last message of each conversation, except the
 * legacy call history stream, with a Send button under it. Taps toggle a conversation's stream key
 * in mStreamKeys. Send either returns those keys to the caller or passes the incoming intent on to
 * PreviewActivity with the keys added.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;

import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.message.data.RCItem;

import java.util.ArrayList;

/**
 * What is shared into the app (ACTION_SEND through the MediaAlias) goes to the conversations chosen here: the recent
 * conversations, tapped to check them; Send hands the shared content and the chosen conversations to the
 * {@link PreviewActivity}. Started without an action (the chat's Forward), Send returns the chosen conversations.
 */
public class ShareTargetActivity extends SoftphoneActivity implements RecentConversationAdapter.Listener {
    /**
     * Stream keys of the checked conversations, in the order they were checked; each key is
     * present at most once, because a tap either removes it or adds it.
     */
    private final ArrayList<String> mStreamKeys = new ArrayList<>();
    private RecentConversationAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final ListView listView = new ListView(this);
        listView.setId(R.id.conversation_list);
        final ArrayList<RCItem> items = new ArrayList<>();
        final StreamQuery query = new StreamQuery();
        query.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        for (EventStream stream : Instance.Events.fetch(query).streams) {
            final EventQuery last = new EventQuery();
            last.eventType = MessageEvent.class;
            last.streamKey = stream.key;
            final EventPaging paging = new EventPaging();
            // Only the newest message of each stream is fetched, since one message is enough to
            // describe the conversation in the list.
            paging.limit = 1;
            final Event[] events = Instance.Events.fetch(last, paging).events;
            // Streams without any message event get no row, so they cannot be picked.
            if (events.length > 0) items.add(new RCItem((MessageEvent) events[0]));
        }
        mAdapter = new RecentConversationAdapter(items, getLayoutInflater(), new ImageLoader(Glide.with(this)),
                new ContactLoader(false, ContactFilterHelper.getCurrentContactFilter()), this);
        mAdapter.setItems(items);
        listView.setAdapter(mAdapter);
        // Height 0 with weight 1 lets the list take all the space left above the Send button.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final Button send = new Button(this);
        send.setText(R.string.send);
        send.setOnClickListener(v -> share());
        root.addView(send);
        setContentView(root);
    }

    @Override
    public void onRCItemClicked(RCItem item, View view, int position) {
        // Only rows of the message type can be checked; taps on any other row type change nothing.
        if (item.getRCItemType() != RCItem.RC_ITEM_TYPE_MESSAGE) return;
        final String key = item.getMessageEvent().getStreamKey();
        // remove returns true when the key was already checked, so the first tap on a row adds its
        // key and a second tap removes it.
        if (!mStreamKeys.remove(key)) mStreamKeys.add(key);
        // The adapter only redraws the tapped row's check state; the selection itself lives in
        // mStreamKeys.
        mAdapter.handleCheckStateChanged(view);
    }

    private void share() {
        // With nothing checked, Send does nothing and the screen stays open.
        if (mStreamKeys.isEmpty()) return;
        if (getIntent().getAction() == null) {
            // the chat's Forward: the chosen conversations go back to it
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, mStreamKeys));
            finish();
            return;
        }
        // Copying the incoming intent keeps its action, data and extras (the shared content) for
        // PreviewActivity; only the target class changes and the chosen keys are added. Finishing
        // afterwards removes this picker from the back stack.
        final Intent preview = new Intent(getIntent()).setClass(this, PreviewActivity.class)
                .putStringArrayListExtra(PreviewActivity.SELECTED_STREAM_LIST, mStreamKeys);
        startActivity(preview);
        finish();
    }
}
