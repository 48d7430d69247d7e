package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;

/**
 * A view for layouts showing one permission with a button granting it (or opening its settings once granted):
 * it hosts a {@link PermissionWidget}. It needs to live in a {@link Activity}.
 */
public class PermissionView extends FrameLayout {
    private PermissionWidget mWidget;

    public PermissionView(Context context) {
        super(context);
    }

    public PermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPermission(String title, String description, String... permissions) {
        removeAllViews();
        final Json.Dict desc = new Json.Dict();
        desc.put(PermissionWidget.Attributes.TITLE, title);
        desc.put(PermissionWidget.Attributes.DESCRIPTION, description);
        desc.put(PermissionWidget.Attributes.SHOW_IF_GRANTED, true);
        final Json.Array array = new Json.Array();
        for (String permission : permissions) {
            array.add(permission);
        }
        desc.put(PermissionWidget.Attributes.PERMISSION, array);
        mWidget = new PermissionWidget(desc);
        final View view = permissions.length == 0 ? null : mWidget.getView((Activity) getContext());
        if (view != null) {
            addView(view);
        }
        setVisibility(view == null ? GONE : VISIBLE);
    }

    public void refresh() {
        if (mWidget != null) {
            mWidget.refreshWidget();
        }
    }
}
