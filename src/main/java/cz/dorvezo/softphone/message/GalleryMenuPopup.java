/*
 * Extends the generic menu popup so each item icon is drawn on a filled circle and the menu
 * container gets a rounded background. Item views are recorded as the superclass creates them,
 * which lets setButtonBgColor and updateMenuBgColor recolour every existing circle later. show
 * measures the content before showing, so the popup can be placed above the anchor with its right
 * edge aligned to the anchor's.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the attachment kinds (voice, camera, gallery, document) of the message composer. It opens above
 * the send button; each item shows its icon on a round button in the button colour.
 */
public class GalleryMenuPopup extends MenuPopup {
    private final List<TextView> mItemViews = new ArrayList<>();
    private Integer mButtonBgColor;

    public GalleryMenuPopup(Context context, @LayoutRes int layout) {
        super(context, layout);
        final View container = getContentView().findViewById(cz.dorvezo.gui.softphone.R.id.menu_container);
        // The rounded fixed-colour background is only supplied when the layout gave the container
        // none, so updateMenuBgColor always has a background drawable to recolour.
        if (container != null && container.getBackground() == null) {
            final GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(Units.dp(16));
            background.setColor(0xFFFFFFFF);
            container.setBackground(background);
        }
    }

    public void setButtonBgColor(@Nullable Integer color) {
        mButtonBgColor = color;
        // Items that already exist are recoloured at once; items created later pick up the stored
        // colour in createMenuItemView.
        for (TextView item : mItemViews) applyButtonColor(item);
    }

    public void updateMenuBgColor() {
        final View container = getContentView().findViewById(cz.dorvezo.gui.softphone.R.id.menu_container);
        final Integer background = Theme.getColor("@message_bottom_container_background");
        // The container is only recoloured when both the container and the theme colour exist; the
        // item circles are then repainted with the stored button colour, not with the theme
        // colour.
        if (container != null && background != null) Util.setDrawableColor(container.getBackground(), background);
        for (TextView item : mItemViews) applyButtonColor(item);
    }

    @Override
    protected TextView createMenuItemView(String text, @Nullable Drawable icon) {
        // Items without an icon get no circle, and applyButtonColor skips them because their start
        // drawable is not a layer drawable.
        final TextView item = super.createMenuItemView(text, icon == null ? null : wrapIcon(icon));
        mItemViews.add(item);
        applyButtonColor(item);
        return item;
    }

    private Drawable wrapIcon(Drawable icon) {
        final int size = Units.dp(40);
        final int inset = Units.dp(8);
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setSize(size, size);
        // The layer order matters: applyButtonColor reads the circle from index 0. The icon is
        // mutated so that this layer's state is not shared with other drawables from the same
        // source.
        final android.graphics.drawable.LayerDrawable button =
                new android.graphics.drawable.LayerDrawable(new Drawable[]{circle, icon.mutate()});
        // With the button drawn at the circle's 40 dp size, an 8 dp inset on each side leaves a 24
        // dp area for the icon.
        button.setLayerInset(1, inset, inset, inset, inset);
        return button;
    }

    private void applyButtonColor(TextView item) {
        // Reads the start compound drawable; anything other than the layer built by wrapIcon is
        // left alone.
        final Drawable icon = item.getCompoundDrawablesRelative()[0];
        if (!(icon instanceof android.graphics.drawable.LayerDrawable)) return;
        final Drawable circle = ((android.graphics.drawable.LayerDrawable) icon).getDrawable(0);
        // A null button colour paints the circle with colour 0, which is fully transparent.
        if (circle instanceof GradientDrawable) {
            ((GradientDrawable) circle).setColor(mButtonBgColor == null ? 0 : mButtonBgColor);
        }
        item.invalidate();
    }

    @Override
    public void show(View anchor) {
        final View content = getContentView();
        // Measuring without constraints gives the content's natural size before the popup has laid
        // it out, which the offsets below need.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The offsets are taken from the anchor's bottom-left corner. x lines up the right edges,
        // and y lifts the popup by the anchor height plus its own height so its bottom meets the
        // anchor's top; e.g. a 48 px anchor and a 300 px menu give y = -348.
        final int x = anchor.getWidth() - content.getMeasuredWidth();
        final int y = -(anchor.getHeight() + content.getMeasuredHeight());
        showAsDropDown(anchor, x, y);
    }
}
