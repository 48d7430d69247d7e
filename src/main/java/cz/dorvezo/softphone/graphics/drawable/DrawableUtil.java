/*
 * Static helpers that build and restyle drawables and bitmaps. They tint through a SRC_IN color
 * filter, make rounded-rectangle and solid-color fills, pass a display name and a key to
 * AvatarDrawable for avatars, and crop to a circle or rounded corners. Helpers that take a
 * Drawable first turn it into a bitmap with AvatarDrawable.drawableToBitmap. Each crop then paints
 * a shape filled with the source through a clamped BitmapShader onto a new ARGB_8888 bitmap, so
 * the source bitmap is left unchanged. The button helpers set the icon, background color and
 * background alpha on FloatActionButtons.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.widget.FloatActionButton;

/**
 * Helpers for drawables and bitmaps: avatars, tinting, cropping and the look of the round buttons.
 */
public final class DrawableUtil {

    private DrawableUtil() {
    }

    public static void setDrawableColor(@Nullable Drawable drawable, @ColorInt int color) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the filter does not tint other
            // drawables that share the same constant state. SRC_IN keeps the drawable's alpha and
            // replaces its colors, so an icon keeps its shape but takes the given color.
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Marks the drawable to be flipped horizontally in right-to-left layouts and returns the same
     * instance; a null drawable passes through as null.
     */
    public static Drawable getRtlMirroredDrawable(@Nullable Drawable drawable) {
        if (drawable != null) {
            drawable.setAutoMirrored(true);
        }
        return drawable;
    }

    /**
     * The radius is in pixels and rounds all four corners alike.
     */
    public static Drawable getRoundRect(@ColorInt int color, int radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable getDefaultAvatarForContact(@Nullable Contact contact) {
        if (contact == null) {
            return AvatarDrawable.getDrawableFromBitmap(null, null, null);
        }
        // The first phone's URI is the key. With no phones or an empty URI the display name
        // becomes the key, so a contact named "Ann" with no phones gets name "Ann" and key "Ann".
        String key = contact.getPhones().isEmpty() ? null : contact.getPhones().get(0).uri;
        return AvatarDrawable.getDrawableFromBitmap(null, contact.getDisplayName(),
                TextUtils.isEmpty(key) ? contact.getDisplayName() : key);
    }

    public static Drawable applyAvatarFunctions(@NonNull StreamParty party, @Nullable Bitmap bitmap) {
        // A party without a display name shows its transport URI as its name; the key is the
        // transport URI in both cases.
        final String name = TextUtils.isEmpty(party.displayName) ? party.getCurrentTransportUri() : party.displayName;
        return AvatarDrawable.getDrawableFromBitmap(bitmap, name, party.getCurrentTransportUri());
    }

    public static Icon getApplicationIcon(@NonNull Context context) {
        final Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // The launcher icon is rasterized so that it can be wrapped as a bitmap Icon.
        return Icon.createWithBitmap(AvatarDrawable.drawableToBitmap(icon));
    }

    public static Bitmap getColorBitmap(@ColorInt int color, int size) {
        // size must be positive, since createBitmap rejects a zero or negative width or height.
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static Bitmap getCircleCropBitmap(@NonNull Drawable drawable) {
        return getCircleCropBitmap(AvatarDrawable.drawableToBitmap(drawable));
    }

    public static Bitmap getCircleCropBitmap(@NonNull Bitmap bitmap) {
        // The output side is the shorter edge of the source.
        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With CLAMP tiling and no shader matrix, bitmap pixels map one-to-one onto canvas
        // coordinates, so drawing a shape cuts that shape out of the bitmap.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shift by half the excess on each axis centres the circle in the output. Example: a
        // 200×100 source gives size 100 and a shift of (-50, 0), so the circle at (100, 50) with
        // radius 50 lands at (50, 50).
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(@NonNull Drawable drawable, int topRadius, int bottomRadius) {
        final Bitmap bitmap = AvatarDrawable.drawableToBitmap(drawable);
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        final Path path = new Path();
        // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so the
        // first four values round the top corners and the last four round the bottom corners.
        path.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new float[]{topRadius, topRadius, topRadius, topRadius,
                        bottomRadius, bottomRadius, bottomRadius, bottomRadius}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        return output;
    }

    public static Bitmap mergeOverlayImage(@NonNull Bitmap image, @NonNull Bitmap background, @NonNull Bitmap overlay) {
        // The image is copied into a mutable bitmap so it can be drawn on. The background goes on
        // first and the overlay over it, each centred and not scaled; any part that extends past
        // the image is clipped. Example: a 40×40 overlay on a 100×100 image is drawn at (30, 30).
        final Bitmap output = image.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(output);
        final float centerX = output.getWidth() / 2f;
        final float centerY = output.getHeight() / 2f;
        canvas.drawBitmap(background, centerX - background.getWidth() / 2f, centerY - background.getHeight() / 2f, null);
        canvas.drawBitmap(overlay, centerX - overlay.getWidth() / 2f, centerY - overlay.getHeight() / 2f, null);
        return output;
    }

    public static void decorateButton(@NonNull FloatActionButton button, @NonNull Drawable icon, @ColorInt int color,
                                      boolean whiteIcon) {
        // Without whiteIcon the icon keeps its own colors.
        if (whiteIcon) {
            setDrawableColor(icon, Color.WHITE);
        }
        FloatActionButton.setActionDrawable(button, icon);
        button.setButtonBackground(color);
    }

    /**
     * alpha is 0–255, as Drawable.setAlpha takes it. For a FloatActionButton only its background
     * drawable changes, and the walk does not go into its children. Other ViewGroups are searched
     * recursively, and any other view is left alone.
     */
    public static void setButtonAlpha(@NonNull View button, int alpha) {
        if (button instanceof FloatActionButton) {
            final Drawable background = button.getBackground();
            if (background != null) {
                background.mutate().setAlpha(alpha);
            }
        } else if (button instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) button;
            for (int i = 0; i < group.getChildCount(); i++) {
                setButtonAlpha(group.getChildAt(i), alpha);
            }
        }
    }
}
