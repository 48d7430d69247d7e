package cz.dorvezo.ali;

/**
 * Java peer of a native object: holds the native pointer (handle) as a long, 0 meaning none.
 * The value is assigned by the creator, typically the native code, see {@link JNI}.
 */
public class Pointer {
    @JNI
    long mPointer;

    protected Pointer() {
    }

    protected Pointer(long pointer) {
        mPointer = pointer;
    }
}
