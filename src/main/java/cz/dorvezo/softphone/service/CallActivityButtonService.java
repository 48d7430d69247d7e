package cz.dorvezo.softphone.service;

import android.view.View;
import android.widget.ImageView;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * Floating button that brings the call screen back, shown during a call when the system manages the call UI.
 */
public class CallActivityButtonService extends InCallOverlayService {

    @Override
    protected View getView() {
        final ImageView button = new ImageView(this);
        button.setImageResource(R.mipmap.icon);
        final int size = Units.dp(56);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        button.setContentDescription(getString(R.string.app_name));
        return button;
    }
}
