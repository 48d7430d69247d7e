/*
 * Adds contact-source details to the rows of the sectioned draggable list. For each enabled
 * ContactSourcesWidget item it fills the row's extra area. A login status mark is added when the
 * source shows its login status. A settings button is added when the source has a form and a click
 * listener exists. Disabled items get neither.
 */
package cz.dorvezo.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.widget.ContactSourcesWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.theme.Theme;

/**
 * The contact sources: an enabled source that needs a login shows whether the user is logged in, an enabled
 * source with a form has a button opening it (the secondary action).
 */
public class ContactSourceAdapter extends ItemAdapter<String> {

    public ContactSourceAdapter(Context context, @Nullable OnStartDragListener dragStartListener,
            @Nullable String titleEnabled, @Nullable String titleDisabled,
            @Nullable ItemClickedListener itemClickedListener) {
        super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
    }

    @Override
    protected void onBindItem(@NonNull ItemViewHolder holder, @NonNull ItemData<String> item, boolean enabled) {
        // Holders are recycled, so views added for a previous item are removed before anything
        // else.
        holder.extra.removeAllViews();
        if (!(item instanceof ContactSourcesWidget.Item) || !enabled) {
            return;
        }
        final ContactSourcesWidget.Item source = (ContactSourcesWidget.Item) item;

        if (source.isShowLoginStatus()) {
            // The source id is the item value. LoggedIn shows a fixed color literal; any other
            // state shows the theme's error color.
            final boolean loggedIn = ContactsUtil.getLoginState(ContactSource.from(source.getValue())) == LoginState.LoggedIn;
            final TextView status = new TextView(mContext);
            status.setText("\u25CF");
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            status.setTextColor(loggedIn ? 0xFF4CAF50 : Theme.getColorInt("@status_error"));
            status.setPadding(dp(8), 0, dp(8), 0);
            holder.extra.addView(status);
        }

        if (!TextUtils.isEmpty(source.getForm()) && mItemClickedListener != null) {
            final TextView settings = new TextView(mContext);
            settings.setText("\u2699");
            settings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            settings.setGravity(Gravity.CENTER);
            // The content description gives screen readers a label, since the button's text is a
            // single character.
            settings.setContentDescription(mContext.getString(R.string.settings));
            settings.setPadding(dp(8), dp(8), dp(8), dp(8));
            // Tapping reports the source value as the secondary action, separate from the row's
            // primary click.
            settings.setOnClickListener((View v) -> mItemClickedListener.onItemSecondaryActionClicked(source.getValue()));
            holder.extra.addView(settings);
        }
    }
}
