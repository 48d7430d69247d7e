package cz.dorvezo.settings;

/**
 * An account as listed in the settings: its id, title, type, whether it is the default one and how it takes
 * incoming calls.
 */
public class ListData {

    public enum IncomingCallMode {
        /** incoming calls come by push notifications */
        Push,
        /** the application stays registered in the background */
        Background,
        /** the account takes no incoming calls */
        Off
    }

    private final String mId;
    private final IncomingCallMode mIncomingCallMode;
    private final String mTitle;
    private final boolean mDefault;
    private final String mType;

    public ListData(String id, IncomingCallMode incomingCallMode, String title, boolean isDefault, String type) {
        mId = id;
        mIncomingCallMode = incomingCallMode;
        mTitle = title;
        mDefault = isDefault;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isDefault() {
        return mDefault;
    }

    public String getType() {
        return mType;
    }
}
