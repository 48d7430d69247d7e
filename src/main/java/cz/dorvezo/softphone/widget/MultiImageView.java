/*
 * Shows either a single drawable through the normal image view path or an array of drawables laid
 * out in cells, both clipped to a centered circle. The array and the image drawable are kept
 * mutually exclusive: a single loaded drawable, or any non-null setImageDrawable, clears the
 * array, while a result with several drawables clears the image. onDraw picks the path by whether
 * the array is set and non-empty.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.imageloader.ImageLoader;

/**
 * A round image of a conversation: one image, or the avatars of up to four of its parties in the segments of
 * the circle.
 */
public class MultiImageView extends AppCompatImageView implements ImageLoader.DrawablesLoadListener {

    private static final int MAX_IMAGES = 4;

    private final Path mClip = new Path();
    private Drawable[] mDrawables;

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    public void onDrawablesLoadingFinished(Drawable[] drawables) {
        // A single result is shown as an ordinary image; setImageDrawable also clears the array.
        if (drawables.length == 1) {
            mDrawables = null;
            setImageDrawable(drawables[0]);
            return;
        }
        // The array must be stored before setImageDrawable(null), because the override clears it
        // only for non-null drawables, so the null call keeps it. invalidate() then redraws with
        // the segments. An empty array draws nothing, since no image is set either.
        mDrawables = drawables;
        setImageDrawable(null);
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            mDrawables = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClip.reset();
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int save = canvas.save();
        // The circle clip also bounds the segments drawn below.
        canvas.clipPath(mClip);
        if (mDrawables == null || mDrawables.length == 0) {
            super.onDraw(canvas);
        } else {
            drawSegments(canvas);
        }
        canvas.restoreToCount(save);
    }

    private void drawSegments(Canvas canvas) {
        // Cells: 2 gives left and right halves, 3 gives a left half with the right half split into
        // top and bottom, 4 gives quadrants. With more than four drawables only the first four are
        // drawn, and a count of one fills the whole view.
        final int count = Math.min(mDrawables.length, MAX_IMAGES);
        final int width = getWidth();
        final int height = getHeight();
        final int halfWidth = width / 2;
        final int halfHeight = height / 2;
        final Rect[] cells;
        switch (count) {
            case 2:
                cells = new Rect[]{new Rect(0, 0, halfWidth, height), new Rect(halfWidth, 0, width, height)};
                break;
            case 3:
                cells = new Rect[]{new Rect(0, 0, halfWidth, height), new Rect(halfWidth, 0, width, halfHeight),
                        new Rect(halfWidth, halfHeight, width, height)};
                break;
            case 4:
                cells = new Rect[]{new Rect(0, 0, halfWidth, halfHeight), new Rect(halfWidth, 0, width, halfHeight),
                        new Rect(0, halfHeight, halfWidth, height), new Rect(halfWidth, halfHeight, width, height)};
                break;
            default:
                cells = new Rect[]{new Rect(0, 0, width, height)};
                break;
        }
        // Example for a 100x100 view with three drawables: the first cell is (0,0,50,100), so size
        // is 100 and the bounds are (-25,0,75,100), and the image's central 50-pixel strip shows
        // through the clip. A null entry leaves its cell empty.
        for (int i = 0; i < cells.length; i++) {
            final Drawable drawable = mDrawables[i];
            if (drawable == null) continue;
            final Rect cell = cells[i];
            // a square as large as the longer side of the cell, centered on it and clipped to it
            final int size = Math.max(cell.width(), cell.height());
            final int save = canvas.save();
            canvas.clipRect(cell);
            drawable.setBounds(cell.centerX() - size / 2, cell.centerY() - size / 2,
                    cell.centerX() + size / 2, cell.centerY() + size / 2);
            drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
