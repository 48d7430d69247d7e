/*
 * Applies the typeface from Util.getDefaultFont to menus, dialogs and snack bars, and builds text
 * views, buttons and a progress dialog that use it. Dialogs and snack bars go through the private
 * applyFont, which walks a view tree and sets the font on each TextView it meets. A dialog only
 * gets its font from a show listener, so the walk covers whatever views its window holds once it
 * is shown. Menus are styled differently, by wrapping each title in a TypefaceSpan.
 */
package cz.dorvezo.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;


/**
 * View helpers: the app's font on dialogs, menus and snack bars, and views created with a style attribute.
 */
public final class ViewUtil {

    public static final Api API = new Api();

    private ViewUtil() {
    }

    public static class Api {

        public boolean isRtl(View view) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * Replaces each item's title with a spanned copy in the default font, and leaves items
         * with a null or empty title as they are. When recursive is true it descends into
         * submenus, so nested menus of any depth are styled. A null menu is ignored.
         */
        public void applyFontToMenu(Menu menu, boolean recursive) {
            if (menu == null) return;
            Typeface font = Util.getDefaultFont();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                CharSequence title = item.getTitle();
                if (title != null && title.length() > 0) {
                    SpannableString styled = new SpannableString(title);
                    styled.setSpan(new TypefaceSpan(font), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(styled);
                }
                if (recursive && item.hasSubMenu()) {
                    applyFontToMenu(item.getSubMenu(), true);
                }
            }
        }

        /**
         * Passes styleAttr as the default style attribute with no XML attributes, so the view
         * takes its look from the theme's value for that attribute; only the typeface is then
         * overridden.
         */
        public TextView createTextView(Context context, @AttrRes int styleAttr) {
            TextView view = new TextView(context, null, styleAttr);
            view.setTypeface(Util.getDefaultFont());
            return view;
        }

        public Button createButton(Context context, @AttrRes int styleAttr) {
            Button button = new Button(context, null, styleAttr);
            button.setTypeface(Util.getDefaultFont());
            return button;
        }
    }

    /**
     * Same as applyFontToDialog: it sets the dialog's single show listener.
     */
    public static void setDialogShowListener(Dialog dialog) {
        applyFontToDialog(dialog);
    }

    public static void applyFontToDialog(Dialog dialog) {
        // Dialog keeps one show listener, so a later setOnShowListener on the same dialog replaces
        // this one and the font is then never applied.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                applyFont(dialog.getWindow().getDecorView(), Util.getDefaultFont());
            }
        });
    }

    public static void applyFontToSnackbar(Snackbar snackbar) {
        applyFont(snackbar.getView(), Util.getDefaultFont());
    }

    /**
     * Returns a builder rather than a dialog, so callers can still add buttons before creating it.
     * The horizontal layout puts an indeterminate spinner first and, when message is non-null, the
     * message to its right with 24 dp of left padding. A null title leaves the builder without a
     * title.
     */
    public static AlertDialog.Builder createProgressDialog(Context context, String title, String message) {
        int padding = Units.dp(24);
        ViewGroup layout = new android.widget.LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        layout.addView(progress);
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(padding, 0, 0, 0);
            text.setTypeface(Util.getDefaultFont());
            layout.addView(text);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
        if (title != null) builder.setTitle(Util.getFontSpannableString(title));
        return builder;
    }

    /**
     * Keeps each TextView's style (bold, italic) from its current typeface, or NORMAL when it has
     * none, and swaps only the family. Buttons and other TextView subclasses match the first
     * branch, and views that are neither a TextView nor a ViewGroup are left untouched.
     */
    private static void applyFont(View view, Typeface font) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Typeface current = text.getTypeface();
            text.setTypeface(font, current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), font);
            }
        }
    }
}
