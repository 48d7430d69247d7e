/*
 * The builder collects the enabled and disabled items in insertion order. build() copies both
 * lists, so later builder calls do not change an ItemsList already built. The getters return
 * read-only views, so the lists can be changed only through a builder.
 */
package cz.dorvezo.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The items of an ordered settings list, split into the enabled ones (in their order) and the disabled ones.
 */
public class ItemsList<T> {
    private final List<ItemData<T>> mEnabledItems;
    private final List<ItemData<T>> mDisabledItems;

    /**
     * Private, so instances come only from Builder.build().
     */
    private ItemsList(List<ItemData<T>> enabledItems, List<ItemData<T>> disabledItems) {
        mEnabledItems = enabledItems;
        mDisabledItems = disabledItems;
    }

    public List<ItemData<T>> getEnabledItems() {
        // A read-only view: callers cannot reorder or add items through it.
        return Collections.unmodifiableList(mEnabledItems);
    }

    public List<ItemData<T>> getDisabledItems() {
        return Collections.unmodifiableList(mDisabledItems);
    }

    public static class Builder<T> {
        private final List<ItemData<T>> mEnabledItems = new ArrayList<>();
        private final List<ItemData<T>> mDisabledItems = new ArrayList<>();

        public Builder<T> addEnabledItem(ItemData<T> item) {
            mEnabledItems.add(item);
            return this;
        }

        public Builder<T> addDisabledItem(ItemData<T> item) {
            mDisabledItems.add(item);
            return this;
        }

        public Builder<T> addEnabledItems(Collection<? extends ItemData<T>> items) {
            // Appends in the collection's iteration order after the items already added.
            mEnabledItems.addAll(items);
            return this;
        }

        public Builder<T> addDisabledItems(Collection<? extends ItemData<T>> items) {
            mDisabledItems.addAll(items);
            return this;
        }

        public ItemsList<T> build() {
            // Copies the lists, so a builder can be reused or extended without touching lists
            // built earlier.
            return new ItemsList<>(new ArrayList<>(mEnabledItems), new ArrayList<>(mDisabledItems));
        }
    }
}
