package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.ItemAdapter;

/**
 * A {@link DraggableList} whose subclass supplies the items ({@link #loadItems()}, usually from the value) and
 * may supply its own adapter ({@link #getAdapter()}). The list is refilled whenever the value is loaded.
 */
public abstract class Item<T> extends DraggableList {

    public static class Attributes extends DraggableList.Attributes {
    }

    private DraggableAdapter<T> mAdapter;

    protected Item(Log log, Json.Dict desc) {
        super(log, desc);
    }

    protected abstract ItemsList<T> loadItems();

    protected DraggableAdapter<T> getAdapter() {
        final ItemAdapter<T> adapter = new ItemAdapter<>(AndroidUtil.getContext(), mDragStartListener,
                getTitleEnabled(), getTitleDisabled(), null);
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    @Override
    protected DraggableAdapter<?> createAdapter() {
        mAdapter = getAdapter();
        mAdapter.setItems(loadItems());
        return mAdapter;
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        if (mAdapter != null) {
            mAdapter.setItems(loadItems());
        }
    }
}
