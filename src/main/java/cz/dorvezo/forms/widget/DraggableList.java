/*
 * Base for form widgets that show a reorderable list inside the scrolling form: the title and
 * description sit above a RecyclerView whose adapter the subclass supplies through createAdapter.
 * The adapter is created each time the view is built and is kept, so getCurrentItemsList can read
 * the current items. Before any view exists, getCurrentItemsList returns an empty Optional.
 * Subclasses pass mDragStartListener to their adapters so that dragging is not taken over by the
 * form's scrolling.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;

import java.util.Optional;

/**
 * A keyed widget showing a list the user reorders by dragging, optionally split into the enabled and the
 * disabled items ({@code "titleEnabled"}, {@code "titleDisabled"}). Its value is the comma-separated list of
 * the values of the enabled items in their order.
 */
public abstract class DraggableList extends KeyedWidget implements DraggableAdapter.OnItemOrderChanged {

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String TITLE_ENABLED = "titleEnabled";
        public static final String TITLE_DISABLED = "titleDisabled";
    }

    /** keeps the scrolling form from taking the touches while an item is dragged */
    protected final DraggableAdapter.OnStartDragListener mDragStartListener = holder -> {
        final ViewParent parent = holder.itemView.getParent();
        if (parent != null) {
            // Asks the parent and its ancestors not to intercept this gesture, so the dragged row
            // follows the finger instead of the form scrolling; Android clears the request when
            // the gesture ends.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    };

    private final String mTitleEnabled;
    private final String mTitleDisabled;
    private DraggableAdapter<?> mAdapter;

    protected DraggableList(Log log, Json.Dict desc) {
        super(log, desc);
        mTitleEnabled = desc == null ? null : Theme.getString(desc.get(Attributes.TITLE_ENABLED));
        mTitleDisabled = desc == null ? null : Theme.getString(desc.get(Attributes.TITLE_DISABLED));
    }

    protected String getTitleEnabled() {
        return mTitleEnabled;
    }

    protected String getTitleDisabled() {
        return mTitleDisabled;
    }

    protected abstract DraggableAdapter<?> createAdapter();

    @SuppressWarnings("unchecked")
    public Optional<ItemsList<String>> getCurrentItemsList() {
        // The double cast only silences generics and checks nothing about the elements, so callers
        // rely on the subclass filling the adapter with strings.
        return mAdapter == null ? Optional.empty() : Optional.of((ItemsList<String>) (ItemsList<?>) mAdapter.getItemsList());
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout layout = createParentLayout(activity);
        final View title = createTitleView(activity);
        if (title != null) {
            layout.addView(title);
        }
        final View description = createDescriptionView(activity);
        if (description != null) {
            layout.addView(description);
        }
        final RecyclerView list = new RecyclerView(activity);
        // The tag ties the RecyclerView back to this widget for code that holds only the view.
        list.setTag(this);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // With nested scrolling off, the form's scroll view does all the scrolling, so a fling on
        // the list moves the whole page.
        list.setNestedScrollingEnabled(false);
        // A new adapter replaces any earlier one, so getCurrentItemsList follows the most recently
        // built view.
        mAdapter = createAdapter();
        list.setAdapter(mAdapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }
}
