/*
 * Supplies a single Glide CircleCrop step as the transform for loaded bitmaps.
 */
package cz.dorvezo.imageloader.transform;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops the image to a circle.
 */
public class Circular implements Transform<Bitmap> {

    /**
     * A generic array cannot be created directly, hence the raw array and the warning suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Transformation<Bitmap>[] getArray() {
        return new Transformation[]{new CircleCrop()};
    }
}
