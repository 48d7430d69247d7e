/*
 * Uses the platform single-choice row layout, whose rows are CheckedTextViews, and adds the
 * subclass's icon tinted to the row's text color. The check mark follows mCheckedPosition, not the
 * ListView's own choice state.
 */
package cz.dorvezo.softphone.call.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import java.util.List;

import cz.dorvezo.util.Units;

/**
 * Rows of a call option dialog: an icon, the option's name and a check mark on the option in use.
 */
public abstract class CallActionItemAdapter extends ArrayAdapter<SpannableString> {
    /**
     * Any int is accepted; a value outside the list, such as -1, leaves every row unchecked.
     */
    private int mCheckedPosition;

    public CallActionItemAdapter(Context context, List<SpannableString> items, int checkedPosition) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
        mCheckedPosition = checkedPosition;
    }

    protected abstract Drawable getItemDrawable(int position);

    /**
     * Rows do not refresh by themselves; visible rows change only after notifyDataSetChanged.
     */
    public void setActivePosition(int position) {
        mCheckedPosition = position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        Drawable drawable = getItemDrawable(position);
        if (drawable != null) {
            // mutate() gives this row its own drawable state, so the tint does not spread to other
            // users of the same drawable.
            drawable = drawable.mutate();
            drawable.setTint(view.getCurrentTextColor());
        }
        // Also clears an icon left on a recycled row when the drawable is null.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        view.setCompoundDrawablePadding(Units.dp(16));
        view.setChecked(position == mCheckedPosition);
        return view;
    }
}
