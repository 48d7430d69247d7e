/*
 * Serves provisioning over HTTP on localhost:8480 and drives the login screen that a csc: link
 * opens. The first attempt uses the link's wrong password and must show the server's 403. The
 * second attempt must provision the app and open the welcome wizard. A reprovision that reuses the
 * saved credentials must then succeed. Views are found by their position in the list that views()
 * builds.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/** A csc: link opens the login screen filled in; a refused login shows why, a good one provisions the app. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class LoginTest {
    /**
     * Started before each test and stopped after it, so every test gets a fresh server on the same
     * port.
     */
    private HttpServer mServer;

    @Before
    public void startProvisioningServer() throws Exception {
        // the provisioning server of assets/initialScreen.xml
        mServer = HttpServer.create(new InetSocketAddress("localhost", 8480), 0);
        mServer.createContext("/provisioning", exchange -> {
            // The whole query string must match exactly, parameter order included; any other query
            // gets a 403 with the body "refused".
            boolean ok = exchange.getRequestURI().getQuery().equals("cloudId=acme&username=alice&password=secret");
            byte[] body = (ok ? AppHost.PROVISIONING : "refused").getBytes();
            exchange.sendResponseHeaders(ok ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopProvisioningServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    @Test
    public void cloudAccountLinkLogsIn() throws Exception {
        // The link carries the password "wrong", so the first login is refused.
        Activity router = Robolectric.buildActivity(RouterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("csc:alice:wrong@acme"))).setup().get();
        Activity login = AppHost.follow(shadowOf(router).getNextStartedActivity());
        List<View> views = views(login.getWindow().getDecorView(), new ArrayList<>());
        // Indices follow the order given on views(): 2 Cloud ID, 3 username, 4 password, 5 button,
        // 7 error; a change to the layout shifts them.
        EditText password = (EditText) views.get(4);
        assertEquals("acme", ((EditText) views.get(2)).getText().toString());
        assertEquals("alice", ((EditText) views.get(3)).getText().toString());

        Button button = (Button) views.get(5);
        // The login answer comes back asynchronously, so the test polls at most 100 times, each
        // poll a 50 ms sleep plus a looper run, about 5 s in all.
        button.performClick();
        TextView error = (TextView) views.get(7);
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) wait(login);
        // The server answered password=wrong with status 403, and the screen reports that status.
        assertEquals("Login failed: HTTP 403", error.getText().toString());

        password.setText("secret");
        button.performClick();
        // A successful login finishes the activity, so isFinishing marks the end of the download.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) wait(login);
        assertTrue(CloudphoneApplication.instance().isProvisioned());
        assertTrue(AppHost.follow(shadowOf(login).getNextStartedActivity()) instanceof WelcomeWizardActivity);

        CloudphoneApplication.instance().reprovision(); // downloads again with the login's credentials
        // String.valueOf turns a missing toast (null) into "null", so startsWith cannot throw
        // before the first toast appears.
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Reprovisioning"); i++) wait(login);
        assertEquals("Reprovisioning successfully completed", ShadowToast.getTextOfLatestToast());
    }

    private static void wait(Activity activity) throws InterruptedException {
        // The sleep gives the server and background threads time to answer; the idle then delivers
        // their posted results on the main thread.
        Thread.sleep(50);
        AppHost.idle();
    }

    /** The views of the login screen in their order: title, text, Cloud ID, username, password, button, progress, error. */
    private static List<View> views(View view, List<View> out) {
        // ProgressBar is added explicitly because it is not a TextView; views are collected depth
        // first, in screen order.
        if (view instanceof TextView || view instanceof android.widget.ProgressBar) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
