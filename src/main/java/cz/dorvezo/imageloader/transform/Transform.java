package cz.dorvezo.imageloader.transform;

import com.bumptech.glide.load.Transformation;

/**
 * A transformation of the loaded images, as the Glide transformations that perform it.
 */
public interface Transform<T> {
    Transformation<T>[] getArray();
}
