// Stand-in for the libsoftphone engine: facts about the engine build.
package cz.dorvezo.libsoftphone;

public final class SDK {
    private SDK() {
    }

    /** Whether the engine is a debug build (enables developer aids such as WebView debugging). */
    public static final boolean debug = false;
}
