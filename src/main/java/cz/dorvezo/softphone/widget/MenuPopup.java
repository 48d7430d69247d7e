/*
 * Builds a popup menu from a layout resource. Each addMenu call creates a TextView row, appends it
 * to the container and keeps it by id, so later calls can retitle, hide or disable that row.
 * Clicking a row dismisses the popup and then reports the row's id to the single registered
 * listener. The popup is focusable and touchable outside, so a tap elsewhere closes it.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * A popup with a list of menu items, each with an id, a text and an optional icon. The items go into the view
 * with the id menu_container of the layout, or into its root.
 */
public class MenuPopup extends PopupWindow {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int menuItemId);
    }

    private final Context mContext;
    private final ViewGroup mMenuContainer;
    /**
     * If addMenu is called twice with the same id, the map entry is replaced but the old row stays
     * in the container, so later changes reach only the newest row.
     */
    private final SparseArray<TextView> mItems = new SparseArray<>();
    private OnMenuItemClickListener mListener;

    public MenuPopup(Context context, @LayoutRes int layout) {
        super(context);
        mContext = context;
        // Inflated without a parent, so the root's own layout width and height are ignored; the
        // window wraps its content instead.
        final View content = LayoutInflater.from(context).inflate(layout, null);
        final View container = content.findViewById(R.id.menu_container);
        // Without a ViewGroup with the id menu_container, rows go into the root, which must then
        // be a ViewGroup or the cast throws.
        mMenuContainer = container instanceof ViewGroup ? (ViewGroup) container : (ViewGroup) content;
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // A layout with its own background keeps it and gets a transparent window background;
        // otherwise the window gets a white background and a Units.dp(8) elevation.
        if (content.getBackground() == null) {
            setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            setElevation(Units.dp(8));
        } else {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected Context getContext() {
        return mContext;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public void addMenu(int id, String text, @Nullable Drawable icon) {
        final TextView item = createMenuItemView(text, icon);
        item.setOnClickListener(v -> {
            // The popup is closed before the callback runs; with no listener, a click only closes
            // it.
            dismiss();
            if (mListener != null) {
                mListener.onMenuItemClick(id);
            }
        });
        mItems.put(id, item);
        // Rows fill the container's width and wrap the height of their text.
        mMenuContainer.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Padding comes from Units.dp(12): that value vertically and twice it horizontally. The icon,
     * if any, sits on the start side, spaced from the text by the same value. Subclasses may
     * override this to style rows; addMenu attaches the click handler afterwards.
     */
    protected TextView createMenuItemView(String text, @Nullable Drawable icon) {
        final TextView item = new TextView(mContext);
        final int padding = Units.dp(12);
        item.setPadding(2 * padding, padding, 2 * padding, padding);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setCompoundDrawablePadding(padding);
        item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        item.setText(text);
        return item;
    }

    public void changeMenuText(String text, int id) {
        // Unknown ids are ignored here and in the other change methods.
        final TextView item = mItems.get(id);
        if (item != null) {
            item.setText(text);
        }
    }

    public void changeMenuVisibility(boolean visible, int id) {
        final TextView item = mItems.get(id);
        if (item != null) {
            // GONE removes the row from the layout, so the menu shrinks instead of leaving a gap.
            item.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setEnabledMenu(int id, boolean enabled) {
        final TextView item = mItems.get(id);
        if (item != null) {
            // A disabled view gets no clicks, so its listener does not fire; the half alpha shows
            // it as dimmed.
            item.setEnabled(enabled);
            item.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
