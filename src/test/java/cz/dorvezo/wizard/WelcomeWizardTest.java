/*
 * Presses next up to twelve times, granting each new permission request and noting the first
 * permission it names. The last started intent that has a component is kept as the home intent.
 * The test then checks the order of the permissions asked, that the intent targets the home alias
 * and opens HomeActivity, and that a later launch goes straight home.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;

/** Each step of the wizard asks its permission and moves on; at the end the home screen opens, once. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class WelcomeWizardTest {

    @Test
    public void stepsAskTheirPermissionsThenHomeOpensAndTheWizardIsDone() throws Exception {
        AppHost.provision();
        WelcomeWizardActivity wizard = (WelcomeWizardActivity) AppHost.follow(AppHost.launcher());
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        Intent home = null;
        for (int press = 0; press < 12 && home == null; press++) {
            wizard.findViewById(R.id.next).performClick();
            AppHost.idle();
            ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
            // A request counts as new only when it differs from the one already answered, since
            // the shadow keeps returning the last request.
            if (request != null && request != answered) {
                answered = request;
                asked.add(request.requestedPermissions[0]);
                shadowOf(wizard.getApplication()).grantPermissions(request.requestedPermissions);
                wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                AppHost.idle();
            }
            // Drains every started intent and skips those without a component, so only explicit
            // starts count as the home intent.
            for (Intent started; (started = shadowOf(wizard).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) home = started;
            }
        }
        assertEquals(List.of("android.permission.READ_CONTACTS", "android.permission.BLUETOOTH_CONNECT"), asked);
        assertEquals("cz.dorvezo.HomeAlias", home.getComponent().getClassName());
        assertTrue(AppHost.follow(home) instanceof HomeActivity);
        assertTrue(WelcomeWizardActivity.isWizardDone());
        assertTrue(AppHost.follow(AppHost.launcher()) instanceof HomeActivity);
    }
}
