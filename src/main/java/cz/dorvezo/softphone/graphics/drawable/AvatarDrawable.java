/*
 * Draws a circle filled either with a photo, through a bitmap shader, or with a solid color plus
 * up to two initials. onBoundsChange scales and centers the photo so that its shorter side fills
 * the circle. The color comes from hashing a key into a fixed palette, so equal keys always get
 * equal colors. Static helpers build the drawable, render drawables into bitmaps and pick colors
 * for stream parties.
 */
package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.util.Units;

/**
 * A round avatar: the photo cropped to a circle, or the initials of the name on a color picked from the
 * party's key (the same party gets the same color everywhere).
 */
public class AvatarDrawable extends Drawable {

    /**
     * Sixteen palette entries, indexed by the key's hash.
     */
    private static final int[] COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33, 0xFFFB8C00, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A,
    };
    /**
     * The size in dp reported by an avatar without a photo when an application context exists.
     */
    private static final int DEFAULT_SIZE_DP = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap mBitmap;
    private final String mInitials;
    private final Matrix mShaderMatrix = new Matrix();

    private AvatarDrawable(@NonNull Bitmap bitmap) {
        mBitmap = bitmap;
        mInitials = null;
        // With CLAMP, edge pixels are stretched outside the bitmap, but the circle never reaches
        // them because the scaled bitmap covers it.
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    private AvatarDrawable(@Nullable String name, @Nullable String key) {
        mBitmap = null;
        mInitials = getInitials(name);
        // The key chooses the color when present and the name otherwise, so a party with a key
        // keeps its color when its name changes.
        mPaint.setColor(pickColor(TextUtils.isEmpty(key) ? name : key));
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Drawable getDrawableFromBitmap(@NonNull Bitmap bitmap) {
        return new AvatarDrawable(bitmap);
    }

    public static Drawable getDrawableFromBitmap(@Nullable Bitmap bitmap, @Nullable String name, @Nullable String key) {
        return bitmap != null ? new AvatarDrawable(bitmap) : new AvatarDrawable(name, key);
    }

    public static Drawable getDefaultGroupImage(@Nullable String name, @Nullable String key) {
        return new AvatarDrawable(name, key);
    }

    public static Bitmap getDefaultNotificationBitmap(@Nullable String name, @Nullable String key, int size) {
        final AvatarDrawable drawable = new AvatarDrawable(name, key);
        // Renders the initials avatar into a new square ARGB bitmap that is size pixels on each
        // side.
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    public static int pickColor(@NonNull StreamParty party) {
        final String key = party.getCurrentTransportUri();
        // The transport URI is used first and the display name is the fallback, the same rule the
        // constructor applies to key and name.
        return pickColor(TextUtils.isEmpty(key) ? party.displayName : key);
    }

    private static int pickColor(@Nullable String key) {
        if (TextUtils.isEmpty(key)) return COLORS[0];
        // The remainder of a negative hash is negative, and abs brings it into range: a hash of
        // -17 gives -1 and so index 1. An empty key always gets the first color.
        return COLORS[Math.abs(key.hashCode() % COLORS.length)];
    }

    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // An initials avatar without a context reports -1, so sizes fall back to 1 px. The bounds
        // are restored after drawing so the caller's layout of the drawable is untouched.
        final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }

    private static String getInitials(@Nullable String name) {
        if (name == null) return "";
        final StringBuilder initials = new StringBuilder();
        // Takes the first code point of each whitespace-separated word, skipping words that start
        // with neither a letter nor a digit, and stops at two; the result is upper-cased in the
        // default locale, so "john (work) smith" gives "JS".
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            final int codePoint = word.codePointAt(0);
            if (!Character.isLetterOrDigit(codePoint)) continue;
            initials.appendCodePoint(codePoint);
            if (initials.length() >= 2) break;
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        if (mBitmap != null) {
            final float size = Math.min(bounds.width(), bounds.height());
            // The shorter bitmap side is matched to the shorter bounds side and the image is
            // centered: a 200 by 100 photo in 50 by 50 bounds gets scale 0.5 and offset (-25, 0),
            // cropping its sides.
            final float scale = size / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
            mShaderMatrix.setScale(scale, scale);
            mShaderMatrix.postTranslate(bounds.exactCenterX() - mBitmap.getWidth() * scale / 2f,
                    bounds.exactCenterY() - mBitmap.getHeight() * scale / 2f);
            mPaint.getShader().setLocalMatrix(mShaderMatrix);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        final float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
        if (!TextUtils.isEmpty(mInitials)) {
            // Text size is 0.8 of the radius, so the initials scale with the circle.
            mTextPaint.setTextSize(radius * 0.8f);
            // Ascent is negative, so subtracting half of descent plus ascent centers the glyphs
            // vertically on the circle's center.
            final float baseline = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mInitials, bounds.exactCenterX(), baseline, mTextPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Returning -1 means the drawable has no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : (AndroidUtil.hasContext() ? Units.dp(DEFAULT_SIZE_DP) : -1);
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : (AndroidUtil.hasContext() ? Units.dp(DEFAULT_SIZE_DP) : -1);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints follow the alpha, so the fill and the initials fade together.
        mPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
