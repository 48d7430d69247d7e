/*
 * Provisions one account with the keepAwake icm setting, launches the app and checks that account
 * 0 registered. It then finds the status notification action titled with the exit string and sends
 * its pending intent. After the looper drains, the launched screen must be finishing, account 0
 * unregistered and this process killed, while the provisioning file still exists.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

import cz.dorvezo.AppHost;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;

/** Exit on the status notification closes the screens, unregisters and ends the process, keeping the account. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class ExitTest {

    @Test
    public void exitActionEndsTheAppWithoutResettingIt() throws Exception {
        File provisioning = CloudphoneApplication.instance().getProvisioningFile();
        Files.writeString(provisioning.toPath(), AppHost.PROVISIONING.replace("</account>", "<icm>keepAwake</icm></account>"));
        Activity screen = AppHost.follow(AppHost.launcher());
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(0));

        // Scans every posted notification, treating a null actions array as empty; the last
        // matching action wins. If nothing matches, exit stays null and the send below throws
        // NullPointerException.
        Notification.Action exit = null;
        for (Notification status : shadowOf(AppHost.context().getSystemService(NotificationManager.class)).getAllNotifications()) {
            for (Notification.Action action : status.actions != null ? status.actions : new Notification.Action[0]) {
                if (AppHost.context().getString(R.string.exit).contentEquals(action.title)) exit = action;
            }
        }
        exit.actionIntent.send();
        AppHost.idle();

        assertTrue(screen.isFinishing());
        assertEquals(RegistrationState.NotRegistered, Instance.Registration.getRegistrationState(0));
        // ShadowProcess records the kill instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The surviving file is what tells exit apart from the reset.
        assertTrue(provisioning.exists());
    }
}
