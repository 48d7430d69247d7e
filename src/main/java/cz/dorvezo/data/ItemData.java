/*
 * Holds one settings-list entry's title, optional description, value and locked flag; only whether
 * the description is shown can change after construction.
 */
package cz.dorvezo.data;

/**
 * An item of a settings list: a title (with an optional description) standing for a value.
 */
public class ItemData<T> {
    private final String mTitle;
    private final String mDescription;
    private final T mValue;
    private final boolean mLocked;
    private boolean mShowDescription;

    public ItemData(String title, T value, boolean locked) {
        // Creates an item with no description, and the description hidden.
        this(title, null, value, locked, false);
    }

    public ItemData(String title, String description, T value, boolean locked, boolean showDescription) {
        mTitle = title;
        mDescription = description;
        mValue = value;
        mLocked = locked;
        mShowDescription = showDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public T getValue() {
        return mValue;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isShowDescription() {
        return mShowDescription;
    }

    public void setShowDescription(boolean showDescription) {
        mShowDescription = showDescription;
    }
}
