/*
 * route() opens RouterActivity with a VIEW intent for a link and returns the intent the router
 * started, or null. The first test provisions the app, then checks a command link, a sip: call
 * link that HomeActivity turns into one call, and links the router refuses with a toast. The
 * second test checks that an unprovisioned install routes no call link.
 */
package cz.dorvezo.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.AppHost;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;

/** The router hands each scheme of supported_schemes.xml to its route; what it cannot read it refuses. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class RouterTest {

    private static Intent route(String link) {
        // Earlier starts recorded on the application are cleared, so the intent returned below can
        // only come from this router.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity router = Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        AppHost.idle();
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void linksGoToTheirRoutes() throws Exception {
        AppHost.provision();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.follow(AppHost.launcher());

        Intent command = route("cscommand:reprovision");
        assertEquals(Routes.ALIAS_ROUTE_CSCOMMAND, command.getComponent().getClassName());
        AppHost.follow(command); // no provisioning server answers the download
        // The for-update sleeps 50 ms between looper runs, so the wait lasts at most about 5 s.
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Reprovisioning"); i++, Thread.sleep(50)) AppHost.idle();
        assertEquals("Reprovisioning failed", ShadowToast.getTextOfLatestToast());

        Intent dial = route("sip:bob@sip.test");
        assertEquals(Routes.ALIAS_ROUTE_CALLS, dial.getComponent().getClassName());
        assertEquals(Routes.ROUTER_ACTION_PHONE, dial.getAction());
        assertEquals("bob@sip.test", ((TelecomNumber) dial.getParcelableExtra(RouterBase.EXTRA_NUMBER)).toString());
        // HomeActivity handles the routed intent by placing exactly one call, which the engine
        // then counts as non-terminal.
        Robolectric.buildActivity(HomeActivity.class, dial).setup();
        assertEquals(1, Instance.Calls.getNonTerminalCount());

        for (String unusable : new String[]{"mailto:bob@sip.test", "tel:", "sip:"}) {
            // The toasts are reset for each link, so the toast checked is the one that link
            // produced.
            ShadowToast.reset();
            assertNull(route(unusable));
            assertEquals("The link could not be opened", ShadowToast.getTextOfLatestToast());
        }
        // The count is still 1: none of the refused links started a call.
        assertEquals(1, Instance.Calls.getNonTerminalCount()); // no call to an empty address
    }

    @Test
    public void callLinkOfAFreshInstallOpensNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a disabled alias is not found
        AppHost.follow(AppHost.launcher()); // the login screen
        // Without provisioning, the call route is not enabled, so resolution fails and the router
        // starts nothing.
        assertNull(route("tel:200"));
    }
}
