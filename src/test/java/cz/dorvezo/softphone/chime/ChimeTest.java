package cz.dorvezo.softphone.chime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cz.dorvezo.AppHost;
import cz.dorvezo.ali.Json;
import cz.dorvezo.chime.ChimeService;
import cz.dorvezo.chime.RemoteMeeting;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.shadows.ShadowExternalCalendarProvider;
import cz.dorvezo.softphone.chime.calendar.data.CalendarType;
import cz.dorvezo.softphone.chime.calendar.data.ChimeCalendarEvent;
import cz.dorvezo.softphone.chime.data.ChimeAccount;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo;
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom;
import cz.dorvezo.softphone.chime.data.FailureReason;
import cz.dorvezo.softphone.chime.data.FieldChange;
import cz.dorvezo.softphone.chime.data.MeetingSessionSetUp;
import cz.dorvezo.softphone.chime.data.PasswordRequiredType;
import cz.dorvezo.softphone.chime.mvxview.ChimeSettingsPresenter;
import cz.dorvezo.softphone.chime.utils.ChimeUtilsKt;
import cz.dorvezo.softphone.chime.utils.MessageType;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** Chime meetings from the conferencing tab, against the in-memory Chime backend and meeting. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class ChimeTest {

    /** A new backend for every test (the host resets the backend's shadow). */
    @Before
    public void newBackend() {
        RemoteMeeting.reset();
    }

    /** The app provisioned with Chime, started on its conferencing tab; alice's account initialised as "Alice". */
    private static Activity home(String displayName) throws Exception {
        ChimeService service = ChimeService.get();
        service.updateAccount("alice", service.getAccount("alice").data.getId(),
                new FieldChange[]{new FieldChange("displayName", new Json(displayName))}, 1);
        return home();
    }

    private static Activity home() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0), "provisioning.xml"))) {
            out.write(AppHost.PROVISIONING.replace("</password>", "</password><chimeEnabled>1</chimeEnabled>")
                    .replace("</provisioning>", "<tabOrder>keypad,conferencing</tabOrder><initialTab>conferencing</initialTab></provisioning>")
                    .getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.context().getDir("data", 0), "welcome_wizard_done"))) {
            out.write(WelcomeWizardActivity.WIZARD_DONE_VERSION.getBytes());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Permission.getManifestPermissions().toArray(new String[0]));
        Activity home = AppHost.follow(AppHost.launcher());
        AppHost.idle();
        return home;
    }

    /** Alice signed in her Office 365 calendar, picked it in the settings; it has the hour-long event. */
    private static void calendar(String title, String description, Date start) {
        ChimeService.get().addCalendarEvent(CalendarType.OFFICE_365, new ChimeCalendarEvent("", "", "alice@office365.example",
                title, description, start, new Date(start.getTime() + 3_600_000), null));
        ChimeService.get().acceptCalendarSignIn(CalendarType.OFFICE_365, "alice");
        ShadowExternalCalendarProvider.signedIn(CalendarType.OFFICE_365, "alice");
        AppHost.context().getSharedPreferences("chime_settings", 0).edit().putString("calendar_account", "alice@office365.example").commit();
    }

    /** Clicks the view of the id (the first one found) and lets the app answer. */
    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        (id == View.NO_ID ? root : root.findViewById(id)).performClick();
        AppHost.idle();
    }

    /** Lets the app's background work answer until the condition holds. */
    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The view of the dialog fragment shown with the tag. */
    private static View dialog(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    private static MeetingSessionSetUp startedMeeting(Activity activity) {
        Intent started = startedMeetingIntent(activity);
        return started == null ? null : started.getParcelableExtra("extra_meeting_initial_setup");
    }

    private static Intent startedMeetingIntent(Activity activity) {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !MeetingActivity.class.getName().equals(started.getComponent().getClassName())));
        return started;
    }

    @Test
    public void x1Home() throws Exception {
        long bobsRoom = ChimeService.get().getAccount("bob").data.getPersonalMeetingId();
        calendar("Bob's standup", "https://chime-meet.example/" + bobsRoom, new Date(System.currentTimeMillis() + 3_600_000));
        Activity home = home();
        // first use: the account is fetched and asks for a display name
        type(home, R.id.edit_text, "Alice");
        click(home, R.id.chime_initialization_edit_button);
        assertEquals("Alice", ChimeService.get().getAccount("alice").data.getDisplayName());
        assertNull(home.findViewById(R.id.init_account_dialog_content));

        type(home, R.id.chime_meeting_id_edit_text, "https://chime-meet.example/" + bobsRoom + "-bob");
        click(home, R.id.chime_join_meeting_button);
        assertEquals(bobsRoom, startedMeeting(home).getMeetingRoom().getId());

        click(home, R.id.chime_personal_meeting_button);
        MeetingSessionSetUp personal = startedMeeting(home);
        assertEquals("alice", personal.getMeetingRoom().getName());

        click(home, R.id.chime_share_personal_meeting_button);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(personal.getMeetingRoom().getId())));

        // upcoming: the meeting in alice's calendar is listed and joined from the home
        RecyclerView upcoming = home.findViewById(R.id.chime_upcoming_meetings_list);
        until(() -> upcoming.getChildAt(0) != null);
        assertEquals("Bob's standup", ((TextView) upcoming.getChildAt(0).findViewById(R.id.chime_upcoming_title)).getText());
        click(upcoming.getChildAt(0), R.id.chime_upcoming_join);
        assertEquals(bobsRoom, startedMeeting(home).getMeetingRoom().getId());
    }

    @Test
    public void x2Join() throws Exception {
        ChimeService service = ChimeService.get();
        Activity home = home("Alice");
        ChimeMeetingRoom locked = new ChimeMeetingRoom();
        locked.setPassword("1234");
        locked.setPasswordRequired(PasswordRequiredType.All);
        locked.setModeratorRequired(false);
        long room = service.createMeeting("bob", locked).data.getId();
        long moderatedRoom = service.createMeeting("bob", new ChimeMeetingRoom()).data.getId();

        // no microphone: the app asks for it and joins once it is granted
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(room));
        click(home, R.id.chime_join_meeting_button);
        assertEquals("Meetings need the microphone permission", ShadowToast.getTextOfLatestToast());
        assertSame(answerPermission(home, PackageManager.PERMISSION_DENIED), shadowOf(home).getLastRequestedPermission());
        click(home, R.id.chime_join_meeting_button);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(home, PackageManager.PERMISSION_GRANTED);

        // a locked room asks for its password; a moderated one waits for a moderator
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        home = AppHost.recreate(home); // turned: the restored question has lost its join, the user joins again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(room));
        click(home, R.id.chime_join_meeting_button);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_view)).setText("1234");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(room, startedMeeting(home).getMeetingRoom().getId());

        // the backend holds the joins that wait for a moderator for 10 s each; Cancel ends them
        final int attempts = service.getJoinAttempts("alice", 0, 100).data.items.size();
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(moderatedRoom));
        click(home, R.id.chime_join_meeting_button);
        assertNotNull(home.findViewById(R.id.waiting_message_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(attempts + 3, service.getJoinAttempts("alice", 0, 100).data.items.size());
        click(home, R.id.cancel_view);
        assertNull(home.findViewById(R.id.waiting_message_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(home.findViewById(R.id.waiting_message_view));
        assertEquals(attempts + 3, service.getJoinAttempts("alice", 0, 100).data.items.size());

        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(moderatedRoom));
        click(home, R.id.chime_join_meeting_button);
        home = AppHost.recreate(home); // turned while waiting: it goes on waiting for the same room
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNotNull(home.findViewById(R.id.waiting_message_view));
        service.joinMeeting("bob", moderatedRoom, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(moderatedRoom, startedMeeting(home).getMeetingRoom().getId());

        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(moderatedRoom));
        service.setNetworkMismatch("alice", true);
        click(home, R.id.chime_join_meeting_button);
        assertEquals("The meeting is not available on this cloud or network", ShadowToast.getTextOfLatestToast());
        service.setBlocked("alice", true);
        click(home, R.id.chime_join_meeting_button);
        assertEquals("Your service provider has blocked you", ShadowToast.getTextOfLatestToast());
        service.setBlocked("alice", false);
        service.setNetworkMismatch("alice", false);
        ChimeMeetingRoom expiring = new ChimeMeetingRoom();
        expiring.setModeratorRequired(false);
        expiring.setExpiresAt(System.currentTimeMillis() / 1000.0 + 60);
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(service.createMeeting("bob", expiring).data.getId()));
        service.advanceClock(120_000);
        click(home, R.id.chime_join_meeting_button);
        assertEquals("The meeting has expired", ShadowToast.getTextOfLatestToast());
    }

    private static ShadowActivity.PermissionsRequest answerPermission(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false); // as the system's answer does
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppHost.idle();
        return request;
    }

    @Test
    public void x3Meeting() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ChimeService service = ChimeService.get();
        service.updateAccount("bob", service.getAccount("bob").data.getId(),
                new FieldChange[]{new FieldChange("displayName", new Json("Bob"))}, 1);
        Activity home = home("Alice");
        click(home, R.id.chime_personal_meeting_button);
        Intent intent = startedMeetingIntent(home);
        MeetingSessionSetUp setup = intent.getParcelableExtra("extra_meeting_initial_setup");
        long room = setup.getMeetingRoom().getId();
        Activity meeting = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        AppHost.idle();
        ChimeJoinMeetingInfo bob = service.joinMeeting("bob", room, "").data.joinInfo;
        RemoteMeeting remote = RemoteMeeting.get(bob.getMeetingId());
        remote.join(bob.getAttendeeId(), bob.getExternalUserId());
        remote.setSpeaking(bob.getAttendeeId(), true);
        AppHost.idle();
        String alice = setup.getJoinInfo().getAttendeeId();

        click(meeting, R.id.mic_button);
        assertTrue(remote.getAttendee(alice).muted);
        click(meeting, R.id.video_button);
        assertTrue(remote.getAttendee(alice).video);

        click(meeting, R.id.chat_button);
        View chat = dialog(meeting, "ChimeConversationFragment");
        ((TextView) chat.findViewById(R.id.compose_message_view)).setText("Hello");
        click(chat, R.id.send_message_view);
        assertEquals("Hello", service.getChatMessages(room, "", "", 10).data.messages[0].getContent());
        click(chat, R.id.cancel_view);

        click(meeting, R.id.group_button);
        View participants = dialog(meeting, "MeetingParticipantsFragment");
        assertEquals("2 participants", ((TextView) participants.findViewById(R.id.participants_title_view)).getText());
        click(participants, R.id.mute_all_view);
        assertTrue(remote.getDataMessages().get(remote.getDataMessages().size() - 1).text().contains("toggleMic"));
        click(participants, R.id.cancel_view);

        click(meeting, R.id.end_meeting_button);
        click(dialog(meeting, "LeaveMeetingFragment"), R.id.end_meeting_for_all_view);
        assertTrue(remote.isEnded());
        assertTrue(meeting.isFinishing());
    }

    @Test
    public void x3MeetingTools() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ChimeService service = ChimeService.get();
        ChimeMeetingRoom standup = new ChimeMeetingRoom();
        standup.setModeratorRequired(false);
        long room = service.createMeeting("alice", standup).data.getId();
        long pin = service.assignPstnPin("alice", room).data.getPstnPin();
        CameraManager cameras = (CameraManager) AppHost.context().getSystemService(Context.CAMERA_SERVICE);
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera("camera" + facing, camera);
        }
        Activity home = home("Alice");
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(room));
        click(home, R.id.chime_join_meeting_button);
        Intent intent = startedMeetingIntent(home);
        String alice = ((MeetingSessionSetUp) intent.getParcelableExtra("extra_meeting_initial_setup")).getJoinInfo().getAttendeeId();
        Activity meeting = Robolectric.buildActivity(MeetingActivity.class, intent).setup().get();
        AppHost.idle();
        RemoteMeeting remote = null;
        String[] ids = new String[2];
        for (String name : new String[]{"Bob", "Carol"}) {
            String user = name.toLowerCase();
            service.updateAccount(user, service.getAccount(user).data.getId(), new FieldChange[]{new FieldChange("displayName", new Json(name))}, 1);
            ChimeJoinMeetingInfo info = service.joinMeeting(user, room, "").data.joinInfo;
            remote = RemoteMeeting.get(info.getMeetingId());
            remote.join(ids[name.equals("Bob") ? 0 : 1] = info.getAttendeeId(), info.getExternalUserId());
        }
        remote.setSpeaking(ids[0], true);
        AppHost.idle();

        // the camera switches from the front to the back one; the audio goes to the other route
        click(meeting, R.id.video_button);
        assertEquals("camera" + CameraCharacteristics.LENS_FACING_FRONT, remote.getAttendee(alice).camera);
        menu(meeting, R.string.switch_camera);
        assertEquals("camera" + CameraCharacteristics.LENS_FACING_BACK, remote.getAttendee(alice).camera);
        AudioManager audio = (AudioManager) AppHost.context().getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = audio.isSpeakerphoneOn();
        menu(meeting, R.string.chime_meeting_meeting_switch_audio);
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        // the speaker view shows who speaks, or who is pinned
        click(meeting, R.id.speaker_view_button);
        ViewGroup speakerView = meeting.findViewById(R.id.active_speaker_view);
        assertEquals("Bob", ((TextView) speakerView.getChildAt(1)).getText().toString());
        click(meeting, R.id.grid_button);
        assertEquals(View.GONE, speakerView.getChildAt(1).getVisibility());
        View carol = withText(meeting.findViewById(R.id.attendees_view), "Carol");
        while (carol.getParent() != meeting.findViewById(R.id.attendees_view)) carol = (View) carol.getParent();
        carol.performLongClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        click(meeting, R.id.speaker_view_button);
        assertEquals("Carol", ((TextView) speakerView.getChildAt(1)).getText().toString());

        // the room info lists the dial-in numbers; the shared info has the room's PSTN pin
        menu(meeting, R.string.chime_meeting_meeting_room_info);
        RecyclerView numbers = meeting.findViewById(R.id.dial_in_numbers_view);
        assertEquals("+1 206-555-0100", ((TextView) numbers.getChildAt(0).findViewById(R.id.number_view)).getText());
        click(meeting.findViewById(R.id.meeting_info_view), R.id.cancel_view);
        menu(meeting, R.string.chime_meeting_share_meeting_room_info);
        Intent share = shadowOf(meeting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(pin)));

        // the moderator locks the meeting, makes Bob a moderator and sends Carol away
        menu(meeting, R.string.chime_meeting_meeting_lock_meeting);
        assertEquals(FailureReason.MeetingSessionLocked, service.joinMeeting("dave", room, "").info.getReason());
        click(meeting, R.id.group_button);
        View participants = dialog(meeting, "MeetingParticipantsFragment");
        participant(participants, "Bob", R.string.chime_meeting_assign_moderator);
        assertEquals("bob", service.getMeeting("alice", room).data.getModerators()[0].getCloudUsername());
        participant(participants, "Carol", R.string.chime_meeting_kick_user);
        assertNull(remote.getAttendee(ids[1]));
        click(participants, R.id.cancel_view);
        click(meeting, R.id.end_meeting_button);
        click(dialog(meeting, "LeaveMeetingFragment"), R.id.end_meeting_for_all_view);
    }

    /** Clicks the item of the meeting's menu. */
    private static void menu(Activity meeting, int item) {
        click(meeting, R.id.more_button);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(withText(content, meeting.getString(item)), View.NO_ID);
    }

    /** Picks the action of the attendee's item in the participants list. */
    private static void participant(View participants, String name, int action) {
        RecyclerView rows = participants.findViewById(R.id.participants_list_view);
        View item = withText(rows, name);
        for (int i = 0; item == null && i < rows.getAdapter().getItemCount(); i++) { // below the fold: scrolled to
            rows.scrollToPosition(i);
            AppHost.idle();
            item = withText(rows, name);
        }
        while (item.findViewById(R.id.more_view) == null) item = (View) item.getParent();
        click(item, R.id.more_view);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = actions.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (AppHost.context().getString(action).equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
        }
        AppHost.idle();
    }

    /** The first view under the root showing a text that starts with the text. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void x4Rooms() throws Exception {
        ChimeService service = ChimeService.get();
        Activity home = home("Alice");
        click(home, R.id.chime_new_meeting_button);
        ((TextView) home.findViewById(R.id.room_name_view).findViewById(R.id.edit_text)).setText("Standup");
        home.findViewById(R.id.moderator_checkbox).performClick();
        click(home, R.id.cancel_button);
        ChimeMeetingRoom room = service.getMeetings("alice", 0, 10).data.items.get(0);
        assertEquals("Standup", room.getName());
        assertTrue(!room.getModeratorRequired());

        click(home, R.id.meetings);
        RecyclerView list = home.findViewById(R.id.chime_meetings_list_view);
        View item = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Standup", ((TextView) item.findViewById(R.id.main_text_view)).getText().toString());
        click(item, R.id.setup_meeting_view);
        click(home, R.id.delete_button);
        assertEquals(0, service.getMeetings("alice", 0, 10).data.items.size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void x5History() throws Exception {
        ChimeMeetingRoom planning = new ChimeMeetingRoom();
        planning.setName("Planning");
        planning.setModeratorRequired(false);
        long room = ChimeService.get().createMeeting("bob", planning).data.getId();
        Activity home = home("Alice");
        type(home, R.id.chime_meeting_id_edit_text, String.valueOf(room));
        click(home, R.id.chime_join_meeting_button);
        assertEquals(room, startedMeeting(home).getMeetingRoom().getId());

        click(home, R.id.history);
        View attempt = ((RecyclerView) home.findViewById(R.id.chime_meetings_list_view)).getChildAt(0);
        assertEquals("Planning", ((TextView) attempt.findViewById(R.id.main_text_view)).getText().toString());
        click(attempt, R.id.join_meeting_view);
        assertEquals(room, startedMeeting(home).getMeetingRoom().getId());
        // the join made since is listed when the tab shows again
        click(home, R.id.home);
        click(home, R.id.history);
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.chime_meetings_list_view)).getAdapter().getItemCount());
    }

    @Test
    public void x6Recordings() throws Exception {
        ChimeService service = ChimeService.get();
        long room = service.getAccount("alice").data.getPersonalMeetingId();
        service.advanceClock(-28 * 86_400_000L); // recorded 28 days ago, deleted in 2 days
        service.joinMeeting("alice", room, "");
        service.startRecording("alice", room);
        service.getRecordingStatus(room);
        service.stopRecording("alice", room);
        service.advanceClock(28 * 86_400_000L);
        Activity home = home("Alice");
        click(home, R.id.recordings);
        assertEquals("Recordings are deleted after 3 days.", ShadowToast.getTextOfLatestToast());
        RecyclerView list = home.findViewById(R.id.chime_meetings_list_view);
        String fileName = service.getRecordings("alice", 0, 1).data.items.get(0).getFileName();
        File file = new File(((FileStorageManager) FileStorageManager.getInstance()).getCacheDirectory(), fileName);

        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.secondary_text_view)).getText().toString().endsWith(" · not downloaded"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Permissions.STORAGE.getPermissionStrings());
        click(list.getChildAt(0), R.id.download_view);
        answerPermission(home, PackageManager.PERMISSION_DENIED);
        assertTrue(!file.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.STORAGE.getPermissionStrings());
        click(list.getChildAt(0), R.id.download_view);
        for (int i = 0; i < 100 && list.getChildAt(0).findViewById(R.id.play_recording_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(256 * 1024, file.length());
        click(list.getChildAt(0), R.id.play_recording_view);
        Intent play = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(RecordingPlaybackActivity.class, play).setup();
        assertEquals(file.getAbsolutePath(), play.getStringExtra("recording_path"));
    }

    @Test
    public void x7Schedule() throws Exception {
        // alice's Office 365 calendar, picked in the settings, has an event tomorrow at 10:00-11:00; Outlook is there
        ChimeService service = ChimeService.get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        Date ten = tomorrow.getTime();
        calendar("Review", null, ten);
        PackageInfo outlook = new PackageInfo();
        outlook.packageName = "com.microsoft.office.outlook";
        shadowOf(AppHost.context().getPackageManager()).installPackage(outlook);

        Activity home = home("Alice");
        click(home, R.id.chime_schedule_meeting_button);
        Activity schedule = Robolectric.buildActivity(MeetingScheduleActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        click(schedule, R.id.meeting_room_select_view);
        RecyclerView rooms = ShadowDialog.getLatestDialog().findViewById(R.id.selection_content_list_view);
        until(() -> rooms.getChildAt(0) != null && rooms.getChildAt(0).findViewById(R.id.main_text_view) != null);
        click(rooms.getChildAt(0), View.NO_ID);
        ((TextView) schedule.findViewById(R.id.event_start_date_view).findViewById(R.id.edit_text))
                .setText(new SimpleDateFormat("MMMM dd, yyyy / HH:mm", Locale.getDefault()).format(new Date(ten.getTime() + 1_800_000)));
        click(schedule, R.id.next_button);
        click(schedule, R.id.next_button);
        // the new meeting overlaps the review: the conflicts dialog names it, and alice schedules it all the same
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog conflicts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Review : 10:00 - 11:00", ((TextView) conflicts.findViewById(R.id.meeting_schedule_conflicts_overlap_content)).getText().toString());
        conflicts.findViewById(R.id.confirm_button).performClick();
        // Outlook stores the event it was handed
        Intent[] inserts = new Intent[1];
        until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(schedule).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_INSERT.equals(next.intent.getAction())) inserts[0] = next.intent;
            return inserts[0] != null;
        });
        Intent insert = inserts[0];
        service.addCalendarEvent(CalendarType.OFFICE_365, new ChimeCalendarEvent("", "", insert.getStringExtra("ownerAccount"),
                insert.getStringExtra("title"), insert.getStringExtra("description"), new Date(insert.getLongExtra("beginTime", 0)),
                new Date(insert.getLongExtra("endTime", 0)), null));
        shadowOf(schedule).receiveResult(insert, Activity.RESULT_OK, null);
        until(() -> schedule.findViewById(R.id.chime_schedule_meeting_complete_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.chime_schedule_meeting_complete_layout).getVisibility());
    }

    @Test
    public void x8Settings() throws Exception {
        ChimeService.get().addCalendarEvent(CalendarType.OFFICE_365, new ChimeCalendarEvent("", "", "alice@office365.example", "Standup",
                "https://chime-meet.example/" + ChimeService.get().getAccount("bob").data.getPersonalMeetingId(),
                new Date(System.currentTimeMillis() + 3_600_000), new Date(System.currentTimeMillis() + 7_200_000), null));
        Activity home = home("Alice");
        BottomNavigationView tabs = home.findViewById(R.id.chime_bottom_navigation);
        tabs.setSelectedItemId(R.id.settings);
        AppHost.idle();
        ((TextView) home.findViewById(R.id.settings_display_name_edit).findViewById(R.id.edit_text)).setText("Alice B");
        home.findViewById(R.id.settings_join_muted_checkbox).performClick();
        // Office 365 refuses alice until its service lets her in; then her calendar is picked for the meetings
        RecyclerView signIns = home.findViewById(R.id.settings_calendars_sign_in_list);
        click(signIns.getChildAt(0), View.NO_ID);
        assertEquals("Sign in", ((TextView) signIns.getChildAt(0).findViewById(R.id.sign_in_text)).getText());
        ChimeService.get().acceptCalendarSignIn(CalendarType.OFFICE_365, "alice");
        click(signIns.getChildAt(0), View.NO_ID);
        assertEquals("Sign out", ((TextView) signIns.getChildAt(0).findViewById(R.id.sign_in_text)).getText());
        click(home, R.id.settings_calendar_select_view);
        RecyclerView calendars = ShadowDialog.getLatestDialog().findViewById(R.id.selection_content_list_view);
        until(() -> calendars.getChildAt(0) != null && calendars.getChildAt(0).findViewById(R.id.calendar_name) != null);
        click(calendars.getChildAt(0), View.NO_ID);
        assertEquals("alice@office365.example", ((TextView) home.findViewById(R.id.settings_calendar_select_view)
                .findViewById(R.id.edit_text)).getText().toString());
        tabs.setSelectedItemId(R.id.home);
        AppHost.idle();
        ChimeAccount account = ChimeService.get().getAccount("alice").data;
        assertEquals("Alice B", account.getDisplayName());
        assertTrue(account.getJoinAsMuted());
        assertEquals("alice@office365.example", ChimeSettingsPresenter.Companion.getStoredCalendarAccount());
        RecyclerView upcoming = home.findViewById(R.id.chime_upcoming_meetings_list);
        until(() -> upcoming.getChildAt(0) != null);
        assertEquals("Standup", ((TextView) upcoming.getChildAt(0).findViewById(R.id.chime_upcoming_title)).getText());
        assertTrue(home.findViewById(R.id.chime_schedule_meeting_button).isEnabled());
        click(home, R.id.chime_personal_meeting_button);
        assertTrue(startedMeeting(home).getJoinAsMuted());
        tabs.setSelectedItemId(R.id.settings);
        AppHost.idle();
        home.findViewById(R.id.settings_join_muted_checkbox).performClick();
        tabs.setSelectedItemId(R.id.home);
        AppHost.idle();
        click(home, R.id.chime_personal_meeting_button);
        assertTrue(!startedMeeting(home).getJoinAsMuted());
    }

    @Test
    public void x9ChatNotification() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ChimeService service = ChimeService.get();
        Activity home = home("Alice");
        click(home, R.id.chime_personal_meeting_button);
        Intent intent = startedMeetingIntent(home);
        long room = ((MeetingSessionSetUp) intent.getParcelableExtra("extra_meeting_initial_setup")).getMeetingRoom().getId();
        ActivityController<MeetingActivity> meeting = Robolectric.buildActivity(MeetingActivity.class, intent).setup();
        meeting.pause().stop();
        AppHost.idle();
        // bob and carol say hello from their apps, while alice's meeting is in the background
        for (String name : new String[]{"Bob", "Carol"}) {
            String user = name.toLowerCase();
            ChimeJoinMeetingInfo info = service.joinMeeting(user, room, "").data.joinInfo;
            RemoteMeeting remote = RemoteMeeting.get(info.getMeetingId());
            remote.join(info.getAttendeeId(), info.getExternalUserId());
            String account = service.getAccount(user).data.getId();
            ChimeChatMessage message = new ChimeChatMessage(service.saveMessage(user, room, "Hi").data, account, name, "Hi",
                    Timestamp.fromMilliseconds(System.currentTimeMillis()), 0);
            remote.sendDataMessage(info.getAttendeeId(), "meeting-topic-" + info.getExternalMeetingId(),
                    ChimeUtilsKt.getInternalMessage(MessageType.CHAT_MESSAGE, account, List.of(), ChimeUtilsKt.convertChatMessageToJson(message)));
            AppHost.idle();
        }
        NotificationManager manager = (NotificationManager) AppHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification summary = shadowOf(manager).getNotification(NotificationType.Chime.getId());
        assertEquals(String.valueOf(room), String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TITLE)));

        meeting.restart().newIntent(shadowOf(summary.contentIntent).getSavedIntent()).resume();
        AppHost.idle();
        View chat = dialog(meeting.get(), "ChimeConversationFragment");
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.conversation_list_view)).getAdapter().getItemCount());
    }
}
