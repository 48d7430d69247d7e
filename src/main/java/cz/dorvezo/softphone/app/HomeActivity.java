/*
 * Builds the home screen in code and keeps one fragment per shown tab inside the content frame,
 * switching among them by hiding and showing rather than replacing. onCreate restores or builds
 * the tab order and fills the tab bar through setUpTabs. It then picks a tab from the saved state,
 * the intent or the order's initial tab and hands it to selectTab, which adds, shows and hides the
 * fragments and brings the tab bar and action bar adapter in line. onResume rebuilds the order
 * and, if it differs, drops every tab fragment and sets the tabs up again.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.browser.UrlLoadingCallback;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.RouterBase;
import cz.dorvezo.deeplink.Routes;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.chime.fragment.ChimeFragment;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.HistoryUtil;
import cz.dorvezo.softphone.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar (with the default account, picked with a tap, and the search and filters of the
 * history and contacts tabs) above the selected tab and the tab bar of the {@link TabOrder}. The intent actions
 * {@value #ACTION_MISSED_CALL} and {@value #ACTION_MESSAGE} open the history and the messages tab.
 */
public class HomeActivity extends SoftphoneActivity implements HomeActionBarAdapter.HomeActionBarActivity {
    private static final Log LOG = new Log(HomeActivity.class);

    /**
     * Intent actions that tabForIntent maps to the history and messages tabs, both when the
     * activity is created and in onNewIntent.
     */
    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";
    /**
     * Bundle keys under which onSaveInstanceState stores the tab order and the selected tab as
     * parcelables; onCreate reads them back.
     */
    private static final String STATE_TAB_ORDER = "tab_order";
    private static final String STATE_SELECTED_TAB = "selected_tab";

    /**
     * Order of the tabs as last built; onResume compares it with a fresh TabOrder.build() to
     * detect changed settings.
     */
    private TabOrder mTabOrder;
    /**
     * Tabs actually added to the tab bar, in the same order, so an index here is the matching
     * TabLayout position; tabs without a screen are left out.
     */
    private final List<Tab> mShownTabs = new ArrayList<>();
    /**
     * Tab whose fragment is shown; null before the first selection and while onResume rebuilds the
     * tabs.
     */
    private Tab mSelectedTab;
    private TabLayout mTabLayout;
    /**
     * Created in onCreate before any selectTab call, because selectTab passes it the selected
     * fragment.
     */
    private HomeActionBarAdapter mActionBarAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must exist before the toolbar lookup and before setUpTabs, which uses
        // the mTabLayout created there.
        setContentView(createContentView());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBarAdapter = new HomeActionBarAdapter(this, toolbar);

        Tab selected = null;
        if (savedInstanceState != null) {
            // A restored order keeps the tabs as they were before recreation; onResume compares it
            // with the current settings afterwards.
            mTabOrder = savedInstanceState.getParcelable(STATE_TAB_ORDER);
            selected = savedInstanceState.getParcelable(STATE_SELECTED_TAB);
        }
        if (mTabOrder == null) {
            mTabOrder = TabOrder.build();
        }
        // Fills mShownTabs, which the fallback below checks the candidate tab against.
        setUpTabs();
        if (selected == null) {
            selected = tabForIntent(getIntent());
        }
        // Example: the saved tab was BROWSER but the order no longer shows it, so the order's
        // initial tab is used if it is shown, else the first shown tab; with no shown tabs nothing
        // is selected.
        if (selected == null || !mShownTabs.contains(selected)) {
            selected = mShownTabs.contains(mTabOrder.getInitialTab()) ? mTabOrder.getInitialTab()
                    : mShownTabs.isEmpty() ? null : mShownTabs.get(0);
        }
        if (selected != null) {
            selectTab(selected);
        }
        // dialRouted removes the number extra, so handling the same Intent object again dials
        // nothing.
        dialRouted(getIntent());
    }

    /** A tel: or sip: link that the router sent here (DialAlias): dials it from the default account. */
    private void dialRouted(@Nullable Intent intent) {
        // Both the number extra and the router's phone action are required; a number under any
        // other action is ignored.
        final TelecomNumber number = intent == null ? null : intent.getParcelableExtra(RouterBase.EXTRA_NUMBER);
        if (number == null || !Routes.ROUTER_ACTION_PHONE.equals(intent.getAction())) {
            return;
        }
        // Removed before dialling so that the same Intent, handled again, does not repeat the
        // call.
        intent.removeExtra(RouterBase.EXTRA_NUMBER);
        final CallEvent call = new CallEvent();
        call.addRemoteUser(new RemoteUser(number.toString()));
        // Dials from the current default account; the dial action string from the intent is turned
        // into a DialAction by DialAction.from.
        GuiContext.instance().getCallHandler().call(call, Instance.Registration.getDefaultAccountId(),
                DialAction.from(intent.getStringExtra(RouterBase.EXTRA_DIAL_ACTION)));
    }

    /**
     * Lays out a toolbar frame on top, the fragment container taking all remaining height (zero
     * height with weight 1), and the tab bar at the bottom. The ids set here are what findViewById
     * and the fragment transactions look up.
     */
    private View createContentView() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        final FrameLayout toolbarFrame = new FrameLayout(this);
        final Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        final TextView accountSelector = createToolbarButton(R.id.account_selector);
        // Only the account selector starts visible; the filter buttons and the search icon start
        // gone.
        accountSelector.setVisibility(View.VISIBLE);
        accountSelector.setOnClickListener(v -> showAccountPicker());
        toolbar.addView(accountSelector, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        toolbar.addView(createToolbarButton(R.id.button_history_filter), endGravity());
        toolbar.addView(createToolbarButton(R.id.button_contact_filter), endGravity());
        final ImageView searchIcon = new ImageView(this);
        searchIcon.setId(R.id.search_icon);
        searchIcon.setImageResource(android.R.drawable.ic_menu_search);
        searchIcon.setContentDescription(getString(cz.dorvezo.gui.R.string.menu_search));
        searchIcon.setVisibility(View.GONE);
        toolbar.addView(searchIcon, endGravity());
        toolbarFrame.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(toolbarFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fragment_view);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mTabLayout = new TabLayout(this);
        mTabLayout.setId(R.id.tabs);
        // Fixed mode spreads the tabs across the width instead of scrolling them.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        root.addView(mTabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** Shows the default account in the toolbar. */
    private void updateAccountSelector() {
        final TextView selector = findViewById(R.id.account_selector);
        final String accountId = Instance.Registration.getDefaultAccountId();
        // With no default account the selector shows empty text rather than a name.
        selector.setText(accountId == null ? "" : AccountUtil.getAccountName(accountId));
    }

    /** Lists the enabled accounts with their registration, voicemail, DND and auto answer; the one picked becomes the default. */
    private void showAccountPicker() {
        final String[] accounts = Instance.Registration.getEnabledAccounts();
        // No enabled accounts means no dialog at all.
        if (accounts.length == 0) return;
        new AlertDialog.Builder(this)
                .setAdapter(new SelectAccountWithStatusAdapter(getLayoutInflater(), accounts), (dialog, which) -> {
                    // which is the picked row's position, used as an index into the same accounts
                    // array given to the adapter; the toolbar label is refreshed right after.
                    Instance.Registration.setDefaultAccount(accounts[which]);
                    updateAccountSelector();
                })
                .show();
    }

    /**
     * Toolbar text buttons start hidden, with 8 dp of horizontal padding.
     */
    private TextView createToolbarButton(int id) {
        final TextView button = new TextView(this);
        button.setId(id);
        button.setGravity(Gravity.CENTER);
        button.setPadding(Units.dp(8), 0, Units.dp(8), 0);
        button.setVisibility(View.GONE);
        return button;
    }

    private static Toolbar.LayoutParams endGravity() {
        return new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
    }

    /**
     * The selection listener is removed first and added only after the tabs are in, and tabs are
     * added with setSelected false, so building the bar does not trigger selectTab. The bar is
     * hidden when at most one tab is shown.
     */
    private void setUpTabs() {
        mShownTabs.clear();
        mTabLayout.clearOnTabSelectedListeners();
        mTabLayout.removeAllTabs();
        mTabOrder.stream().forEach(tab -> {
            // Tabs in the order that this activity cannot build a screen for are logged and
            // skipped, so they never enter mShownTabs.
            if (!hasScreen(tab)) {
                LOG.warning("No screen for the tab %s, not shown", tab.tag);
                return;
            }
            mShownTabs.add(tab);
            // The Tab value is kept as the tab bar entry's tag so the listener can map a click
            // back to it.
            mTabLayout.addTab(mTabLayout.newTab().setText(tab.title).setTag(tab), false);
        });
        mTabLayout.setVisibility(mShownTabs.size() > 1 ? View.VISIBLE : View.GONE);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Also fires when selectTab calls tabView.select(), re-entering selectTab for the
                // same tab, which by then finds its fragment already added.
                selectTab((Tab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Lists the same six tabs createFragment builds, so a tab that passes here always gets a
     * fragment there.
     */
    private static boolean hasScreen(Tab tab) {
        switch (tab) {
            case KEYPAD:
            case HISTORY:
            case CONTACTS:
            case MESSAGES:
            case CONFERENCING:
            case BROWSER:
                return true;
            default:
                return false;
        }
    }

    @Nullable
    private HomeFragment createFragment(Tab tab) {
        switch (tab) {
            case KEYPAD:
                return new KeypadFragment();
            case HISTORY:
                return HistoryUtil.getHistoryFragment();
            case CONTACTS:
                return new ContactsFragment();
            case MESSAGES:
                return new MessagesFragment();
            case CONFERENCING:
                // The choice between the Chime fragment and the other conferencing fragment is
                // made each time the fragment is created.
                return ConferencingUtil.isChimeConferencingEnabled() ? new ChimeFragment() : new ConferencingFragment();
            case BROWSER:
                final BrowserFragment browser = new BrowserFragment();
                // The browser fragment gets its URL loading callback set directly on its field
                // before it is added.
                browser.mUrlLoadingCallback = new UrlLoadingCallback();
                return browser;
            default:
                return null;
        }
    }

    @Nullable
    private HomeFragment findFragment(Tab tab) {
        // Fragments are looked up by the tab's tag, the tag selectTab adds them with, so a
        // fragment the fragment manager restored after recreation is reused.
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag(tab.tag);
    }

    @Nullable
    private HomeFragment getSelectedFragment() {
        return mSelectedTab == null ? null : findFragment(mSelectedTab);
    }

    /**
     * Shows the tab's fragment, creating it on first use, and hides the other shown tabs'
     * fragments in one transaction; tabs that are null or not shown are ignored. Afterwards the
     * fragments' selected flags, the action bar adapter and the tab bar follow the new selection.
     */
    public void selectTab(Tab tab) {
        if (tab == null || !mShownTabs.contains(tab)) {
            return;
        }
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        HomeFragment selected = findFragment(tab);
        if (selected == null) {
            selected = createFragment(tab);
            transaction.add(R.id.fragment_view, selected, tab.tag);
        } else {
            transaction.show(selected);
        }
        for (Tab other : mShownTabs) {
            // The chosen tab is skipped, so its fragment is never hidden or deselected in the
            // transaction that shows it.
            final HomeFragment fragment = other == tab ? null : findFragment(other);
            if (fragment != null) {
                transaction.hide(fragment);
                fragment.setSelected(false);
            }
        }
        // commitNow rather than commit, so the new fragment is in place before setSelected and the
        // adapter get it.
        transaction.commitNow();
        mSelectedTab = tab;
        selected.setSelected(true);
        mActionBarAdapter.onFragmentSelected(selected);

        // mShownTabs and the tab bar were filled in the same order, so the list index is the tab
        // bar position.
        final TabLayout.Tab tabView = mTabLayout.getTabAt(mShownTabs.indexOf(tab));
        // The isSelected check skips selecting a tab that is already selected, as after a click on
        // the tab bar.
        if (tabView != null && !tabView.isSelected()) {
            tabView.select();
        }
        // The missed call count is cleared only while the activity is resumed, so selecting
        // history during onCreate leaves it; onResume clears it when the order is unchanged.
        if (tab == Tab.HISTORY && isActivityResumed()) {
            SoftphoneGuiContext.instance().missedCount.set(0);
        }
        invalidateOptionsMenu();
    }

    @Nullable
    private Tab tabForIntent(@Nullable Intent intent) {
        // Only the two home actions select a tab; any other or missing action gives null, leaving
        // the choice to the caller.
        if (intent == null || intent.getAction() == null) {
            return null;
        }
        switch (intent.getAction()) {
            case ACTION_MISSED_CALL:
                return Tab.HISTORY;
            case ACTION_MESSAGE:
                return Tab.MESSAGES;
            default:
                return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent, which Android does not do by
        // itself for onNewIntent.
        setIntent(intent);
        final Tab tab = tabForIntent(intent);
        if (tab != null) {
            selectTab(tab);
        }
        dialRouted(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAccountSelector();
        if (Application.isRunning()) {
            // the accounts may have been lost meanwhile (e.g. by a reprovisioning): the product may want a reset
            Application.instance().doResetIfNeeded(this);
        }
        // When the rebuilt order differs, every tab fragment is removed, so each is created anew.
        // Example: with KEYPAD selected and the browser tab turned off, all fragments go, the tabs
        // are set up again and KEYPAD is selected afresh.
        final TabOrder current = TabOrder.build();
        if (!current.equals(mTabOrder)) {
            // the tab settings changed meanwhile
            final Tab selected = mSelectedTab;
            mTabOrder = current;
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Looping over every Tab value also catches fragments of tabs that are not in
            // mShownTabs.
            for (Tab tab : Tab.values()) {
                final HomeFragment fragment = findFragment(tab);
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitNow();
            // Cleared so nothing refers to a removed fragment before selectTab picks again.
            mSelectedTab = null;
            setUpTabs();
            // Same fallback as in onCreate: the previous tab if still shown, else the initial tab,
            // else the first shown tab; with none shown selectTab gets null and returns.
            selectTab(mShownTabs.contains(selected) ? selected
                    : mShownTabs.contains(mTabOrder.getInitialTab()) ? mTabOrder.getInitialTab()
                    : mShownTabs.isEmpty() ? null : mShownTabs.get(0));
        } else if (mSelectedTab == Tab.HISTORY) {
            // With an unchanged order, coming back to the history tab clears the missed call
            // count.
            SoftphoneGuiContext.instance().missedCount.set(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the order keeps the tabs as shown across recreation even if the settings changed;
        // onResume then reconciles them.
        outState.putParcelable(STATE_TAB_ORDER, mTabOrder);
        if (mSelectedTab != null) {
            outState.putParcelable(STATE_SELECTED_TAB, mSelectedTab);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the selected fragment, then closes an open search view, and only then
        // moves the task to the background instead of finishing.
        final HomeFragment fragment = getSelectedFragment();
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        if (mActionBarAdapter.isSearchViewShowing()) {
            mActionBarAdapter.showSearchView(false);
            return;
        }
        // keep the application running, as the home button does
        moveTaskToBack(true);
    }

    @Override
    public HomeActionBarAdapter getHomeActionBarAdapter() {
        return mActionBarAdapter;
    }
}
