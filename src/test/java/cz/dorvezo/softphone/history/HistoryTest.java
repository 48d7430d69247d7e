/*
 * Tests of the history tab. Calls are created through the engine and the call list is read from
 * the laid-out RecyclerView. The home helpers provision the app, mark the wizard as done, grant
 * permissions, clear stored calls and launch the home screen, with history as the first tab and
 * contacts as the second. The contacts tests reuse home and search. The tests cover filtering,
 * searching, deleting and clearing, the call detail with its recording, call logs from an XSI
 * server, and quick dial records. until polls results produced on background threads.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cz.dorvezo.AppHost;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** The history tab of the home screen lists the calls that the engine holds. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class HistoryTest {

    /** The home screen, as the launcher opens it once the wizard is done. */
    public static HomeActivity home() throws Exception {
        // Uses the default provisioning.
        return home(AppHost.PROVISIONING);
    }

    public static HomeActivity home(String provisioning) throws Exception {
        // Inserts the tab order as the first child of the provisioning, so tab 0 is history and
        // tab 1 is contacts, as the tests select them. The provisioning must contain
        // "<provisioning>" literally, or nothing is inserted.
        AppHost.provision(provisioning.replace("<provisioning>", "<provisioning><tabOrder>history,contacts</tabOrder>"));
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0),
                WelcomeWizardActivity.getWizardDoneFile().getName()))) {
            // Writes the wizard-done version into the marker file, so the launcher opens the home
            // screen rather than the welcome wizard.
            out.write(WelcomeWizardActivity.WIZARD_DONE_VERSION.getBytes());
        }
        // Grants every permission the manifest requests, so no permission prompt stands in front
        // of the screens.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(AppHost.context().getPackageManager()
                .getPackageInfo(AppHost.context().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Instance.Events.remove(new CallEventQuery()); // calls of earlier runs
        // Follows the launcher intent to the activity it opens, which these tests expect to be the
        // home screen.
        return (HomeActivity) AppHost.follow(AppHost.launcher());
    }

    static CallEvent call(String to, boolean record) {
        // A null account id leaves the account to the engine's default.
        return call(null, to, record);
    }

    static CallEvent call(String accountId, String to, boolean record) {
        final CallEvent call = new CallEvent();
        call.setAccount(accountId);
        call.addRemoteUser(new RemoteUser(to));
        // Posts the call, answers it, sets recording and hangs up, each through the engine in this
        // order. The idle lets the history refresh before the call is returned.
        Instance.Events.post(call);
        RemoteParty.answer(call);
        Instance.Calls.setRecording(call, record);
        Instance.Calls.hangup(call, null);
        AppHost.idle();
        return call;
    }

    static List<String> rows(HomeActivity home) {
        final RecyclerView list = home.findViewById(R.id.history_list);
        list.measure(0, 0);
        // Forces a layout so the RecyclerView binds its rows. Every child is assumed to have a
        // name view.
        list.layout(0, 0, 1000, 4000);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.history_item_name)).getText().toString());
        }
        return names;
    }

    /** Types into the toolbar's search field. */
    public static void search(HomeActivity home, String text) {
        // The search field is opened through the search icon before text is typed into it.
        home.findViewById(R.id.search_icon).performClick();
        ((TextView) home.getHomeActionBarAdapter().getSearchView().findViewById(R.id.search_input)).setText(text);
        // Runs the main-thread tasks due within a second, so the filtering that follows typing has
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppHost.idle();
    }

    @Test
    public void historyFiltersSearchesDeletesKeepingProtectedRecordingsAndClears() throws Exception {
        final HomeActivity home = home();
        // An incoming call that rings and is hung up unanswered is a missed call.
        final CallEvent missed = RemoteParty.ring("bob@sip.test", false);
        RemoteParty.hangup(missed);
        call("dave@sip.test", false);
        final CallEvent recorded = call("carol@sip.test", true);
        recorded.setRecordingProtected(true);
        // Newest first: the recorded call, then the answered one, then the missed one.
        assertEquals(List.of("carol", "dave", "bob"), rows(home));
        assertEquals(1, (int) SoftphoneGuiContext.instance().missedCount.get());
        final TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Leaving the history and coming back marks the missed call as seen, so the count drops to
        // 0.
        tabs.getTabAt(0).select(); // back on the history: the missed call is seen
        AppHost.idle();
        assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());

        final TextView filter = home.getHomeActionBarAdapter().getHistoryFilterTextView();
        filter.performClick();
        // Filter item 1 keeps only missed calls.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getItemId(), 0);
        assertEquals(List.of("bob"), rows(home));
        filter.performClick();
        // Filter item 2 keeps only the recorded call.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getItemId(), 0);
        assertEquals(List.of("carol"), rows(home));
        filter.performClick();
        // Filter item 0 shows all calls again.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0);

        search(home, "dav");
        assertEquals(List.of("dave"), rows(home));
        search(home, "");

        final RecyclerView list = home.findViewById(R.id.history_list);
        // Laid out again, so the children exist before they are clicked.
        rows(home);
        // A long click on the first row starts the selection, and a click on the second row adds
        // it.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(home).clickMenuItem(BaseHistoryFragment.MENU_DELETE);
        AppHost.idle();
        // The negative button deletes only the calls without a protected recording. The recorded
        // call stays and its file remains, while the other selected call goes.
        button(DialogInterface.BUTTON_NEGATIVE); // delete the unprotected ones
        assertEquals(List.of("carol", "bob"), rows(home));
        assertTrue(recorded.getRecording().exists());

        shadowOf(home).clickMenuItem(HistoryFragment.MENU_CLEAR_HISTORY);
        AppHost.idle();
        // Clearing asks again because of the protected recording. The positive button deletes
        // every call anyway.
        button(DialogInterface.BUTTON_POSITIVE); // delete anyway
        assertEquals(List.of(), rows(home));
        assertEquals(0, Instance.Events.fetch(new CallEventQuery()).totalCount);
    }

    @Test
    public void detailCallsBackOnTheSameAccountAndPlaysProtectsDeletesTheRecording() throws Exception {
        // Adds an account and turns on calling back with the same account the call used.
        final HomeActivity home = home(AppHost.PROVISIONING.replace("</provisioning>", "<account><title>Home</title>"
                + "<username>alice</username><host>home.test</host><password>x</password></account>"
                + "<callBackUsingSameAccount>1</callBackUsingSameAccount></provisioning>"));
        final CallEvent recorded = call("alice@home.test", "dave@sip.test", true);
        // Registers the recording's file with the shadow media player, so playback can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded.getRecording().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        rows(home);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the call screens
        ((RecyclerView) home.findViewById(R.id.history_list)).getChildAt(0).findViewById(R.id.history_item_info).performClick();
        // The intent is written to a parcel and read back, so the test also covers the history
        // group as it arrives parcelled.
        final android.os.Parcel parcel = android.os.Parcel.obtain(); // the history group reaches the detail parcelled
        shadowOf(home).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final HistoryDetailActivity detail = (HistoryDetailActivity) AppHost.follow(android.content.Intent.CREATOR.createFromParcel(parcel));
        final RecyclerView list = detail.findViewById(R.id.info_listview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);

        // The first list row is the number row, and clicking it calls back.
        list.getChildAt(0).findViewById(R.id.info_number_row).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final CallEvent back = Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0];
        assertEquals("dave@sip.test", back.getRemoteUser().getTransportUri());
        // The call back uses the account of the original call.
        assertEquals("alice@home.test", back.getAccountId());

        // The second row holds the recording controls: the first control plays and the last opens
        // the recording menu.
        final ViewGroup controls = list.getChildAt(1).findViewById(R.id.recording_playback_controls);
        controls.getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(Application.getService(RecordingPlayer.class).isPlaying());
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0); // protect
        assertTrue(recorded.hasRecordingProtected());
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        // Once protected, the menu has one item, so the recording cannot be deleted.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size()); // a protected recording cannot be deleted
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0); // unprotect
        // The file is taken before deleting, since the call has no recording afterwards.
        final File file = recorded.getRecording();
        controls.getChildAt(controls.getChildCount() - 1).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getItemId(), 0); // delete
        assertFalse(file.exists());
        assertFalse(recorded.hasRecording());

        RemoteParty.answer(back); // the call back, answered and hung up by dave, joins the detail's calls
        RemoteParty.hangup(back);
        AppHost.idle();
        // The call back, answered and ended, joins the detail: a header row plus two calls.
        assertEquals(3, list.getAdapter().getItemCount()); // the header and both calls
    }

    @Test
    public void broadsoftCallLogsFromTheXsiServerFilteredAndDeleted() throws Exception {
        // Each entry is "id:number:minute". The lists are mutable, so DELETE requests can remove
        // entries from them.
        final Map<String, List<String>> logs = new LinkedHashMap<>(Map.of("placed", new ArrayList<>(List.of("p1:bob:10")),
                "received", new ArrayList<>(List.of("r1:carol:20")), "missed", new ArrayList<>(List.of("m1:dave:30"))));
        // Port 0 lets the system pick a free port, which is then read from the server's address.
        final HttpServer xsi = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The context matches every path under CallLogs, so the full log, each single list and
        // each entry's DELETE all come here.
        xsi.createContext("/xsi/v2.0/user/alice/directories/CallLogs", exchange -> {
            final String[] path = exchange.getRequestURI().getPath().split("/");
            final String last = path[path.length - 1];
            if (exchange.getRequestMethod().equals("DELETE")) {
                // For a DELETE, the second-to-last segment names the list and the last names the
                // id. For example, ".../Placed/p1" removes "p1:bob:10" from "placed".
                logs.get(path[path.length - 2].toLowerCase()).removeIf(entry -> entry.startsWith(last + ":"));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            final boolean all = last.equals("CallLogs"); // else one list: <Missed><callLogsEntry>...</Missed>
            final StringBuilder xml = new StringBuilder(all ? "<CallLogs>" : "");
            for (Map.Entry<String, List<String>> list : logs.entrySet()) {
                // When one list is asked for, only the list whose name matches the last segment,
                // ignoring case, is written out.
                if (!all && !last.equalsIgnoreCase(list.getKey())) continue;
                xml.append('<').append(list.getKey()).append('>');
                for (String entry : list.getValue()) {
                    final String[] f = entry.split(":");
                    // The third field becomes the minute of the time, so the calls come newest
                    // first: 30, then 20, then 10.
                    xml.append("<callLogsEntry><callLogId>").append(f[0]).append("</callLogId><phoneNumber>").append(f[1])
                            .append("</phoneNumber><time>2026-12-10T10:").append(f[2]).append(":00Z</time></callLogsEntry>");
                }
                xml.append("</").append(list.getKey()).append('>');
            }
            final byte[] body = xml.append(all ? "</CallLogs>" : "").toString().getBytes();
            // The content length is sent, so the client reads exactly this body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        xsi.start();
        try {
            // Points the account at the fake server and adds four call log sources: all calls and
            // each of the three lists.
            final HomeActivity home = home(AppHost.PROVISIONING.replace("</password>", "</password><xsiUrl>http://localhost:"
                    + xsi.getAddress().getPort() + "/xsi</xsiUrl>").replace("</provisioning>",
                    "<callLogSources>broadsoft:all,broadsoft:placed,broadsoft:received,broadsoft:missed</callLogSources></provisioning>"));
            // The logs arrive on background threads, so the test polls until the three calls show,
            // newest first.
            until(() -> rows(home), List.of("dave", "carol", "bob"));

            final TextView filter = home.getHomeActionBarAdapter().getHistoryFilterTextView();
            filter.performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                    ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(3).getItemId(), 0);
            until(() -> rows(home), List.of("dave"));
            filter.performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(
                    ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId(), 0);
            // Filter item 0 shows all three calls again.
            until(() -> rows(home).size(), 3);

            final RecyclerView list = home.findViewById(R.id.history_list);
            // Selects the first row and the third row, the newest and oldest calls.
            list.getChildAt(0).performLongClick();
            list.getChildAt(2).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(home).clickMenuItem(BaseHistoryFragment.MENU_DELETE);
            AppHost.idle();
            button(DialogInterface.BUTTON_POSITIVE);
            // Waits until the server has received the DELETE for each selected entry, leaving the
            // placed and missed lists empty.
            until(() -> logs.get("placed").size() + logs.get("missed").size(), 0);
            assertEquals(List.of("carol"), rows(home));
            // The deleted call no longer matches a search, even after the lists are fetched again.
            search(home, "d"); // the deleted dave stays deleted
            assertEquals(List.of(), rows(home));
        } finally {
            // In a finally block, so the server stops even when an assertion fails. The delay of 0
            // stops it at once.
            xsi.stop(0);
        }
    }

    @Test
    public void quickDialRecordOfACallShowsInItsDetailAndDials() throws Exception {
        final HomeActivity home = home();
        // Drops quick dial records loaded for earlier runs, so the file written next is the one
        // read.
        QuickDialUtil.reset(); // records loaded for earlier runs
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getFilesDir(), "quickdial.json"))) {
            // One record, with the display name "Reception" for the URI "600".
            out.write("[{\"id\":\"qd1\",\"displayName\":\"Reception\",\"uri\":\"600\"}]".getBytes());
        }
        call("600", false);
        // A call to "600" is listed under the record's display name.
        assertEquals(List.of("Reception"), rows(home));
        while (shadowOf(home).getNextStartedActivity() != null) ; // the call screens
        ((RecyclerView) home.findViewById(R.id.history_list)).getChildAt(0).findViewById(R.id.history_item_info).performClick();
        final HistoryDetailActivity detail = (HistoryDetailActivity) AppHost.follow(shadowOf(home).getNextStartedActivity());
        // The detail shows the quick dial name as the contact name.
        assertEquals("Reception", ((TextView) detail.findViewById(R.id.contact_name)).getText().toString());

        final RecyclerView list = detail.findViewById(R.id.info_listview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getChildAt(0).findViewById(R.id.info_number_row).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Dialing from the detail uses the record's URI.
        assertEquals("600", Instance.Calls.Conferences.getCalls(Instance.Calls.Conferences.getActive())[0].getRemoteUser().getTransportUri());
    }

    /** Waits for the value, letting the main thread run what the background threads post. */
    static void until(java.util.function.Supplier<Object> value, Object expected) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, so for about five seconds. Each round idles the main
        // thread, so work posted from background threads is run.
        for (int i = 0; i < 250 && !expected.equals(value.get()); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        // Asserts once more, so a timeout fails with both values shown.
        assertEquals(expected, value.get());
    }
}
