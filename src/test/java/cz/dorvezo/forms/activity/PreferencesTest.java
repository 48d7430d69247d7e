/*
 * form() writes a theme zip holding one settings form, provisions and launches the app, and
 * returns the intent that opens that form in PreferencesActivity. The tests find widgets by their
 * text, click them, and feed back permission, picker and dialog results by hand. They check that
 * values reach Instance.preferences once the activity is destroyed and that a fresh activity reads
 * them back. The second test checks that a microphone refused for good leads from dialing to
 * PermissionActivity.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.dorvezo.AppHost;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.fragment.BackupActionFragment;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

/** A settings form of the theme shows its widgets, grants a permission, picks a file, keeps the value, handles the history backup, opens the privacy policy; the dial-plan rule picker. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class PreferencesTest {
    /**
     * Six widgets: a permission, an OEM permission shown only once RECORD_AUDIO is granted, a file
     * picker (kind under "widget", MIME type under "type"), a dialog hosting BackupActionFragment,
     * a privacy-policy button and an SDES security option with its default suite.
     */
    private static final String FORM = "{\"title\": \"Settings\", \"widgets\": ["
            + "{\"type\": \"permission\", \"title\": \"Microphone\", \"permission\": \"android.permission.RECORD_AUDIO\", \"showIfGranted\": true},"
            + "{\"type\": \"permission-oem\", \"title\": \"Overlay\", \"permission\": \"permission.draw_overlay_xiaomi\", \"showIfGranted\": true,"
            + " \"condition\": {\"type\": \"permission\", \"permission\": \"android.permission.RECORD_AUDIO\"}},"
            + "{\"widget\": \"file\", \"type\": \"audio/*\", \"title\": \"Ringtone\", \"key\": \"ringtoneFile\"},"
            + "{\"type\": \"dialog\", \"title\": \"History backup\", \"fragment\": \"cz.dorvezo.forms.fragment.BackupActionFragment\"},"
            + "{\"type\": \"button\", \"title\": \"Privacy policy\", \"key\": \"policyRead\", \"action\": {\"type\": \"privacy-policy\"}},"
            + "{\"type\": \"security-option\", \"title\": \"SRTP\", \"key\": \"sdesCipherSuites\", \"protocol\": \"sdes\","
            + " \"default\": \"AES_CM_128_HMAC_SHA1_80\", \"titleEnabled\": \"On\", \"titleDisabled\": \"Off\"}]}";

    @Test
    public void formWidgetsWorkAndTheirValuesAreKept() throws Exception {
        Intent intent = form(FORM);
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        PreferencesActivity form = controller.get();

        // findViewById returns the first match depth first, which is the Microphone row's button.
        TextView grant = form.findViewById(R.id.permission_widget_button);
        assertEquals("Grant", grant.getText().toString());
        assertFalse(find(form.getWindow().getDecorView(), "Overlay").isShown()); // shown once the microphone is granted
        grant.performClick();
        AppHost.idle();
        // The click recorded a permission request; the test grants it and calls
        // onRequestPermissionsResult itself, since no system dialog answers it. new int[1] holds
        // 0, PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        shadowOf(form.getApplication()).grantPermissions(request.requestedPermissions);
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        AppHost.idle();
        // Once granted, the button's label changes and it leads to the app's settings instead of
        // asking.
        assertEquals(form.getString(R.string.lbl_manage_subsription), grant.getText().toString());
        grant.performClick(); // granted: the button opens the app's settings
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        assertTrue(find(form.getWindow().getDecorView(), "Overlay").isShown());
        // not a Xiaomi: the OEM permission row opens the app's settings
        ((View) find(form.getWindow().getDecorView(), "Overlay").getParent()).findViewById(R.id.permission_widget_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        // the privacy policy opens in the browser
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        // A fake browser registered for https VIEW intents gives the privacy-policy link an
        // activity to resolve to.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(browser, web);
        find(form.getWindow().getDecorView(), "Privacy policy").performClick();
        // The started intent is read from the application's shadow, and its data is the policy
        // link string.
        assertEquals(form.getString(cz.dorvezo.gui.softphone.R.string.privacy_policy_link),
                shadowOf(form.getApplication()).getNextStartedActivity().getDataString());

        // the engine's SRTP suites, the default one in the enabled section ("On"), the others in the disabled one
        List<String> texts = texts(form.getWindow().getDecorView(), new ArrayList<>());
        // retainAll keeps only these four texts in screen order, so the comparison checks which
        // section each suite falls under.
        texts.retainAll(List.of("On", "Off", "AES_CM_128_HMAC_SHA1_80", "AES_256_CM_HMAC_SHA1_32"));
        assertEquals(List.of("On", "AES_CM_128_HMAC_SHA1_80", "Off", "AES_256_CM_HMAC_SHA1_32"), texts);

        ((View) find(form.getWindow().getDecorView(), "Ringtone").getParent()).performClick();
        // The file widget starts GET_CONTENT for a result with its MIME type; receiveResult hands
        // back a content URI as if the user had picked it.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/ring.mp3")));

        // the history backup: restored, shared, deleted
        File backup = new File(GuiContext.instance().getEventHistoryBackupFilePath());
        // The backup file is written at the app's own path; restoring copies its bytes into
        // event_history.db, as the next assertion shows.
        Files.write(backup.toPath(), "history".getBytes());
        backup(form, BackupActionFragment.ACTION_RESTORE);
        assertEquals(form.getString(R.string.backup_restored_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("history", new String(Files.readAllBytes(form.getDatabasePath("event_history.db").toPath())));
        backup(form, BackupActionFragment.ACTION_SHARE);
        // Sharing wraps the real share intent in EXTRA_INTENT, and its EXTRA_STREAM URI reads back
        // the backup bytes.
        Intent share = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("history", new String(form.getContentResolver().openInputStream(
                share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes()));
        backup(form, BackupActionFragment.ACTION_DELETE);
        // Deleting removes the file, and the History backup row is no longer shown.
        assertFalse(backup.exists());
        assertFalse(find(form.getWindow().getDecorView(), "History backup").isShown());

        // The value is read only after the activity is destroyed, once the form has stored it.
        controller.pause().stop().destroy();
        assertEquals("content://files/ring.mp3", Instance.preferences.new Key<>("ringtoneFile").get());

        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // A new activity built from the same intent shows the stored file by its last path
        // segment.
        assertNotNull(find(again.getWindow().getDecorView(), "ring.mp3"));
    }

    @Test
    public void refusedMicrophoneLeadsToThePermissionForm() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
        // HomeActivity is built directly, after the launcher chain has run on the provisioned app.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        dial(home); // the user refuses the microphone for good
        // The permission request shows up as an activity started for result, and its request code
        // is sent back with DENIED.
        int request = shadowOf(home).getNextStartedActivityForResult().requestCode;
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        dial(home); // asked again: the permission form opens
        // The second attempt starts PermissionActivity through the application instead of asking
        // again.
        Intent intent = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        View row = controller.get().findViewById(R.id.microphone);
        TextView button = row.findViewById(R.id.permission_widget_button);
        assertNotNull(find(row, controller.get().getString(R.string.microphone)));
        assertEquals("Grant", button.getText().toString());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO); // in the system settings
        // Pausing and resuming stands in for the return from the system settings; the row re-reads
        // the permission on resume.
        controller.pause().resume();
        AppHost.idle();
        assertEquals(controller.get().getString(R.string.lbl_manage_subsription), button.getText().toString());
    }

    private static void dial(Activity home) {
        // The keypad keys are found by tags that hold their digits; "200" is typed one key at a
        // time.
        for (char c : "200".toCharArray()) {
            home.findViewById(cz.dorvezo.gui.softphone.R.id.keypad).findViewWithTag(String.valueOf(c)).performClick();
        }
        home.findViewById(cz.dorvezo.gui.softphone.R.id.button_call).performClick();
        AppHost.idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The app started with a theme holding the form: the intent showing it. */
    public static Intent form(String json) throws Exception {
        AppHost.provision();
        // The zip holds an empty theme.json and the given form as forms/settings.json; FORM_NAME
        // "settings" below selects that entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(CloudphoneContext.getDownloadedThemeZip()))) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("forms/settings.json"));
            zip.write(json.getBytes());
        }
        // onProvisioned is called directly with the parsed provisioning, so the downloaded theme
        // zip is in place before the launcher chain starts.
        CloudphoneApplication.instance().onProvisioned(Xml.parse(new ByteArrayInputStream(AppHost.PROVISIONING.getBytes())), null);
        AppHost.follow(AppHost.launcher());
        return new Intent(AppHost.context(), PreferencesActivity.class).putExtra("FORM_NAME", "settings");
    }

    @Test
    public void dialPlanRuleIsPickedSavedAndReadBack() throws Exception {
        // A form with a single rule widget, stored under the key dialRule.
        Intent intent = form("{\"widgets\": [{\"type\": \"rule\", \"title\": \"Rule\", \"key\": \"dialRule\"}]}");
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        PreferencesActivity form = controller.get();
        // Before any condition is picked, "Equals" is among the offered conditions.
        assertTrue(pick(form, "Add condition", "Starts with").contains("Equals"));
        param(form, "Starts with").setText("00");
        // a prefix condition is picked: no other is offered, and the prefix can be replaced
        assertFalse(pick(form, "Add condition", "Longer than").contains("Equals"));
        assertTrue(pick(form, "Add action", "Replace with").contains("Replace with"));
        param(form, "Replace with").setText("+");
        controller.pause().stop().destroy();
        // The stored string follows the picks in order: "Starts with" with 00, "Longer than" with
        // an empty parameter, and "Replace with" with +.
        assertEquals("c1=00;c6=;a1=+", Instance.preferences.new Key<>("dialRule").get());

        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        assertEquals("00", param(again, "Starts with").getText().toString());
        assertEquals("+", param(again, "Replace with").getText().toString());
    }

    private static void backup(PreferencesActivity form, int action) {
        find(form.getWindow().getDecorView(), "History backup").performClick();
        // The dialog fragment is tagged with its class name, and its view is a ListView; the
        // action constants are passed as item positions.
        AppHost.idle();
        ((ListView) form.getSupportFragmentManager().findFragmentByTag(BackupActionFragment.class.getName()).getView())
                .performItemClick(null, action, action);
        AppHost.idle();
    }

    /** Opens the rule picker with the button, picks the item: the items it offered. */
    private static List<String> pick(PreferencesActivity form, String button, String item) {
        find(form.getWindow().getDecorView(), button).performClick();
        AppHost.idle();
        RecyclerView list = ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("rule")).getDialog().findViewById(R.id.rule_item_list);
        // A RecyclerView creates its item views only on layout, so it is measured and laid out
        // 4000 px tall to bind every item.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> offered = new ArrayList<>();
        View picked = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            offered.add(((TextView) list.getChildAt(i).findViewById(R.id.rule_title)).getText().toString());
            // The last row whose title matches is kept; if none matches, picked stays null and the
            // click below throws.
            picked = offered.get(i).equals(item) ? list.getChildAt(i) : picked;
        }
        picked.performClick();
        AppHost.idle();
        return offered;
    }

    private static EditText param(PreferencesActivity form, String item) {
        TextView title = find(form.getWindow().getDecorView(), item);
        ViewGroup rows = (ViewGroup) title.getParent();
        // The parameter's EditText is the sibling right after the item's title in the same row
        // group.
        return (EditText) rows.getChildAt(rows.indexOfChild(title) + 1);
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // Collects every TextView's text depth first, visible or not.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    public static TextView find(View view, String text) {
        // Returns the first TextView with exactly this text, depth first, whether shown or not,
        // which is why callers can assert isShown on it; returns null if none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
