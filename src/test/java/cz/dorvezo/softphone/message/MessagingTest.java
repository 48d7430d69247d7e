/*
 * Robolectric tests drive messaging through the app's screens: each test provisions the app,
 * either through AppHost.provision or by writing provisioning.xml into the app's "data" folder,
 * then follows the launcher before any screen is opened. RemoteParty injects incoming messages,
 * and the tests advance the main looper with wait so the app can post notifications or update
 * lists before they are read. Chats are built from the saved intents of notifications or started
 * activities, and the test keeps the controller so it can pause, stop and destroy the chat at the
 * end. Outcomes are checked through Instance.Events, EventStream and the texts the views show,
 * which the shared helpers at the bottom collect. Tests with an instrumentedPackages Config run in
 * their own sandbox.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.media.MediaActivity;

/** Messaging from the app's start through the engine stand-in's streams. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class MessagingTest {
    /**
     * The remote party of most tests; the asserted lists and notifications show its conversation
     * under the name "bob".
     */
    private static final String BOB = "sip:bob@sip.test";

    /** An incoming message opens its chat from the notification; bob's typing shows while he types; the composer and the send button are tapped where they show: a blank text is not sent, a typed one is and its info opens; a draft is kept. */
    @Test
    public void chatReceivesAndSendsText() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        RemoteParty.message(BOB, "Hello Alice");
        // Advances the looper clock by one second so the message's notification is posted before
        // notifications() reads it.
        wait(1000);
        // Index 0 assumes at least one "msg" notification exists; an empty list throws here.
        Notification notification = notifications().get(0);
        // The chat is built from the intent saved in the notification's content PendingIntent
        // rather than by firing it, so the test owns the controller and can destroy the chat
        // later.
        ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MessageDetailActivity chat = controller.get();
        AppHost.idle();
        // The list's texts are the failure message, so a failing run shows what the conversation
        // actually holds.
        assertTrue(texts(chat.findViewById(R.id.conversation_list)).toString(), texts(chat.findViewById(R.id.conversation_list)).contains("Hello Alice"));

        RemoteParty.typing(BOB, true);
        AppHost.idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.typing_status).getVisibility());
        RemoteParty.typing(BOB, false);
        AppHost.idle();
        // Typing off leaves the status INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.typing_status).getVisibility());

        // The composer is tapped through its window so the touch reaches whatever is drawn there,
        // and the soft keyboard must then be showing.
        tap(composer(chat));
        assertTrue(shadowOf((android.view.inputmethod.InputMethodManager) chat.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        composer(chat).setText("   ");
        tap(chat.findViewById(R.id.send_button));
        wait(1000);
        // A text of three spaces is not sent, so no outgoing message is stored and sent() still
        // returns null.
        assertEquals(null, sent());
        composer(chat).setText("Hi Bob");
        tap(chat.findViewById(R.id.send_button));
        wait(1000);
        MessageEvent sent = (MessageEvent) sent();
        assertEquals("Hi Bob", sent.getBody());
        assertEquals(MessageEvent.Result.SENT, sent.getResult());
        assertTrue(texts(chat.findViewById(R.id.conversation_list)).toString(), texts(chat.findViewById(R.id.conversation_list)).contains("Hi Bob"));

        ((View) chat.getSupportActionBar().getCustomView()).findViewById(R.id.contact_info_view).performClick();
        Activity info = AppHost.follow(shadowOf(chat).getNextStartedActivity());
        List<String> shown = new ArrayList<>();
        // The info screen's whole window is searched, and the message just sent must appear among
        // its texts.
        collect(info.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Hi Bob"));

        composer(chat).setText("See you");
        // The chat is fully torn down with a draft typed. A new activity built from the same
        // intent must show that draft again, so the draft survives the activity.
        controller.pause().stop().destroy();
        ActivityController<MessageDetailActivity> reopened = Robolectric.buildActivity(MessageDetailActivity.class, chat.getIntent()).setup();
        MessageDetailActivity again = reopened.get();
        AppHost.idle();
        assertEquals("See you", composer(again).getText().toString());

        // carol's chat opened in its place starts with her (empty) draft; bob's stays
        MessageEvent carol = RemoteParty.message("sip:carol@sip.test", "Hi Alice");
        wait(1000);
        // The same activity instance is handed carol's stream key. Her empty draft replaces bob's
        // text, and switching back restores "See you", so drafts are kept per stream.
        reopened.newIntent(new Intent(AppHost.context(), MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, carol.getStreamKey()));
        AppHost.idle();
        assertEquals("", composer(again).getText().toString());
        reopened.newIntent(chat.getIntent());
        AppHost.idle();
        assertEquals("See you", composer(again).getText().toString());
    }

    /** The chat sends from the account chosen in its toolbar; a sent message is deleted for everyone. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w600dp") // wide enough for the action mode to show Delete (and Forward)
    public void chatSendsFromChosenAccountAndDeletesForAll() throws Exception {
        // String replacement edits the default provisioning: remoteMessageDelete is enabled in the
        // first account, and a second account titled "Home" is appended before the closing tag.
        AppHost.provision(AppHost.PROVISIONING.replace("</password>", "</password><remoteMessageDelete>1</remoteMessageDelete>")
                .replace("</provisioning>", "<account><title>Home</title><username>al</username><host>home.test</host>"
                        + "<password>x</password></account></provisioning>"));
        AppHost.follow(AppHost.launcher());
        RemoteParty.message(BOB, "Which phone?");
        wait(1000);
        ActivityController<MessageDetailActivity> open = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup();
        MessageDetailActivity chat = open.get();
        AppHost.idle();
        ((View) chat.getSupportActionBar().getCustomView()).findViewById(R.id.selected_account_view).performClick();
        ListView accounts = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second account in the chooser, "Home", which the assertion below reads
        // back through the sent message's account id.
        accounts.performItemClick(null, 1, 1);
        composer(chat).setText("The home one");
        tap(chat.findViewById(R.id.send_button));
        wait(1000);
        MessageEvent sent = (MessageEvent) sent();
        // Body and account title are joined so a single assertion checks both: "The home one"
        // followed by "Home".
        assertEquals("The home one Home", sent.getBody() + " " + Instance.Registration.getAccount(sent.getAccountId()).getString("title"));

        ListView list = chat.findViewById(R.id.conversation_list);
        shadowOf(list).populateItems();
        // Rows are laid out first. The last child minus the footer rows is the last message row,
        // the one just sent; with 4 children and 1 footer, index 2 is long-clicked.
        list.getChildAt(list.getChildCount() - 1 - list.getFooterViewsCount()).performLongClick();
        AppHost.idle();
        click(chat, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) confirm.findViewById(R.id.messages_delete_confirmation_checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(3000);
        // After the confirmed delete, the event can no longer be loaded by its id. The incoming
        // message stays listed while the sent text is gone.
        assertEquals(null, Instance.Events.load(sent.getEventId()));
        assertTrue(texts(list).toString(), texts(list).contains("Which phone?") && !texts(list).contains("The home one"));
        open.pause().stop().destroy();
    }

    /** The messages tab's New message goes to the recipients entered, the last one typed but not committed (their conversation is created); it is forwarded from the chat's action mode to a conversation picked. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w600dp") // wide enough for the action mode to show Forward
    public void newChatSendsToRecipientsAndForwards() throws Exception {
        // tabOrder puts the messages tab at index 1, which getTabAt(1) selects below.
        AppHost.provision(AppHost.PROVISIONING.replace("</provisioning>", "<tabOrder>history,messages</tabOrder></provisioning>"));
        AppHost.follow(AppHost.launcher());
        Activity home = AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));
        MessageEvent hello = RemoteParty.message(BOB, "Hello Alice");
        wait(1000);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        // "New message" starts the chat activity, which is then built from that started intent.
        click(home, "New message");
        ActivityController<MessageDetailActivity> open = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        MessageDetailActivity chat = open.get();
        EditText to = chat.findViewById(R.id.address_input);
        // The trailing ", " commits carol as a recipient bubble and leaves the field's text empty.
        to.setText("sip:carol@sip.test, ");
        // the keyboard's Delete in the empty field only marks carol's bubble; a second one would select it
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(to.getViewRootImpl()))
                .callWindowFocusChanged(true); // the chat's window has the focus, as on a device
        // A single Delete key event goes through the field's input connection, as the keyboard
        // would send it.
        to.onCreateInputConnection(new android.view.inputmethod.EditorInfo())
                .sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        AppHost.idle();
        assertTrue(to.hasFocus());
        // Dave is typed but never committed; sending must still include him.
        to.setText("sip:dave@sip.test");
        composer(chat).setText("Hi both");
        tap(chat.findViewById(R.id.send_button));
        wait(1000);
        MessageEvent sent = (MessageEvent) sent();
        // Two stream parties, carol and dave, show that the single Delete did not remove carol and
        // that the uncommitted address was used.
        assertEquals("Hi both 2", sent.getBody() + " " + EventStream.load(sent.getStreamKey()).getStreamPartyCount());
        ListView list = chat.findViewById(R.id.conversation_list);
        assertTrue(texts(list).toString(), texts(list).contains("Hi both"));

        shadowOf(list).populateItems();
        list.getChildAt(list.getChildCount() - 1 - list.getFooterViewsCount()).performLongClick();
        AppHost.idle();
        click(chat, "Forward");
        // Forward starts the conversation picker for a result, and the test follows that intent to
        // get the picker activity.
        Intent forward = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity picker = AppHost.follow(forward);
        ListView targets = picker.findViewById(R.id.conversation_list);
        shadowOf(targets).populateItems();
        // Each picker row's texts are collected, and the row that shows "bob" has its item view
        // clicked to select it.
        for (int i = 0; i < targets.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(targets.getChildAt(i), row);
            if (row.contains("bob")) targets.getChildAt(i).findViewById(R.id.item).performClick();
        }
        click(picker, "Send");
        // The picker's result code and intent are handed back to the chat by hand through
        // receiveResult.
        shadowOf(chat).receiveResult(forward, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        wait(1000);
        sent = (MessageEvent) sent();
        // The forward lands in bob's original stream with the same body, and its forwardLevel
        // attribute reads "1".
        assertEquals(hello.getStreamKey() + " Hi both 1", sent.getStreamKey() + " " + sent.getBody() + " " + sent.getAttribute("forwardLevel"));
        open.pause().stop().destroy();
    }

    /** The messages tab lists the conversations under the unread count; search filters them (none when nothing matches); selected ones are marked read or deleted. */
    @Test
    public void conversationListSearchesMarksReadAndDeletes() throws Exception {
        // The provisioning is written to the data folder's provisioning.xml before the launcher is
        // followed, rather than through AppHost.provision.
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0), "provisioning.xml"))) {
            out.write(AppHost.PROVISIONING.replace("</provisioning>", "<tabOrder>history,messages</tabOrder></provisioning>").getBytes());
        }
        AppHost.follow(AppHost.launcher());
        Activity home = AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));
        RemoteParty.message(BOB, "Hello Alice");
        // A wait after each message keeps them in arrival order; carol's, which came last, is
        // listed first below.
        wait(1000);
        RemoteParty.message("sip:carol@sip.test", "Meeting at 5");
        wait(1000);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        ListView list = home.findViewById(R.id.conversation_list);
        // The list shows the unread header first, then each conversation's name and last text.
        assertEquals("[2 unread messages, carol, Meeting at 5, bob, Hello Alice]", texts(list).toString());

        EditText search = (EditText) ((ViewGroup) list.getParent()).getChildAt(0);
        // "meet" matches "Meeting", so the filter ignores case; the unread header is not shown
        // while a filter is active.
        search.setText("meet");
        assertEquals("[carol, Meeting at 5]", texts(list).toString());
        search.setText("zzz");
        // No match leaves the list empty, header included, and clearing the search restores the
        // full list.
        assertEquals("[]", texts(list).toString());
        search.setText("");
        assertEquals("[2 unread messages, carol, Meeting at 5, bob, Hello Alice]", texts(list).toString());

        // Position 1 is carol's row, because the header takes position 0. Marking it read drops
        // the count to one and the text to singular.
        longClick(list, 1);
        click(home, "Mark as read");
        assertEquals("[1 unread message, carol, Meeting at 5, bob, Hello Alice]", texts(list).toString());
        // Position 2 is bob's row. Once it is deleted, no unread message remains, so the header
        // disappears along with him.
        longClick(list, 2);
        click(home, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("[carol, Meeting at 5]", texts(list).toString());
    }

    /** The messages tab opens the account's activation page and gives it communicator.js; the page's consent activates messaging for good. */
    @Test
    public void activationPageActivatesMessaging() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0), "provisioning.xml"))) {
            // The activation URL carries a %username% placeholder, which the assertion below
            // expects to be replaced by the account's username "alice".
            out.write(AppHost.PROVISIONING.replace("</password>", "</password><messagingActivationUrl>http://localhost:8480/activate?u=%username%"
                    + "</messagingActivationUrl>").replace("</provisioning>", "<tabOrder>history,messages</tabOrder></provisioning>").getBytes());
        }
        AppHost.follow(AppHost.launcher());
        FragmentActivity home = (FragmentActivity) AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));
        TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        AppHost.idle();
        // The activation page is a child fragment of the "messages" tab fragment, so it is looked
        // up in that fragment's child manager.
        FragmentManager messages = home.getSupportFragmentManager().findFragmentByTag("messages").getChildFragmentManager();
        MessageActivationFragment page = (MessageActivationFragment) messages.findFragmentByTag("activation");
        // The fragment's view is itself the WebView.
        WebView web = (WebView) page.getView();
        assertEquals("http://localhost:8480/activate?u=alice", shadowOf(web).getLastLoadedUrl());
        // onPageStarted is called by hand so the page's client injects its script, which is then
        // read as the last evaluated JavaScript.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window['Examplesoft'] = {") && script.contains("AndroidInterface.onMessage("));

        // The string "true" from the page is the consent that activates messaging.
        page.onMessage("true");
        AppHost.idle();
        tabs.getTabAt(0).select();
        // Leaving the tab and coming back rebuilds its content, and the activation fragment is
        // then gone for good.
        tabs.getTabAt(1).select();
        AppHost.idle();
        assertEquals(null, messages.findFragmentByTag("activation"));
    }

    /** The chat offers what the account allows; of the files picked in the gallery the one too large is shown in the error dialog and the picture is sent, uploaded, shown and opened. */
    @Test
    // a sandbox of its own: the app keeps its folders (FilePathManager) in statics taken from the first test's app
    @org.robolectric.annotation.Config(instrumentedPackages = "cz.dorvezo.softphone.message.attach")
    public void pickedPictureIsSentAsAttachment() throws Exception {
        // Three attachment kinds are allowed, and uploads are capped at 150 kilobytes, which the
        // error dialog shows as 0.15 MB.
        AppHost.provision(AppHost.PROVISIONING.replace("</password>", "</password><allowedAttachments>audio,image,video</allowedAttachments>"
                + "<mmmsgMaxUploadSizeInKilobytes>150</mmmsgMaxUploadSizeInKilobytes>"));
        AppHost.follow(AppHost.launcher());
        RemoteParty.message(BOB, "Send a photo");
        wait(1000);
        ActivityController<MessageDetailActivity> open = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(notifications().get(0).contentIntent).getSavedIntent()).setup();
        MessageDetailActivity chat = open.get();
        AppHost.idle();
        ((ViewGroup) chat.findViewById(R.id.message_text_view)).getChildAt(0).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> items = new ArrayList<>();
        collect(menu, items);
        // The menu offers the three allowed kinds in this order.
        assertEquals("[Voice, Camera, Gallery]", items.toString());
        click(menu, "Gallery");

        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Storage permissions are granted before MediaActivity is set up, since it opens the
        // system picker right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(cz.dorvezo.util.Permissions.STORAGE.getPermissionStrings());
        ActivityController<MediaActivity> media = Robolectric.buildActivity(MediaActivity.class, pick).setup();
        AppHost.idle();
        File picture = picture();
        Intent picker = shadowOf(media.get()).getNextStartedActivityForResult().intent;
        // a picked video is over the upload size: the error dialog lists it; two are gone before they are attached
        File big = new File(picture.getParent(), "big.mp4");
        // A file of 204800 bytes is over the cap and is listed as 0.20 MB. gone1 and gone2 are
        // given URIs but never written.
        java.nio.file.Files.write(big.toPath(), new byte[200 * 1024]);
        ClipData picked = ClipData.newRawUri("", uri(new File(picture.getParent(), "gone1.mp4")));
        picked.addItem(new ClipData.Item(uri(new File(picture.getParent(), "gone2.mp4"))));
        picked.addItem(new ClipData.Item(uri(picture)));
        picked.addItem(new ClipData.Item(uri(big)));
        Intent result = new Intent();
        result.setClipData(picked);
        // The picked files are delivered to MediaActivity, whose own result is then passed on to
        // the chat.
        shadowOf(media.get()).receiveResult(picker, Activity.RESULT_OK, result);
        AppHost.idle();
        shadowOf(chat).receiveResult(pick, shadowOf(media.get()).getResultCode(), shadowOf(media.get()).getResultIntent());
        // The loop polls up to 100 times, sleeping 100 ms of real time for background threads and
        // advancing the looper by 100 ms, until the error dialog fragment appears.
        for (int i = 0; i < 100 && chat.getSupportFragmentManager().findFragmentByTag("mediaError") == null; i++) {
            Thread.sleep(100);
            wait(100);
        }
        androidx.fragment.app.DialogFragment error = (androidx.fragment.app.DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("mediaError");
        List<String> listed = new ArrayList<>();
        collect(error.getView(), listed);
        assertEquals("[These files are larger than 0.15 MB, big.mp4, 0.20 MB]", listed.toString());
        error.dismiss();
        // the other three wait in the chat's strip (the picture compressed meanwhile) for the send button
        ViewGroup strip = chat.findViewById(R.id.message_attachments_list);
        // The loop waits until the strip holds three children and its progress bar no longer
        // shows, which means compression has finished.
        for (int i = 0; i < 100 && (strip.getChildCount() != 3 || find(strip, android.widget.ProgressBar.class).isShown()); i++) {
            Thread.sleep(100);
            wait(100);
        }
        assertEquals(3, strip.getChildCount());
        tap(chat.findViewById(R.id.send_button));
        // The send runs in the background, so the loop polls until an outgoing message is stored.
        for (int i = 0; i < 100 && sent() == null; i++) {
            Thread.sleep(100);
            wait(100);
        }
        wait(1000);
        MessageEvent sent = (MessageEvent) sent();
        // Only the picture is attached to the sent message, and its content file is not empty.
        assertEquals(1, sent.getAttachmentCount());
        assertEquals(2, sent.getAttachmentAt(0).getStatus());
        assertTrue(sent.getAttachmentAt(0).getContent().length() > 0);

        // bob's picture waits on the server: the chat shows it downloaded; each picture opens in a viewer
        RemoteParty.message(BOB, "Mine", "image/png", "bob.png", java.nio.file.Files.readAllBytes(picture.toPath()));
        wait(1000);
        ListView list = chat.findViewById(R.id.conversation_list);
        List<String> opened = new ArrayList<>();
        // Earlier started intents are cleared, so each getNextStartedActivity below returns the
        // viewer opened by that row's click.
        shadowOf(chat).clearNextStartedActivities();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a visible GraphicAttachment are skipped. find ignores hidden attachment
            // subtrees, so only shown thumbnails count.
            View thumb = find(list.getAdapter().getView(i, null, list), GraphicAttachment.class);
            if (thumb == null) continue;
            wait(1000);
            ((View) thumb.getParent().getParent()).performClick();
            Intent view = shadowOf(chat).getNextStartedActivity();
            opened.add(view.getAction() + " " + view.getType() + " " + view.getData().getLastPathSegment());
        }
        // Rows are visited in list order: our photo.png first, then bob's bob.png, each opened
        // with ACTION_VIEW as image/png.
        assertEquals("[" + Intent.ACTION_VIEW + " image/png photo.png, " + Intent.ACTION_VIEW + " image/png bob.png]", opened.toString());

        // a voice message, with the microphone alone: recording starts from the attach menu; the send button sends it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ((ViewGroup) chat.findViewById(R.id.message_text_view)).getChildAt(0).performClick();
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Voice");
        assertTrue(Instance.Recording.isRecording());
        tap(chat.findViewById(R.id.send_button));
        // This poll assumes sent() already returns a message with an attachment, and it waits
        // until the latest one carries an audio type.
        for (int i = 0; i < 100 && !((MessageEvent) sent()).getAttachmentAt(0).getContentType().startsWith("audio"); i++) {
            Thread.sleep(100);
            wait(100);
        }
        wait(1000);
        sent = (MessageEvent) sent();
        assertEquals("audio/ogg 2", sent.getAttachmentAt(0).getContentType() + " " + sent.getAttachmentAt(0).getStatus());
        open.pause().stop().destroy();
    }

    private static android.net.Uri uri(File file) {
        // The authority is the package name plus ".files", and the file must lie in a folder the
        // provider maps.
        return FileProvider.getUriForFile(AppHost.context(), AppHost.context().getPackageName() + ".files", file);
    }

    /**
     * Depth first, the view itself is returned when it matches. Any AttachmentView that is not
     * VISIBLE prunes its subtree. The result is null when nothing matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof AttachmentView && view.getVisibility() != View.VISIBLE) return null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void longClick(ListView list, int position) {
        shadowOf(list).populateItems();
        // The long-click listener is called directly with the child at that position. Header rows
        // count in position, and the id passed is 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
    }

    private static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches substrings and ignores case, so the loop keeps only exact
        // matches and clicks each of them, then idles.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (text.contentEquals(((TextView) view).getText())) view.performClick();
        AppHost.idle();
    }

    /** Text (the preview closes), then a picture, shared into the app go, through the conversation chosen and its preview, into that conversation; the picture scaled down to the account's image resolution. */
    @Test
    // a sandbox of its own: the app keeps its folders (FilePathManager) in statics taken from the first test's app
    @org.robolectric.annotation.Config(instrumentedPackages = "cz.dorvezo.softphone.message.share")
    public void sharedTextAndPictureAreSentToTheChosenConversation() throws Exception {
        // The account's image resolution is 32, so the 64 px wide picture must arrive 32 px wide.
        AppHost.provision(AppHost.PROVISIONING.replace("</password>", "</password><mmmsgImageResolution>32</mmmsgImageResolution>"));
        AppHost.follow(AppHost.launcher());
        MessageEvent in = RemoteParty.message(BOB, "Send me the address");
        wait(1000);
        // After the text is sent, the preview is finishing, which shows it closed itself.
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Main Street 5")).isFinishing());
        MessageEvent sent = (MessageEvent) sent();
        assertEquals("Main Street 5", sent.getBody());
        assertEquals(in.getStreamKey(), sent.getStreamKey());

        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri(picture())));
        // The picture is processed in the background, so the loop polls until the latest sent
        // message has an attachment.
        for (int i = 0; i < 100 && ((MessageEvent) sent()).getAttachmentCount() == 0; i++) {
            Thread.sleep(100);
            wait(100);
        }
        wait(1000);
        sent = (MessageEvent) sent();
        assertEquals(in.getStreamKey() + " 2", sent.getStreamKey() + " " + sent.getAttachmentAt(0).getStatus());
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // Only the bounds are decoded, so the sent file's width is read without loading its
        // pixels.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(sent.getAttachmentAt(0).getContent().getPath(), size);
        assertEquals(32, size.outWidth);
    }

    /** @return the preview, after its send button was tapped */
    private static Activity share(Intent intent) throws Exception {
        // setPackage keeps the share intent inside this app, so the app's own conversation picker
        // resolves it.
        Activity picker = AppHost.follow(intent.setPackage(AppHost.context().getPackageName()));
        ListView list = picker.findViewById(R.id.conversation_list);
        shadowOf(list).populateItems();
        // Row 0 is picked; bob's is the only conversation at that point, so the share goes to his
        // stream.
        list.getChildAt(0).findViewById(R.id.item).performClick();
        click(picker, "Send");
        // The picker's Send starts the preview, and its send button does the actual sending.
        Activity preview = AppHost.follow(shadowOf(picker).getNextStartedActivity());
        preview.findViewById(R.id.send_button).performClick();
        wait(1000);
        return preview;
    }

    /** A 64 x 64 picture in the app's files (not in the cache, where the chat compresses pictures to). */
    private static File picture() throws java.io.IOException {
        // The file sits in the files folder and is rewritten on each call. PNG is lossless, so the
        // quality 100 argument has no effect.
        File picture = new File(AppHost.context().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** The incoming message's notification sends the typed reply; of the next messages, summed up, those of one chat are marked read from their notification, those of the other in their chat: no notification stays. */
    @Test
    public void notificationRepliesAndMarksRead() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        MessageEvent in = RemoteParty.message(BOB, "Lunch?");
        wait(1000);
        // The reply action's saved intent receives the typed text under the RemoteInput's result
        // key, as the system would add it, and is then broadcast.
        Notification.Action reply = action(notifications().get(0), Notification.Action.SEMANTIC_ACTION_REPLY);
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "At noon");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, text);
        AppHost.context().sendBroadcast(intent);
        wait(1000);
        assertEquals("At noon", ((MessageEvent) sent()).getBody());
        // Replying also marks bob's stream read and removes its notification.
        assertEquals(0, EventStream.load(in.getStreamKey()).getUnreadCount());
        assertTrue(notifications().isEmpty());

        // bob's and carol's unread messages are summed up; carol's are marked read from her notification, bob's in his chat
        RemoteParty.message(BOB, "Great");
        RemoteParty.message("sip:carol@sip.test", "Hi");
        RemoteParty.message("sip:carol@sip.test", "Are you there?");
        // The looper is advanced 31 seconds before the summary is read; three messages in two
        // conversations are one from bob and two from carol.
        wait(31000);
        List<String> shown = new ArrayList<>();
        for (Notification n : notifications()) shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shown.toString(), shown.contains("3 messages in 2 conversations"));
        for (Notification n : notifications()) {
            // Carol's notification is found by its title, and its mark-as-read intent is
            // broadcast.
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE).equals("carol")) AppHost.context().sendBroadcast(
                    shadowOf(action(n, Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).actionIntent).getSavedIntent());
        }
        wait(1000);
        ActivityController<MessageDetailActivity> chat = null;
        for (Notification n : notifications()) {
            // Bob's notification opens his chat, and showing the chat marks his messages read, so
            // no notification remains afterward.
            if (n.extras.getCharSequence(Notification.EXTRA_TITLE).equals("bob")) chat = Robolectric.buildActivity(MessageDetailActivity.class,
                    shadowOf(n.contentIntent).getSavedIntent()).setup();
        }
        wait(1000);
        assertEquals(0, EventStream.load(in.getStreamKey()).getUnreadCount());
        assertTrue(notifications().isEmpty());
        chat.pause().stop().destroy();
    }

    private static Notification.Action action(Notification notification, int semantic) {
        // The first action with the wanted semantic action is returned; when there is none, an
        // AssertionError fails the test with the asked value.
        for (Notification.Action action : notification.actions) if (action.getSemanticAction() == semantic) return action;
        throw new AssertionError("no action " + semantic);
    }

    private static EditText composer(Activity chat) {
        // The first EditText child of the composer container is returned, or null when it holds
        // none.
        ViewGroup composer = chat.findViewById(R.id.message_text_view);
        for (int i = 0; i < composer.getChildCount(); i++) {
            if (composer.getChildAt(i) instanceof EditText) return (EditText) composer.getChildAt(i);
        }
        return null;
    }

    private static Event sent() {
        // The query selects message events with directionMask 2, and the tests read element 0 as
        // the latest one sent; with no events the result is null.
        EventQuery query = new EventQuery();
        query.eventType = MessageEvent.class;
        query.directionMask = 2;
        Event[] events = Instance.Events.fetch(query).events;
        return events.length == 0 ? null : events[0];
    }

    /** Taps the middle of the view through its window, which hands the touch to whatever view shows there. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap point is the view's window position plus half its size; a 100 by 40 view at (10,
        // 200) is tapped at (60, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, go to the root view, so the touch follows
        // normal dispatch to whatever view lies on top.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void wait(int millis) {
        // The main looper's clock is advanced and due tasks run, with no real sleep; work on other
        // threads needs the Thread.sleep in the polling loops.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> result = new ArrayList<>();
        // Only notifications with a content intent and the "msg" category count.
        for (Notification n : shadowOf(manager).getAllNotifications()) if (n.contentIntent != null && "msg".equals(n.category)) result.add(n);
        return result;
    }

    /** The message texts a list shows. */
    private static List<String> texts(View list) {
        ListView listView = (ListView) list;
        List<String> result = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // With header or footer views, getAdapter returns the wrapping adapter, so their texts
            // are included too. Passing a null convertView builds each row afresh.
            View item = listView.getAdapter().getView(i, null, listView);
            if (item != null) collect(item, result);
        }
        return result;
    }

    private static void collect(View view, List<String> texts) {
        // Only a TextView's own visibility is checked, not its parents'. EditTexts count as well,
        // and texts are added in depth-first order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
