package cz.dorvezo.data.nrewrite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

/** Dial-plan rule picker (A11): the rule model behind RuleSelectionDialog. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class RuleModelTest {

    @Before
    public void setUp() {
        AndroidUtil.setContext(RuntimeEnvironment.getApplication());
        // What the app's createContext hands the engine at start (a provisioning without accounts)
        Instance.init(RuntimeEnvironment.getApplication(),
                Xml.parse(new ByteArrayInputStream("<provisioning/>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void conditionsAndActions() {
        RuleCondition startsWith = RuleCondition.Companion.fromString("startsWith");
        startsWith.setParam("00");
        assertEquals("^00", startsWith.getContentDescription());
        assertEquals(RuleCondition.TYPE_LENGTH_EQUALS, RuleCondition.Companion.fromString("4").getType());
        assertNull(RuleCondition.Companion.fromString("unknown"));

        List<RuleCondition> conditions = RuleCondition.Companion.getAllConditions();
        assertEquals(10, conditions.size());
        assertEquals(RuleCondition.TYPE_STARTS_WITH, conditions.get(0).getType());

        // A prefix condition excludes the other prefix conditions, and an action needs one to prepend to
        List<RuleItem> selected = Collections.singletonList(RuleCondition.Companion.fromString("equals"));
        assertFalse(startsWith.isAvailable(0, selected));
        assertTrue(RuleCondition.Companion.fromString("contains").isAvailable(0, Collections.emptyList()));

        RuleAction forward = RuleAction.Companion.fromString("forwardCall");
        forward.setParam("123");
        assertEquals(forward.getPrefix() + " = 123", forward.getContentDescription());
        assertTrue(forward.isAvailable(1, Collections.emptyList()));
        assertFalse(forward.isAvailable(0, Collections.emptyList()));
    }

    @Test
    public void recordingActionFollowsTheSetting() {
        RuleAction record = RuleAction.Companion.fromString("recordCall");
        assertTrue(record.isAvailable(0, Collections.emptyList()));
        GuiContext.instance().recordingDisabled.set(true);
        assertFalse(record.isAvailable(0, Collections.emptyList()));
    }
}
