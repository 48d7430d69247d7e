/*
 * Walks through a forced reset in the test host. The provisioning file is written with the
 * resetOnAccountsLost flag, and a local HTTP server on port 8480 answers the reprovisioning with
 * that flag but no account. The test waits until the file has lost its account. Opening the home
 * screen must then land on the reset screen; confirming its dialog deletes the provisioning file
 * and asks ProcessPhoenix to restart. The restart intent is then followed by hand to the login
 * screen, and a tel: link must start nothing.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import cz.dorvezo.AppHost;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;

/** A reprovisioning loses the accounts; the home screen forces the reset, which wipes the app and restarts it. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class ResetTest {
    /**
     * An opening tag that keeps the provisioning root and puts the reset flag right after it. It
     * replaces the plain "<provisioning>" of the base provisioning, and once closed it is the
     * server's whole answer.
     */
    private static final String RESET = "<provisioning><resetOnAccountsLost>1</resetOnAccountsLost>";

    /**
     * Sets the terminator back to full termination after each test, pass or fail, so later tests
     * in this JVM do not inherit the partial mode.
     */
    @After
    public void processEnds() {
        Application.terminator.setIsTerminatePartially(false); // on a device the restart ends this process
    }

    @Test
    public void lostAccountsForceAResetThatRestartsAtTheLoginScreen() throws Exception {
        File provisioning = CloudphoneApplication.instance().getProvisioningFile();
        // The base provisioning still has its account, so the launcher starts a provisioned app
        // before the accounts are lost.
        Files.writeString(provisioning.toPath(), AppHost.PROVISIONING.replace("<provisioning>", RESET));
        AppHost.follow(AppHost.launcher());
        // the provider removed the account: its provisioning server (assets/initialScreen.xml) brings none
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8480), 0);
        // Every request under /provisioning gets status 200 with a chunked body (a length of 0
        // means chunked in this server) holding only the flag and the closing tag.
        server.createContext("/provisioning", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write((RESET + "</provisioning>").getBytes());
            exchange.close();
        });
        server.start();
        CloudphoneApplication.instance().reprovision();
        // Each round drains the main looper and then sleeps 50 ms, stopping once the file has no
        // <account>. After 100 rounds (about 5 s) it gives up, and the assertions below report the
        // failure.
        for (int i = 0; i < 100 && Files.readString(provisioning.toPath()).contains("<account>"); i++, Thread.sleep(50)) AppHost.idle();
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);

        // Asking for the home screen must end on ResetActivity, so the lost accounts redirect to
        // the forced reset.
        assertTrue(AppHost.follow(new Intent(AppHost.context(), HomeActivity.class)) instanceof ResetActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.context().getString(R.string.reset_app_forced_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming starts the reset; idling lets its queued work finish before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // The wipe removes the provisioning file, so the restarted app is unprovisioned.
        assertFalse(provisioning.exists());
        // ProcessPhoenix would end this process and start these intents in a new one; the host has one process only
        Intent phoenix = shadowOf(CloudphoneApplication.instance()).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        // The restart intents travel in the phoenix_restart_intents list extra; the first one is
        // followed in this same process.
        Intent restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertTrue(AppHost.follow(restart) instanceof LoginActivityBase);
        // as unprovisioned: a call link finds no home screen to dial from
        shadowOf(CloudphoneApplication.instance()).checkActivities(true);
        Robolectric.buildActivity(RouterActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:200"))).setup();
        // Nothing was started from the call link.
        assertNull(shadowOf(CloudphoneApplication.instance()).getNextStartedActivity());
    }
}
