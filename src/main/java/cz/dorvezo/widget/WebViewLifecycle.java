package cz.dorvezo.widget;

/**
 * The lifecycle calls a web view takes from the fragment or activity that shows it.
 */
public interface WebViewLifecycle {
    void onResume();

    void onPause();
}
