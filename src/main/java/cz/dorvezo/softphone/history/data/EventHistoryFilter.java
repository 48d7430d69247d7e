package cz.dorvezo.softphone.history.data;

import java.util.Locale;

/**
 * Filters of the local call history; named in the callLogSources setting ("eventHistory:missed") and used as
 * the ids of the filter menu items.
 */
public enum EventHistoryFilter {
    NONE(""),
    ALL("all"),
    MISSED("missed"),
    RECORDED("recorded");

    private final String mFilter;

    EventHistoryFilter(String filter) {
        mFilter = filter;
    }

    public String getFilter() {
        return mFilter;
    }

    public static EventHistoryFilter from(String filter) {
        final String name = filter.trim().toLowerCase(Locale.ROOT);
        for (EventHistoryFilter value : values()) {
            if (value.mFilter.equals(name)) return value;
        }
        return NONE;
    }

    public static EventHistoryFilter from(int id) {
        return id >= 0 && id < values().length ? values()[id] : NONE;
    }

    public static int getId(EventHistoryFilter filter) {
        return filter.ordinal();
    }
}
