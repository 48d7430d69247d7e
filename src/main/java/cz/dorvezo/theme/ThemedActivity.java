/*
 * Wraps each content view in a ContentContainer and applies the current Theme to it in a pass
 * posted to AndroidUtil.handler. The pass sets the status bar color and icon appearance first and
 * calls onThemed last. applyTheme runs when content is set and when the options panel menu is
 * built, and does nothing until a content view exists. Resources come from a lazily created
 * ResourcesProvider, so string lookups pass through translations. The base context is localized in
 * attachBaseContext, and the AppCompat delegate is wrapped once in ThemedAppCompatDelegate.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.ContentContainer;

/**
 * Wrapper over platform Activity with theme support.
 *
 * @see Theme
 */
public abstract class ThemedActivity extends AppCompatActivity {

    /**
     * Chosen once per instance by platform level: O and above get Api26, older levels get Api23.
     */
    private final Api23 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Api26() : new Api23();

    public class Api23 {
        /**
         * Localizes the base context and, on this path, also pushes the localized configuration as
         * the activity's override configuration before super.attachBaseContext receives the
         * context.
         */
        public Context applyLocale(Context base) {
            Context ctx = LocaleUtil.apply(base);
            applyOverrideConfiguration(ctx.getResources().getConfiguration());
            return ctx;
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public class Api26 extends Api23 {

        /**
         * From O on, only the localized context is returned and no override configuration is
         * applied.
         */
        @Override
        public Context applyLocale(Context base) {
            return LocaleUtil.apply(base);
        }
    }

    private ContentContainer mContentContainer;
    private View mContentView;
    /**
     * True from posting a theme pass until that pass runs, and while true no further pass is
     * posted.
     */
    private boolean mApplyingTheme;
    private Resources mResources;
    private AppCompatDelegate mDelegate;

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only the options panel triggers a theme pass; other panel features go straight to super.
        if (Window.FEATURE_OPTIONS_PANEL == featureId) {
            applyTheme();
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    public ContentContainer getContentContainer() {
        return mContentContainer;
    }

    /**
     * Adds container for themed content
     */
    private ContentContainer setContentViewInContainer(View view) {
        // mContentView keeps the caller's view, while the container is what super.setContentView
        // receives, and the view is tagged with this activity under R.id.activity.
        mContentView = view;
        view.setTag(R.id.activity, this);
        mContentContainer = new ContentContainer(this, view);
        applyTheme();
        return mContentContainer;
    }

    /**
     * Applies all themes to the activity
     */
    public void applyTheme() {
        // Skips when a pass is already pending, when no content has been set yet, or when the
        // application is running and the Instance state reports termination. Because the work is
        // posted, calls made before it runs return early and collapse into one pass. The flag is
        // cleared inside the runnable just before onThemed, which allows the next request.
        if (mApplyingTheme || mContentContainer == null || (Application.isRunning() && Instance.State.isTerminating())) {
            return;
        }
        AndroidUtil.handler.post(() -> {
            setDefaultSystemBarColors();
            Theme.instance().apply(mContentContainer);
            mApplyingTheme = false;
            onThemed();
        });
        mApplyingTheme = true;
    }

    public void setDefaultSystemBarColors() {
        // Any non-zero alpha in the "@status_bar" color is forced to 255 keeping RGB, e.g.
        // 0x80336699 becomes 0xFF336699. An alpha of exactly 0 switches to a translucent bar drawn
        // over the content instead.
        int statusBarColorInt = Theme.getColorInt("@status_bar");
        if (Color.alpha(statusBarColorInt) != 0) {
            // make the color fully opaque
            setStatusBarColor(Color.argb(255, Color.red(statusBarColorInt), Color.green(statusBarColorInt), Color.blue(statusBarColorInt)));
        } else {
            setStatusBarTranslucent(getWindow());
        }
    }

    protected static final double LIGHT_STATUS_BAR_LUMINANCE_THRESHOLD = 0.5;

    /**
     * Lets the content draw behind the status bar and gives the status bar
     * a semi-transparent color.
     *
     * @param window the window we want to make setStatusBar translucent.
     */
    public void setStatusBarTranslucent(Window window) {
        // With decor fitting disabled, content extends under the system bars, so layouts have to
        // handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(getColor(R.color.semitransparent_system_bars_color));
    }

    /**
     * Sets the color of the status bar and the icon color according to it.
     *
     * <p>If the requested color is dark, the status bar icons should be
     * light, and vice versa.
     *
     * @param color the requested color.
     */
    public final void setStatusBarColor(int color) {
        // Luminance below 0.5 counts as dark. Black (0.0) gives light icons via
        // setAppearanceLightStatusBars(false), and white (1.0) gives dark icons via true.
        boolean isDark = isDark(color);
        WindowInsetsControllerCompat controllerCompat = WindowCompat.getInsetsController(getWindow(), getContentView());
        controllerCompat.setAppearanceLightStatusBars(!isDark);
        getWindow().setStatusBarColor(color);
    }

    private boolean isDark(int color) {
        return ColorUtils.calculateLuminance(color) < LIGHT_STATUS_BAR_LUMINANCE_THRESHOLD;
    }

    // called to hook-up activity after theme was applied
    public void onThemed() {
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating with a null root means the root's layout params are not resolved against a
        // parent; the view then goes through setContentView(View) to be wrapped.
        View view = inflater.inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // Both overloads hand the platform the container rather than the view and trigger a theme
        // pass.
        super.setContentView(setContentViewInContainer(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(setContentViewInContainer(view), params);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Forwards all resources {@link #getResources() requests} into the provider.
     */
    @Override
    public android.content.res.Resources getResources() {
        // Created on the first call from the base context's resources and
        // AndroidUtil.stringsHolder, then reused for the activity's lifetime.
        if (mResources == null) {
            mResources = ResourcesProvider.create(getBaseContext().getResources(), AndroidUtil.stringsHolder);
        }
        return mResources;
    }

    /**
     * Tweaked version of {@link android.app.Activity#getAssets()}
     *
     * @return assets behind Android resources
     */
    @Override
    public AssetManager getAssets() {
        // Assets come from the provider rather than the base context, so they stay consistent with
        // getResources.
        return getResources().getAssets();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // API picks the locale strategy that matches the platform level.
        super.attachBaseContext(API.applyLocale(newBase));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // After super builds the context menu, fonts are applied to it through ViewUtil.API.
        ViewUtil.API.applyFontToMenu(menu, true);
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Wrapped once on the first request and cached, so later AppCompat calls go through the
        // same ThemedAppCompatDelegate.
        if (mDelegate == null) {
            mDelegate = new ThemedAppCompatDelegate(this, super.getDelegate());
        }
        return mDelegate;
    }

}
