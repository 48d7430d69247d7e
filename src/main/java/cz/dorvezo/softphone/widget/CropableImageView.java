/*
 * Draws its image through a matrix made of a fit matrix followed by a user zoom matrix. The base
 * matrix fits the whole image, centered, into the view, and the zoom matrix collects pinch,
 * double-tap and drag changes. After each change the draw matrix is rebuilt, then both matrices
 * are shifted so the image either covers the view or is centered on each axis. mZoom mirrors the
 * scale held in the zoom matrix and stays between the minimum and maximum zoom. A new image or a
 * new view size resets everything to the minimum zoom.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image and lets the user zoom it (pinch, double tap) between the minimum and the
 * maximum zoom and move the zoomed image around, without leaving empty space at the edges.
 */
public class CropableImageView extends AppCompatImageView {

    /**
     * Maps the image's intrinsic bounds into the view at zoom 1.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User scale and pan applied after the base matrix, edge corrections included.
     */
    private final Matrix mZoomMatrix = new Matrix();
    /**
     * Rebuilt each time as base followed by zoom, then passed to setImageMatrix.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;
    /**
     * Scale currently held in the zoom matrix, relative to the fitted image.
     */
    private float mZoom = 1f;

    public CropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only affects drawing when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, returns to the minimum zoom. Otherwise it zooms to twice the
                // minimum, capped by the maximum; for example, min 1 and max 3 give zoom 2 around
                // the tap point.
                if (mZoom > mMinZoom) {
                    zoomBy(mMinZoom / mZoom, e.getX(), e.getY());
                } else {
                    zoomBy(Math.min(mMaxZoom, mMinZoom * 2f) / mZoom, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        // Does not change the current zoom; it only caps later zoom steps.
        mMaxZoom = maxZoom;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
        // mMinZoom is set first so that the clamp in zoomBy admits the new value; for example,
        // zoom 1 with a new minimum of 1.5 zooms by 1.5 around the view center.
        if (mZoom < minZoom) {
            zoomBy(minZoom / mZoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the super constructor may set the image before the matrices are initialised
        if (mBaseMatrix != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, default handling applies and no gesture is processed.
        if (getDrawable() == null) return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // keep the parent (e.g. a pager) from taking the gestures while zoomed in
        getParent().requestDisallowInterceptTouchEvent(mZoom > mMinZoom || event.getPointerCount() > 1);
        // Consumes every event so that the detectors see whole gestures.
        return true;
    }

    private void resetZoom() {
        final Drawable drawable = getDrawable();
        mBaseMatrix.reset();
        mZoomMatrix.reset();
        mZoom = 1f;
        // Needs a laid-out view and a drawable with positive intrinsic size; otherwise the base
        // matrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            // The starting zoom is the minimum zoom, applied around the view center.
            if (mMinZoom != 1f) {
                mZoomMatrix.postScale(mMinZoom, mMinZoom, getWidth() / 2f, getHeight() / 2f);
                mZoom = mMinZoom;
            }
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the target zoom and scales by the ratio actually reached; for example, zoom 2.5
        // with factor 2 and max 3 becomes 3 by applying 1.2.
        final float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * factor));
        final float applied = zoom / mZoom;
        mZoom = zoom;
        mZoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private void applyMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mZoomMatrix);
            final RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(rect);
            final float dx = edgeCorrection(rect.left, rect.right, getWidth());
            final float dy = edgeCorrection(rect.top, rect.bottom, getHeight());
            // The correction is also written into the zoom matrix, so the next gesture starts from
            // the corrected position.
            mZoomMatrix.postTranslate(dx, dy);
            mDrawMatrix.postTranslate(dx, dy);
        } else {
            // Without an image, the identity matrix is used.
            mDrawMatrix.reset();
        }
        setImageMatrix(mDrawMatrix);
    }

    private static float edgeCorrection(float start, float end, float size) {
        // Content no larger than the view is centered; for example, start 10, end 60 and size 100
        // give 15, so the content spans 25 to 75.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        // Larger content is pulled in so that no gap shows at an edge; start 30, end 230 and size
        // 100 give -30.
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
