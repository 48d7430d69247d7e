/*
 * Drives the home screen through a provisioned conferencing tab and plays the page's side of the
 * message channel. The test writes a provisioning file whose tab order puts conferencing second,
 * starts the app, answers one SIP call, then selects that tab and checks the URL its WebView
 * loaded. Sending the joining message through the registered JavaScript interface must end every
 * SIP call and start TogetherActivity. Answering another call afterwards must make the app
 * evaluate JavaScript that carries a leave-room message.
 */
package cz.dorvezo.softphone.jitsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;

/** The conferencing tab loads the Together page of its setting; entering a conference there ends the SIP calls;
 * a SIP call answered during the conference leaves it. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class TogetherTabTest {

    @Test
    public void enteringAConferenceHangsUpTheSipCallsAndAnsweringOneLeavesIt() throws Exception {
        String page = "http://localhost:8482/together"; // the provider's page; WebView does not fetch in the host
        // The file is written before the launcher is followed, so the app starts with the
        // conferencing host and tab order; the replace appends both elements just before the
        // closing root tag.
        Files.writeString(new File(AppHost.context().getDir("data", 0), "provisioning.xml").toPath(),
                AppHost.PROVISIONING.replace("</provisioning>",
                        "<tabOrder>history,conferencing</tabOrder><conferencingUIHost>" + page + "</conferencingUIHost></provisioning>"));
        AppHost.follow(AppHost.launcher());
        HomeActivity home = (HomeActivity) AppHost.follow(new Intent(AppHost.context(), HomeActivity.class));
        CallEvent call = RemoteParty.ring("bob@sip.test", false);
        Instance.Calls.answerIncoming(call, Call.AnswerIntent.VoiceOnly);
        AppHost.idle();

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        WebView together = webView(home.findViewById(R.id.fragment_view));
        assertEquals(page, shadowOf(together).getLastLoadedUrl());
        ((MessageChannelInterface) shadowOf(together).getJavascriptInterface(MessageChannelInterface.JAVASCRIPT_INTERFACE_NAME))
                .onMessage("{\"type\": \"JOINING ROOM\"}");
        AppHost.idle();

        // Zero non-terminal calls means the answered call was hung up by entering the conference.
        assertEquals(0, Instance.Calls.getNonTerminalCount());
        assertEquals(TogetherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Instance.Calls.answerIncoming(RemoteParty.ring("carol@sip.test", false), Call.AnswerIntent.VoiceOnly);
        AppHost.idle(); // a SIP call answered in the conference asks the page to leave the room
        assertTrue(shadowOf(together).getLastEvaluatedJavascript().contains("\"LEAVE ROOM\""));
    }

    /**
     * Depth-first search of the view tree that returns the view itself if it is a WebView,
     * otherwise the first match among its children in order. It returns null when nothing matches
     * or the view is not a ViewGroup.
     */
    private static WebView webView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
