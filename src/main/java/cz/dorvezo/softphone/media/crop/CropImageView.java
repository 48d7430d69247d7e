/*
 * Fits a bitmap, rotated by mRotation, into the view through one matrix built in updateLayout.
 * updateLayout also records where the image lands in mImageRect and resets the crop rectangle to
 * cover it. Touches on the edges, corners or inside of the crop rectangle resize or move it within
 * mImageRect. getResult maps the crop rectangle from view pixels back to the rotated bitmap.
 * Nothing is drawn until initialize gives a bitmap, and every rotation, reset or size change
 * discards the user's crop.
 */
package cz.dorvezo.softphone.media.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Shows a bitmap fitted into the view with a crop rectangle the user can move and resize by its edges and corners.
 * The image can be rotated by right angles; {@link #getResult()} returns the cropped part of the rotated image.
 */
public class CropImageView extends View
{
	/**
	 * Edge flags are bits, so a corner is two of them, for example EDGE_LEFT | EDGE_TOP = 3; MOVE
	 * is only ever used alone.
	 */
	private static final int EDGE_LEFT = 1;
	private static final int EDGE_TOP = 2;
	private static final int EDGE_RIGHT = 4;
	private static final int EDGE_BOTTOM = 8;
	private static final int MOVE = 16;

	/**
	 * The sizes below are given in dp and converted to pixels with the screen density.
	 */
	private final float mDensity = getResources().getDisplayMetrics().density;
	private final float mTouchRadius = 24 * mDensity;
	private final float mMinCropSize = 48 * mDensity;
	private final float mImagePadding = 16 * mDensity;

	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap mBitmap;
	private int mInitialRotation;
	/**
	 * Kept in 0..359 by normalize; reset returns it to mInitialRotation.
	 */
	private int mRotation;

	private final Matrix mMatrix = new Matrix();
	/**
	 * Bounds of the drawn image in view pixels. It stays empty while there is no bitmap or no
	 * size, and onDraw, onTouchEvent and getResult treat that as not ready.
	 */
	private final RectF mImageRect = new RectF();
	/**
	 * In view pixels; moveBy keeps it inside mImageRect.
	 */
	private final RectF mCropRect = new RectF();

	private int mTouchMode;
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context)
	{
		this(context, null);
	}

	public CropImageView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		mShadePaint.setColor(0x99000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * mDensity);
		mHandlePaint.setColor(Color.WHITE);
	}

	public void initialize(Bitmap bitmap, int rotation)
	{
		mBitmap = bitmap;
		// Negative and large angles are folded in, so -90 becomes 270.
		mInitialRotation = normalize(rotation);
		reset();
	}

	public void reset()
	{
		mRotation = mInitialRotation;
		updateLayout();
	}

	public void rotate(int degrees)
	{
		// Rotating starts a new layout, so the crop rectangle goes back to the whole image.
		mRotation = normalize(mRotation + degrees);
		updateLayout();
	}

	@Nullable
	public Bitmap getResult()
	{
		if (mBitmap == null || mImageRect.isEmpty()) {
			return null;
		}

		Matrix rotation = new Matrix();
		rotation.setRotate(mRotation);
		// The whole bitmap is rotated first so the crop is cut in the orientation shown; at 90 or
		// 270 degrees its width and height swap.
		Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), rotation, true);

		// View-to-bitmap scale: a rotated width of 2000 px shown 500 px wide gives 4, so a crop
		// starting 50 px into the image starts at pixel 200.
		float scale = rotated.getWidth() / mImageRect.width();
		// Clamping keeps the origin inside the bitmap and the size between 1 and the remaining
		// pixels, so rounding cannot push the area outside the bitmap.
		int left = clamp(Math.round((mCropRect.left - mImageRect.left) * scale), 0, rotated.getWidth() - 1);
		int top = clamp(Math.round((mCropRect.top - mImageRect.top) * scale), 0, rotated.getHeight() - 1);
		int width = clamp(Math.round(mCropRect.width() * scale), 1, rotated.getWidth() - left);
		int height = clamp(Math.round(mCropRect.height() * scale), 1, rotated.getHeight() - top);

		return Bitmap.createBitmap(rotated, left, top, width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout();
	}

	private void updateLayout()
	{
		// Emptied first so an early return leaves the view not ready.
		mImageRect.setEmpty();
		mCropRect.setEmpty();
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			invalidate();
			return;
		}

		// At 90 or 270 degrees the shown width is the bitmap height, and the shown height is the
		// bitmap width.
		boolean sideways = mRotation % 180 != 0;
		float imageWidth = sideways ? mBitmap.getHeight() : mBitmap.getWidth();
		float imageHeight = sideways ? mBitmap.getWidth() : mBitmap.getHeight();
		// At least 1 so padding larger than the view cannot make the scale zero or negative.
		float availableWidth = Math.max(1, getWidth() - 2 * mImagePadding);
		float availableHeight = Math.max(1, getHeight() - 2 * mImagePadding);
		// Fits the whole image. A 4000x3000 bitmap at 90 degrees in a 1080x1920 view at density 3
		// has 984x1824 available, giving min(984/3000, 1824/4000) = 0.328.
		float scale = Math.min(availableWidth / imageWidth, availableHeight / imageHeight);

		mMatrix.reset();
		// Order matters: center the bitmap on the origin, rotate it about its center, scale it,
		// then move it to the view center, so the image is centered at any rotation.
		mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
		mMatrix.postRotate(mRotation);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);

		mImageRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		// Mapping the bitmap bounds through the same matrix gives the on-screen image rectangle,
		// which the crop rectangle then copies.
		mMatrix.mapRect(mImageRect);
		mCropRect.set(mImageRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mBitmap == null || mImageRect.isEmpty()) {
			return;
		}

		canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

		// Four shade bands around the crop. Top and bottom span the image width, while left and
		// right cover only the crop height, so the bands do not overlap.
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mShadePaint);
		canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
		canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
		canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mShadePaint);

		canvas.drawRect(mCropRect, mBorderPaint);
		float handleRadius = 5 * mDensity;
		canvas.drawCircle(mCropRect.left, mCropRect.top, handleRadius, mHandlePaint);
		canvas.drawCircle(mCropRect.right, mCropRect.top, handleRadius, mHandlePaint);
		canvas.drawCircle(mCropRect.left, mCropRect.bottom, handleRadius, mHandlePaint);
		canvas.drawCircle(mCropRect.right, mCropRect.bottom, handleRadius, mHandlePaint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Before layout no touch is taken; returning false on the down event means the rest of
		// that gesture is not delivered.
		if (mCropRect.isEmpty()) {
			return false;
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTouchMode = getTouchMode(x, y);
				mLastX = x;
				mLastY = y;
				if (mTouchMode != 0) {
					// Stops a scrolling parent from taking over the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// A down that hits nothing returns false so the touch can reach other views.
				return mTouchMode != 0;
			case MotionEvent.ACTION_MOVE:
				if (mTouchMode != 0) {
					moveBy(x - mLastX, y - mLastY);
					mLastX = x;
					mLastY = y;
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTouchMode = 0;
				return true;
		}
		return false;
	}

	private int getTouchMode(float x, float y)
	{
		// A touch farther than mTouchRadius outside the crop rectangle hits nothing.
		if (x < mCropRect.left - mTouchRadius || x > mCropRect.right + mTouchRadius
				|| y < mCropRect.top - mTouchRadius || y > mCropRect.bottom + mTouchRadius) {
			return 0;
		}

		int mode = 0;
		// Left is tested before right and top before bottom. When the crop is narrower than two
		// touch radii, as at the 48 dp minimum with a 24 dp radius, a touch in the middle takes
		// the left or top edge.
		if (Math.abs(x - mCropRect.left) <= mTouchRadius) mode |= EDGE_LEFT;
		else if (Math.abs(x - mCropRect.right) <= mTouchRadius) mode |= EDGE_RIGHT;
		if (Math.abs(y - mCropRect.top) <= mTouchRadius) mode |= EDGE_TOP;
		else if (Math.abs(y - mCropRect.bottom) <= mTouchRadius) mode |= EDGE_BOTTOM;

		if (mode == 0 && mCropRect.contains(x, y)) {
			mode = MOVE;
		}
		return mode;
	}

	private void moveBy(float dx, float dy)
	{
		if (mTouchMode == MOVE) {
			// The delta is clamped so the rectangle stays inside the image; with the crop 10 px
			// right of the image's left edge, dx = -30 becomes -10.
			dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
			dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
			mCropRect.offset(dx, dy);
			return;
		}

		// The minimum is capped by the image size, so a small image can still be cropped.
		float minWidth = Math.min(mMinCropSize, mImageRect.width());
		float minHeight = Math.min(mMinCropSize, mImageRect.height());
		if ((mTouchMode & EDGE_LEFT) != 0) {
			// Each dragged edge stays inside the image and at least the minimum size away from the
			// opposite edge.
			mCropRect.left = Math.max(mImageRect.left, Math.min(mCropRect.right - minWidth, mCropRect.left + dx));
		}
		if ((mTouchMode & EDGE_RIGHT) != 0) {
			mCropRect.right = Math.min(mImageRect.right, Math.max(mCropRect.left + minWidth, mCropRect.right + dx));
		}
		if ((mTouchMode & EDGE_TOP) != 0) {
			mCropRect.top = Math.max(mImageRect.top, Math.min(mCropRect.bottom - minHeight, mCropRect.top + dy));
		}
		if ((mTouchMode & EDGE_BOTTOM) != 0) {
			mCropRect.bottom = Math.min(mImageRect.bottom, Math.max(mCropRect.top + minHeight, mCropRect.bottom + dy));
		}
	}

	private static int normalize(int degrees)
	{
		// Java's % keeps the sign, hence the added 360: -90 % 360 = -90, plus 360 gives 270, and %
		// 360 leaves 270; 450 gives 90.
		return ((degrees % 360) + 360) % 360;
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
