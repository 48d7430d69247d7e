/*
 * Builds and holds the ordered list of tabs the app shows, plus the tab that opens first, and lets
 * that pair pass through a Parcel. build() reads the user's comma-separated key order, or the
 * configured default order when the user's is empty. It keeps each key that maps to a tab allowed
 * by shouldShowTab, then picks the initial tab from the resulting list. Instances answer position
 * and tag lookups against mTabs, which updateTabOrder can replace while mInitialTab stays fixed.
 */
package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

public class TabOrder implements Parcelable {
    private static final Log LOG = new Log(TabOrder.class);

    /**
     * Not final because updateTabOrder swaps it; the initial tab is not recomputed then, so
     * getInitialTabPos can return -1 afterwards.
     */
    private List<Tab> mTabs;
    private final Tab mInitialTab;

    public TabOrder(List<Tab> tabs, Tab initialTab) {
        this.mTabs = tabs;
        this.mInitialTab = initialTab;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the list first and the initial tab second, so these writes must keep this
        // order.
        dest.writeList(mTabs);
        dest.writeParcelable(mInitialTab, flags);
    }

    public static TabOrder build() {
        // Calculate a sensible set of tabs to show.
        List<Tab> mTabs = getTabs();
        // The initial tab is checked against the filtered list, but the KEYPAD fallback may itself
        // be absent from it.
        return new TabOrder(mTabs, getInitialTabFromKeys(mTabs));
    }

    public static List<Tab> getTabs() {
        final String userTabKeyOrder = SoftphoneGuiContext.instance().userTabOrder.get();
        return getTabs(TextUtils.isEmpty(userTabKeyOrder) ? SoftphoneGuiContext.instance().tabOrder.get() : userTabKeyOrder);
    }

    public static List<Tab> getTabs(String userTabKeyOrder) {
        final List<Tab> tabs = new LinkedList<>();

        // Keys for which Tab.from gives null are dropped. A key repeated in the string adds the
        // same tab twice.
        for (String k : userTabKeyOrder.split(",")) {
            // Add the tab if we know how to show it.
            Tab tab = Tab.from(k);
            if (tab != null && shouldShowTab(tab)) {
                tabs.add(tab);
            }
        }
        // The list is never truncated. When there are too many tabs, the user's order is discarded
        // and the defaultOrderPolicy order is used instead. For example, a width of 1080 and a tab
        // width of 200 give a maximum of 5, so 6 tabs get sorted.
        if (tabs.size() > getMaxTabs()) {
            Collections.sort(tabs, Comparator.comparing(t -> t.defaultOrderPolicy.order));
        }
        return tabs;
    }

    /**
     * Maximum number of tabs we can fit on the device screen.
     */
    public static int getMaxTabs() {
        // Integer division rounds down, so a partly fitting tab does not count.
        return AndroidUtil.getScreenWidth() / AndroidUtil.getDimension(R.dimen.tab_width);
    }

    public static boolean shouldShowTab(Tab tab) {
        // A tab must appear in the configured tabOrder string even when the user's order lists it;
        // contains matches any substring of that string.
        if (!SoftphoneGuiContext.instance().tabOrder.get().contains(tab.tag)) {
            return false;
        }

        switch (tab) {
            case CONTACTS:
                return Instance.Contacts.getSources().length > 0;
            case MESSAGES:
                return MessageUtil.shouldShowSmsTab();
            case CONFERENCING:
                return ConferencingUtil.isEnabled();
            case BROWSER:
                // The in-app browser tab needs a custom URL, the external-browser option switched
                // off, and a usable WebView.
                return !TextUtils.isEmpty(SoftphoneGuiContext.instance().customTabUrl.get())
                        && !SoftphoneGuiContext.instance()
                                               .externalBrowserTab
                                               .get()
                        && Util.isWebViewAvailable();
            default:
                return true;
        }
    }

    public void updateTabOrder(String newTabKeyOrder) {
        this.mTabs = getTabs(newTabKeyOrder);
    }

    public static Tab getInitialTabFromKeys(List<Tab> tabs) {
        String key = SoftphoneGuiContext.instance().initialTab.get();
        Tab tab = Tab.from(key);
        // The configured initial tab counts only if it is among the tabs actually shown; otherwise
        // an error is logged.
        if (tab != null && tabs.stream().anyMatch(t -> t == tab)) {
            return tab;
        }
        LOG.error("Invalid or disabled initial tab: %s", key);
        return Tab.KEYPAD;
    }

    public Tab getInitialTab() {
        return mInitialTab;
    }

    /**
     * Get the initial tab position, or -1 if the initial tab isn't shown.
     */
    public int getInitialTabPos() {
        return getTabPosition(mInitialTab);
    }

    /**
     * Get tab at a specific position
     */
    public Tab tabForPosition(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= mTabs.size()) {
            return null;
        }
        return mTabs.get(position);
    }

    /**
     * Return the position of a tab, or -1 if the tab doesn't exist.
     */
    public int getTabPosition(Tab tab) {
        return mTabs.indexOf(tab);
    }

    /**
     * Get all the tabs this Environment has identified as worthy
     * of a button.
     */
    public Stream<Tab> stream() {
        return mTabs.stream();
    }

    public Tab findTabByTag(String tag) {
        // Only the tab's tag is lowercased, so the argument must already be lowercase to match.
        return stream().filter(t -> t.tag.toLowerCase(Locale.ROOT).equals(tag))
                       .findAny()
                       .orElse(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TabOrder> CREATOR =
            new Parcelable.Creator<TabOrder>() {
                public TabOrder createFromParcel(Parcel in) {
                    // Reads back in the order written by writeToParcel, using Tab's class loader
                    // for both values.
                    return new TabOrder(in.readArrayList(Tab.class.getClassLoader()),
                            in.readParcelable(Tab.class.getClassLoader()));
                }

                public TabOrder[] newArray(int size) {
                    return new TabOrder[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TabOrder tabOrder = (TabOrder) o;
        return Objects.equals(mTabs, tabOrder.mTabs)
                && mInitialTab == tabOrder.mInitialTab;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mTabs, mInitialTab);
    }
}
