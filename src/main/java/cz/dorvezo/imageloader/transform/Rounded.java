/*
 * Supplies a center crop followed by per-corner rounding to Glide, using the four radii fixed at
 * construction.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;

/**
 * Center crop with rounded corners; radii in pixels, clockwise from the top left corner.
 */
public class Rounded implements Transform<Bitmap> {

    private final int[] mRounding;

    public Rounded(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        mRounding = new int[]{topLeft, topRight, bottomRight, bottomLeft};
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change what later getArray
     * calls build.
     */
    public int[] getRounding() {
        return mRounding;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Transformation<Bitmap>[] getArray() {
        // Cropping runs first, so the corners are rounded on the cropped bitmap's edges.
        return new Transformation[]{new CenterCrop(),
                new GranularRoundedCorners(mRounding[0], mRounding[1], mRounding[2], mRounding[3])};
    }
}
