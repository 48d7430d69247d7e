package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * A place in the code: a frame of the call stack of the thread that created it.
 * {@code new Location()} is the place where it was created, {@link #up()} is the caller of that place.
 */
public final class Location {
    private final StackTraceElement[] mStack;
    private final int mIndex;

    public Location() {
        // frame 0 is this constructor, frame 1 its caller
        this(new Throwable().getStackTrace(), 1);
    }

    private Location(StackTraceElement[] stack, int index) {
        mStack = stack;
        mIndex = index;
    }

    @NonNull
    public Location up() {
        return new Location(mStack, mIndex + 1);
    }

    @NonNull
    @Override
    public String toString() {
        if (mIndex >= mStack.length) return "<unknown location>";
        final StackTraceElement frame = mStack[mIndex];
        return frame.getClassName() + "." + frame.getMethodName()
                + "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
    }
}
