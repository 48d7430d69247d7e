/*
 * Provisions two accounts: the base Office account with DND added, and a Home account with
 * app-initiated auto answer. It also sets a contacts-then-history tab order and an unknown initial
 * tab. The test checks the tab labels and the selected tab, then opens the toolbar's account
 * picker and reads each row's visible texts through texts. Clicking the second row must make Home
 * the default account and the selector's label.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RemoteParty;
import cz.dorvezo.softphone.history.HistoryTest;

/** The home toolbar's account picker shows each account's status, the tabs follow the tab order. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class HomeTest {

    @Test
    public void accountPickerShowsStatusesAndPicksTheDefaultAccountTabsFollowTheirOrder() throws Exception {
        // The DND flag is inserted after the first </password>, which at this point belongs to
        // Office, the only account.
        final HomeActivity home = HistoryTest.home(AppHost.PROVISIONING.replace("</password>", "</password><dnd>1</dnd>")
                .replace("</provisioning>", "<account><title>Home</title><username>alice</username><host>home.test</host><password>x</password>"
                        + "<appInitiatedAutoAnswerEnabled>1</appInitiatedAutoAnswerEnabled></account>"
                        + "<tabOrder>contacts,history</tabOrder><initialTab>nosuch</initialTab></provisioning>")); // an unknown tab
        final TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(List.of("Contacts", "History"), List.of(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));
        // The unknown initialTab leaves the first tab in the order, position 0, selected.
        assertEquals(0, tabs.getSelectedTabPosition());

        RemoteParty.voicemail("alice@sip.test", 2, 1);
        final TextView selector = home.findViewById(R.id.account_selector);
        assertEquals("Office", selector.getText().toString());
        selector.performClick();
        AppHost.idle();
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row views exist only after layout, so the list is measured and laid out at 1000x2000
        // before getChildAt reads it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(List.of("Office", "Registered", "2 new, 1 old", "DND"), texts(list.getChildAt(0)));
        assertEquals(List.of("Home", "Registered", "Auto"), texts(list.getChildAt(1)));

        list.performItemClick(list.getChildAt(1), 1, 0);
        AppHost.idle();
        assertEquals("alice@home.test", Instance.Registration.getDefaultAccountId());
        assertEquals("Home", selector.getText().toString());
    }

    /** The texts the row shows. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and neither do its children, so only what a user sees is
        // collected.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            // Depth-first recursion keeps the texts in the row's view order.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
