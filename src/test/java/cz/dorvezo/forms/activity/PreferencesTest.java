package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.dorvezo.AppHost;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/** A10: a settings form of the theme shows its widgets, grants a permission, picks a file, keeps the value. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private static final String FORM = "{\"title\": \"Settings\", \"widgets\": ["
            + "{\"type\": \"permission\", \"title\": \"Microphone\", \"permission\": \"android.permission.RECORD_AUDIO\", \"showIfGranted\": true},"
            + "{\"type\": \"file\", \"title\": \"Ringtone\", \"key\": \"ringtoneFile\"},"
            + "{\"type\": \"security-option\", \"title\": \"SRTP\", \"key\": \"sdesCipherSuites\", \"protocol\": \"sdes\","
            + " \"default\": \"AES_CM_128_HMAC_SHA1_80\", \"titleEnabled\": \"On\", \"titleDisabled\": \"Off\"}]}";

    @Test
    public void formWidgetsWorkAndTheirValuesAreKept() throws Exception {
        AppHost.provision();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(CloudphoneContext.getDownloadedThemeZip()))) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            zip.write("{}".getBytes());
            zip.putNextEntry(new ZipEntry("forms/settings.json"));
            zip.write(FORM.getBytes());
        }
        CloudphoneApplication.instance().onProvisioned(Xml.parse(new ByteArrayInputStream(AppHost.PROVISIONING.getBytes())), null);
        AppHost.follow(AppHost.launcher());
        Intent intent = new Intent(AppHost.context(), PreferencesActivity.class).putExtra("FORM_NAME", "settings");
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        PreferencesActivity form = controller.get();

        TextView grant = form.findViewById(R.id.permission_widget_button);
        assertEquals("Grant", grant.getText().toString());
        grant.performClick();
        AppHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        shadowOf(form.getApplication()).grantPermissions(request.requestedPermissions);
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        AppHost.idle();
        assertEquals(form.getString(R.string.lbl_manage_subsription), grant.getText().toString());
        grant.performClick(); // granted: the button opens the app's settings
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());

        // the engine's SRTP suites, the default one enabled
        assertNotNull(find(form.getWindow().getDecorView(), "AES_256_CM_HMAC_SHA1_32"));
        assertNotNull(find(form.getWindow().getDecorView(), "AES_CM_128_HMAC_SHA1_80"));

        ((View) find(form.getWindow().getDecorView(), "Ringtone").getParent()).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/ring.mp3")));
        controller.pause().stop().destroy();
        assertEquals("content://files/ring.mp3", Instance.preferences.new Key<>("ringtoneFile").get());

        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        assertNotNull(find(again.getWindow().getDecorView(), "ring.mp3"));
    }

    private static TextView find(View view, String text) {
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
