/*
 * Enumerates the home tabs, each with the tag matched against settings and used as its fragment
 * tag in HomeActivity, a title string and a default ordering policy. from() maps a settings string
 * to a tab ignoring case and surrounding whitespace; null or unknown strings give null. Parceling
 * writes the constant's name and reads it back with valueOf, so renaming a constant breaks state
 * saved under the old name.
 */
package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.gui.softphone.R;

import java.util.Locale;

/**
 * A tab of the {@link HomeActivity}, identified in the settings ({@code tabOrder}, {@code initialTab}) by its tag.
 */
public enum Tab implements Parcelable {
    KEYPAD("keypad", R.string.tab_keypad, OrderPolicy.PRIMARY),
    HISTORY("history", R.string.tab_history, OrderPolicy.PRIMARY),
    CONTACTS("contacts", R.string.tab_contacts, OrderPolicy.PRIMARY),
    MESSAGES("messages", R.string.tab_messages, OrderPolicy.SECONDARY),
    CONFERENCING("conferencing", R.string.tab_conferencing, OrderPolicy.SECONDARY),
    BROWSER("browser", R.string.tab_browser, OrderPolicy.OPTIONAL);

    public enum OrderPolicy {
        PRIMARY(0),
        SECONDARY(1),
        OPTIONAL(2);

        /**
         * Ranks the policies: PRIMARY 0, SECONDARY 1, OPTIONAL 2.
         */
        public final int order;

        OrderPolicy(int order) {
            this.order = order;
        }
    }

    public final String tag;
    @StringRes
    public final int title;
    public final OrderPolicy defaultOrderPolicy;

    Tab(String tag, @StringRes int title, OrderPolicy defaultOrderPolicy) {
        this.tag = tag;
        this.title = title;
        this.defaultOrderPolicy = defaultOrderPolicy;
    }

    @Nullable
    public static Tab from(@Nullable String tag) {
        if (tag == null) {
            return null;
        }
        // Example: " History " trims and lowercases to "history", giving HISTORY; Locale.ROOT
        // keeps the lowercasing independent of the device language.
        final String key = tag.trim().toLowerCase(Locale.ROOT);
        for (Tab tab : values()) {
            if (tab.tag.equals(key)) {
                return tab;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the name, not the tag or ordinal, so createFromParcel can restore it with
        // valueOf.
        dest.writeString(name());
    }

    public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel source) {
            return Tab.valueOf(source.readString());
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
