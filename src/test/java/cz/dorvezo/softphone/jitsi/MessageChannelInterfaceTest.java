/*
 * Feeds raw strings to the channel as the page would and records what the listener hears. Entering
 * and leaving arrive at once, while the hello only arrives after the main looper runs.
 */
package cz.dorvezo.softphone.jitsi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Json;

/** Together conferencing tab: the page's messages reach the listener, on the main thread for HELLO/TOKEN. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class MessageChannelInterfaceTest {

    @Test
    public void dispatchesPageMessages() {
        List<String> seen = new ArrayList<>();
        MessageChannelInterface channel = new MessageChannelInterface();
        channel.setListener(new MessageChannelInterface.Listener() {
            @Override public void onEnteringConference() { seen.add("enter"); }
            @Override public void onLeavingConference() { seen.add("leave"); }
            @Override public void onHelloMessage(Json.Dict msg) { seen.add("hello " + msg.get("room").asString()); }
            @Override public void onTokenMessage(Json.Dict msg) { seen.add("token"); }
        });
        channel.onMessage("{\"type\":\"HELLO\",\"room\":\"r1\"}");
        channel.onMessage("{\"type\":\"JOINING ROOM\"}");
        // Text that is not JSON adds nothing to either assertion, so it is dropped before reaching
        // the listener.
        channel.onMessage("not json");
        channel.onMessage("{\"type\":\"LEAVING ROOM\"}");
        // Before the looper runs, only the synchronous callbacks have fired, and HELLO, though
        // sent first, is still queued.
        assertEquals(List.of("enter", "leave"), seen);
        // Running the queued main-thread tasks delivers the hello, so it lands after enter and
        // leave.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("enter", "leave", "hello r1"), seen);
    }
}
