/*
 * Sets the action's title on the button at once. When the item has an icon, it loads that image
 * through the ImageLoader and sets it as the button's drawable in the load callback.
 */
package cz.dorvezo.softphone.call.util;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.widget.CallControlButton;

/**
 * Gives a call control button the title and the icon of a configured in-call action.
 */
public class ActionButtonStyler {
    private final ImageLoader mImageLoader;

    public ActionButtonStyler(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void apply(CallControlButton button, ActionButtonStorage.Item item) {
        button.setActionTitle(item.getTitle());
        if (TextUtils.isEmpty(item.getIcon())) {
            return;
        }
        // A value containing a colon is parsed as a full URI with a scheme; anything else is
        // treated as a plain file path and wrapped as a file URI.
        Uri uri = item.getIcon().contains(":") ? Uri.parse(item.getIcon()) : Uri.fromFile(new java.io.File(item.getIcon()));
        mImageLoader.loadImage(uri, null, bitmap -> {
            // A failed load returns null and leaves the button's current drawable unchanged.
            if (bitmap != null) {
                button.setActionDrawable(new BitmapDrawable(AndroidUtil.getResources(), bitmap));
            }
        });
    }
}
