/*
 * Builds a vertical container widget from a JSON description, turning its "widgets" array into
 * child widgets when it is constructed. The children live in a Holder. Each lifecycle call is
 * forwarded to them in list order: load, save, validate, refresh, form-controller wiring, and
 * listener collection and binding. createView stacks an optional title view above the children's
 * views in a LinearLayout. findWidgets walks nested lists depth-first to gather widgets of one
 * type.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A vertical group of widgets: {@code {"type": "list", "title": "...", "widgets": [{...}, ...]}}.
 */
public class WidgetList extends Widget {
    private static final Log LOG = createLog(WidgetList.class);

    public static class Attributes extends Widget.Attributes {
        public static final String WIDGETS = "widgets";
    }

    /**
     * Owns the child list: outside code reads it only through an unmodifiable view or a stream,
     * and only this package can append to it.
     */
    public static class Holder {
        private final List<Widget> mChildren = new ArrayList<>();

        public List<Widget> getChildren() {
            return Collections.unmodifiableList(mChildren);
        }

        public Stream<Widget> getChildrenStream() {
            return mChildren.stream();
        }

        void add(Widget widget) {
            mChildren.add(widget);
        }
    }

    protected final Holder mHolder = new Holder();

    public WidgetList(Json.Dict desc) {
        super(LOG, desc);
        // A null description yields a list with no children.
        if (desc != null) {
            inflateChildren(desc.get(Attributes.WIDGETS));
        }
    }

    protected void inflateChildren(Json widgets) {
        // A missing "widgets" key, or a value that asArray turns into null, leaves the list empty
        // rather than failing.
        final Json.Array array = widgets == null ? null : widgets.asArray();
        if (array == null) {
            return;
        }
        for (Json json : array) {
            final Widget widget = Widget.inflate(json);
            // Entries that Widget.inflate cannot turn into a widget come back null and are
            // dropped, so child positions need not match array positions.
            if (widget != null) {
                mHolder.add(widget);
            }
        }
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout layout = createParentLayout(activity);
        final View title = createTitleView(activity);
        if (title != null) {
            layout.addView(title);
        }
        for (Widget child : mHolder.getChildren()) {
            final View view = child.getView(activity);
            if (view != null) {
                // Each child fills the layout width and takes its own height; a child whose
                // getView returns null is left out.
                layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        return layout;
    }

    @Override
    public void load(Storage storage) {
        mHolder.getChildrenStream().forEach(child -> child.load(storage));
    }

    @Override
    public void save(Storage storage) {
        mHolder.getChildrenStream().forEach(child -> child.save(storage));
    }

    @Override
    public boolean validate(Storage storage) {
        // allMatch stops at the first child that fails, so later children are not validated in
        // that call; an empty list validates as true.
        return mHolder.getChildrenStream().allMatch(child -> child.validate(storage));
    }

    @Override
    public void refreshWidget() {
        mHolder.getChildrenStream().forEach(Widget::refreshWidget);
    }

    <W extends Widget> void findWidgets(Class<W> type, List<W> found) {
        // Depth-first in child order: a matching child that is itself a WidgetList is added first
        // and then searched. Children [A, L[B]], with A and B of type W, give found = [A, B].
        for (Widget child : mHolder.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof WidgetList) {
                ((WidgetList) child).findWidgets(type, found);
            }
        }
    }

    @Override
    public void setFormController(FormController formController) {
        // The list's own controller is set before its children's.
        super.setFormController(formController);
        mHolder.getChildrenStream().forEach(child -> child.setFormController(formController));
    }

    @Override
    public void collectListeners(Set<BindingListener> listeners) {
        // Own listeners go in first, then each child's, all into the same set, so a nested list
        // contributes its whole subtree.
        super.collectListeners(listeners);
        mHolder.getChildrenStream().forEach(child -> child.collectListeners(listeners));
    }

    @Override
    public void bindListeners(Set<BindingListener> listeners) {
        super.bindListeners(listeners);
        mHolder.getChildrenStream().forEach(child -> child.bindListeners(listeners));
    }
}
