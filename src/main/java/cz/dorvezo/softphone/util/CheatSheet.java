package cz.dorvezo.softphone.util;

import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Shows a hint with what an icon-only view does when the user long-presses (or hovers) it.
 */
public final class CheatSheet {

    private CheatSheet() {
    }

    public static void setup(View view) {
        setup(view, view.getContentDescription());
    }

    public static void setup(View view, CharSequence text) {
        TooltipCompat.setTooltipText(view, text);
    }
}
