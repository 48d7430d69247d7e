/*
 * Provisions and launches the app before each test, so that app-wide state such as GuiContext
 * exists, and then checks how dial-plan conditions and actions parse and when an action may be
 * offered.
 */
package cz.dorvezo.data.nrewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import cz.dorvezo.AppHost;
import cz.dorvezo.content.GuiContext;

/** Dial-plan rule picker: the rule model behind RuleSelectionDialog. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class RuleModelTest {

    @Before
    public void start() throws Exception {
        AppHost.provision();
        AppHost.follow(AppHost.launcher());
    }

    @Test
    public void unknownConditionAndActionBeforeAnyCondition() {
        // A name that matches no condition yields null rather than an exception.
        assertNull(RuleCondition.Companion.fromString("unknown"));
        // an action needs a condition before it
        RuleAction forward = RuleAction.Companion.fromString("forwardCall");
        forward.setParam("123");
        assertEquals(forward.getPrefix() + " = 123", forward.getContentDescription());
        // The same action is offered when the first argument is 1 and refused when it is 0.
        assertTrue(forward.isAvailable(1, Collections.emptyList()));
        assertFalse(forward.isAvailable(0, Collections.emptyList()));
    }

    @Test
    public void recordingActionFollowsTheSetting() {
        RuleAction record = RuleAction.Companion.fromString("recordCall");
        assertTrue(record.isAvailable(0, Collections.emptyList()));
        // The recording action needs no condition, yet turning the app's recordingDisabled flag on
        // removes it even at 0.
        GuiContext.instance().recordingDisabled.set(true);
        assertFalse(record.isAvailable(0, Collections.emptyList()));
    }
}
