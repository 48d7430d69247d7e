/*
 * Publishes the window's system bar insets and counts which lifecycle owners currently want the
 * system bars hidden. Construction installs a one-shot insets listener on the content view; it
 * posts the first non-zero insets to LiveData and then removes itself. hideSystemBars(owner) hides
 * the bars through the subclass, observes the owner and returns that LiveData.
 * restoreSystemBars(owner), or the owner's destruction, drops the owner, and the subclass restore
 * runs only once no owners remain. The per-version nested classes pick how insets are read and
 * consumed.
 */
package cz.dorvezo.util.systemUIcontroller;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type.InsetsType;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;

public abstract class SystemUIController implements DefaultLifecycleObserver {

    /**
     * Picked once for the class: API 30+ uses Api30, API 29 uses Api29, anything lower uses Api23.
     */
    private static final Api23 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? new Api30() :
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? new Api29() :
                    new Api23();

    private final MutableLiveData<SystemBarsInsets> mSystemBarsInsets = new MutableLiveData<>();
    /**
     * A set, so an owner that hides twice is counted once and released by a single restore.
     */
    private final Set<LifecycleOwner> mHideSystemBarsOwners = new HashSet<>();

    /**
     * getContentView is called from here, before subclass constructors run, so it must work
     * without subclass field initialisation.
     */
    public SystemUIController() {

        initializeInsets();
    }

    /**
     * Destroying an owner releases its hold, so bars do not stay hidden for an owner that never
     * called restore.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {

        restoreSystemBars(owner);
    }

    private void initializeInsets() {

        getContentView().setOnApplyWindowInsetsListener((view, insets) -> {
            SystemBarsInsets compat = API.createSystemBarsInsets(insets);
            // All-zero insets keep the listener installed to wait for a later dispatch; only
            // non-zero insets are published, and only once.
            if (compat.hasInsets()) {
                mSystemBarsInsets.setValue(compat);
                view.setOnApplyWindowInsetsListener(null);
            }
            
            // The insets are returned consumed in every case, so they are not dispatched on to
            // child views.
            return API.consumeWindowInsets(insets);
        });
    
        // requestApplyInsets only reaches a listener on an attached view, so otherwise the request
        // waits for the first attach and that one-shot listener removes itself.
        if (getContentView().isAttachedToWindow()) {
            getContentView().requestApplyInsets();
        } else {
            getContentView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                    view.removeOnAttachStateChangeListener(this);
                    view.requestApplyInsets();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {}
            });
        }
    }

    public abstract View getContentView();
    protected abstract void hideSystemBars();
    protected abstract void restoreSystemBars();

    /**
     * The subclass hide runs on every call, even when bars are already hidden; the returned
     * LiveData may still have no value.
     */
    public LiveData<SystemBarsInsets> hideSystemBars(LifecycleOwner owner) {

        hideSystemBars();
        owner.getLifecycle().addObserver(this);
        mHideSystemBarsOwners.add(owner);
        return mSystemBarsInsets;
    }

    /**
     * With owners A and B holding, restoring A leaves B so bars stay hidden; restoring B empties
     * the set and the subclass restore runs.
     */
    public void restoreSystemBars(LifecycleOwner owner) {

        owner.getLifecycle().removeObserver(this);
        mHideSystemBarsOwners.remove(owner);

        if (mHideSystemBarsOwners.isEmpty()) {
            restoreSystemBars();
        }
    }

    protected void setSystemBarsOverlay(Window window, boolean overlay) {

        WindowCompat.setDecorFitsSystemWindows(window, !overlay);
    }

    /**
     * Only an exact match of one of the three types has an effect; a combined mask such as
     * statusBars() | ime() changes no colour.
     */
    protected void setSystemBarsTransparent(Window window, @InsetsType int insetsType) {

        if (insetsType == WindowInsetsCompat.Type.statusBars()) {
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (insetsType == WindowInsetsCompat.Type.navigationBars()) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (insetsType == WindowInsetsCompat.Type.systemBars()) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    protected void hideSystemBars(Window window, @InsetsType int insetsType) {

        var controller = WindowCompat.getInsetsController(window, getContentView());
        // Hidden bars can be brought back briefly by a swipe from the edge.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(insetsType);
    }

    protected void showSystemBars(Window window, @InsetsType int insetsType) {

        var controller = WindowCompat.getInsetsController(window, getContentView());
        controller.show(insetsType);
    }

    public static class SystemBarsInsets {

        public final int insetLeft;
        public final int insetTop;
        public final int insetRight;
        public final int insetBottom;

        public SystemBarsInsets(int insetLeft, int insetTop, int insetRight, int insetBottom) {
            this.insetLeft = insetLeft;
            this.insetTop = insetTop;
            this.insetRight = insetRight;
            this.insetBottom = insetBottom;
        }
    
        /**
         * True when any side is positive: (0, 0, 0, 0) is false, (0, 63, 0, 0) is true.
         */
        private boolean hasInsets() {
            return insetLeft > 0 | insetRight > 0 | insetTop > 0 | insetBottom > 0;
        }
    }

    private static class Api23 {

        SystemBarsInsets createSystemBarsInsets(WindowInsets insets) {

            return new SystemBarsInsets(insets.getStableInsetLeft(), insets.getStableInsetTop(), insets.getStableInsetRight(), insets.getStableInsetBottom());
        }

        WindowInsets consumeWindowInsets(WindowInsets insets) {

            return insets.consumeSystemWindowInsets();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static class Api29 extends Api23 {

        @Override
        SystemBarsInsets createSystemBarsInsets(WindowInsets insets) {
            var stableInsets = insets.getStableInsets();
            return new SystemBarsInsets(stableInsets.left, stableInsets.top, stableInsets.right, stableInsets.bottom);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static class Api30 extends Api29 {

        @Override
        SystemBarsInsets createSystemBarsInsets(WindowInsets insets) {
            // Insets are read as if the bars were visible, so they stay non-zero while the bars
            // are hidden.
            var statusAndNavbarInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return new SystemBarsInsets(statusAndNavbarInsets.left, statusAndNavbarInsets.top, statusAndNavbarInsets.right, statusAndNavbarInsets.bottom);
        }

        @Override
        WindowInsets consumeWindowInsets(WindowInsets insets) {

            return WindowInsets.CONSUMED;
        }
    }
}
