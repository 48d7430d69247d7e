/*
 * Holds a mutable width and height whose equality and hash ignore orientation by comparing the
 * smaller and the larger dimension, so 640x480 equals 480x640.
 */
package cz.dorvezo.libsoftphone.internal.video;

import cz.dorvezo.ali.JNI;

public class VideoSize {
    @JNI
    private int mWidth = 0;
    @JNI
    private int mHeight = 0;

    @JNI
    public VideoSize() {
    }

    public VideoSize(VideoSize other) {
        mWidth = other.mWidth;
        mHeight = other.mHeight;
    }

    public VideoSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void set(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Gives the smaller of the two stored values, so both 640x480 and 480x640 yield 480;
     * getActualHeight yields the larger, 640.
     */
    public int getActualWidth() {
        return Math.min(mWidth, mHeight);
    }

    public int getActualHeight() {
        return Math.max(mWidth, mHeight);
    }

    @Override
    @JNI
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        VideoSize videoSize = (VideoSize) object;
        if (getActualWidth() != videoSize.getActualWidth())
            return false;
        return getActualHeight() == videoSize.getActualHeight();
    }

    @Override
    @JNI
    public int hashCode() {
        // Uses the same normalized values as equals, so sizes that compare equal in either
        // orientation also hash alike.
        return getActualWidth() * 31 + getActualHeight();
    }

    /**
     * Swaps the fields when width exceeds height, so afterwards they match getActualWidth and
     * getActualHeight; 640x480 becomes 480x640.
     */
    public void fixToActual() {
        int width = mWidth;
        int height = mHeight;
        if (width > height) {
            mHeight = width;
            mWidth = height;
        }
    }
}
