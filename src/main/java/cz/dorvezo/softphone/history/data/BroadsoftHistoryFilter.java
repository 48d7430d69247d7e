package cz.dorvezo.softphone.history.data;

import java.util.Locale;

/**
 * Filters of the BroadSoft call logs; named in the callLogSources setting ("broadsoft:placed") and used as
 * the ids of the filter menu items.
 */
public enum BroadsoftHistoryFilter {
    NONE(""),
    ALL("all"),
    PLACED("placed"),
    RECEIVED("received"),
    MISSED("missed");

    private final String mFilter;

    BroadsoftHistoryFilter(String filter) {
        mFilter = filter;
    }

    public String getFilter() {
        return mFilter;
    }

    public static BroadsoftHistoryFilter from(String filter) {
        final String name = filter.trim().toLowerCase(Locale.ROOT);
        for (BroadsoftHistoryFilter value : values()) {
            if (value.mFilter.equals(name)) return value;
        }
        return NONE;
    }

    public static BroadsoftHistoryFilter from(int id) {
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    public static int getId(BroadsoftHistoryFilter filter) {
        return filter.ordinal();
    }
}
