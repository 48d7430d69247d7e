/*
 * Wraps an existing AppCompatDelegate and passes every call to it unchanged, so a subclass can
 * intercept selected calls while the activity still drives a single delegate. Lifecycle callbacks,
 * content view setup, window features, theming and night mode all reach the base in the order the
 * host calls them. The wrapper holds no state beyond the base reference. A subclass that overrides
 * a lifecycle method must still call through, or the base misses that step of its lifecycle.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

/**
 * An {@link AppCompatDelegate} that forwards everything to another delegate, so that a subclass
 * can change a part of its behaviour. It lives in this package because the constructor of
 * {@link AppCompatDelegate} is not visible elsewhere.
 */
public class AppCompatDelegateWrapper extends AppCompatDelegate {
    /**
     * The delegate doing the real work; set once in the constructor and never replaced.
     */
    private final AppCompatDelegate mBase;

    public AppCompatDelegateWrapper(@NonNull AppCompatDelegate base) {
        // Nothing is initialised here; the base must already be fully created by the caller and is
        // used as is.
        mBase = base;
    }

    @Nullable
    @Override
    public ActionBar getSupportActionBar() {
        return mBase.getSupportActionBar();
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        mBase.setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mBase.getMenuInflater();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is null on first creation and carries the state written by
        // onSaveInstanceState when the activity is re-created.
        mBase.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        mBase.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mBase.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        mBase.onStart();
    }

    @Override
    public void onStop() {
        mBase.onStop();
    }

    @Override
    public void onPostResume() {
        mBase.onPostResume();
    }

    @Override
    public void setTheme(int themeResId) {
        mBase.setTheme(themeResId);
    }

    @Nullable
    @Override
    public <T extends View> T findViewById(int id) {
        // The generic return type is inferred at the call site, so a wrong view type fails with
        // ClassCastException at the caller, not here.
        return mBase.findViewById(id);
    }

    @Override
    public void setContentView(View v) {
        mBase.setContentView(v);
    }

    @Override
    public void setContentView(int resId) {
        // Inflating the layout and installing it in the window both happen in the base.
        mBase.setContentView(resId);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        mBase.setContentView(v, lp);
    }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams lp) {
        mBase.addContentView(v, lp);
    }

    @Override
    public void attachBaseContext(Context context) {
        mBase.attachBaseContext(context);
    }

    @NonNull
    @Override
    public Context attachBaseContext2(@NonNull Context context) {
        // The caller must use the returned context, which may differ from the one passed in, as
        // the activity's base context.
        return mBase.attachBaseContext2(context);
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        mBase.setTitle(title);
    }

    @Override
    public void invalidateOptionsMenu() {
        mBase.invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        mBase.onDestroy();
    }

    @Nullable
    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return mBase.getDrawerToggleDelegate();
    }

    @Override
    public boolean requestWindowFeature(int featureId) {
        // Returns whether the base accepted the feature request.
        return mBase.requestWindowFeature(featureId);
    }

    @Override
    public boolean hasWindowFeature(int featureId) {
        return mBase.hasWindowFeature(featureId);
    }

    @Nullable
    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        // Returns null when the base did not start an action mode.
        return mBase.startSupportActionMode(callback);
    }

    @Override
    public void installViewFactory() {
        mBase.installViewFactory();
    }

    @Override
    public View createView(@Nullable View parent, String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The base decides whether to substitute a compat widget for the tag name and context
        // given.
        return mBase.createView(parent, name, context, attrs);
    }

    @Override
    public void setHandleNativeActionModesEnabled(boolean enabled) {
        mBase.setHandleNativeActionModesEnabled(enabled);
    }

    @Override
    public boolean isHandleNativeActionModesEnabled() {
        return mBase.isHandleNativeActionModesEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mBase.onSaveInstanceState(outState);
    }

    @Override
    public boolean applyDayNight() {
        // Returns whether the base applied a day/night change.
        return mBase.applyDayNight();
    }

    @Override
    public void setLocalNightMode(int mode) {
        // The mode is stored by the base and applies to this delegate only.
        mBase.setLocalNightMode(mode);
    }

    @Override
    public int getLocalNightMode() {
        return mBase.getLocalNightMode();
    }
}
