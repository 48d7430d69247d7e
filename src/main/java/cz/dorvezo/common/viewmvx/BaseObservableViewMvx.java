/*
 * Holds a view's root and its listener set, and resolves context, views, colours, drawables and
 * strings through that root. setRootView has to be called before any of these helpers, because
 * each of them dereferences mRootView.
 */
package cz.dorvezo.common.viewmvx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base implementation of {@link ObservableViewMvx}: keeps the root view and the listeners.
 *
 * @param <L> the listener type
 */
public abstract class BaseObservableViewMvx<L> implements ObservableViewMvx<L> {

    /**
     * Copy-on-write set: a listener added twice is kept once, and iterating getListeners works on
     * a snapshot, so a listener may unregister while it is being notified.
     */
    private final Set<L> mListeners = new CopyOnWriteArraySet<>();
    private View mRootView;

    @Override
    public View getRootView() {
        return mRootView;
    }

    protected void setRootView(View rootView) {
        mRootView = rootView;
    }

    @Override
    public final void registerListener(L listener) {
        mListeners.add(listener);
    }

    @Override
    public final void unregisterListener(L listener) {
        mListeners.remove(listener);
    }

    protected Set<L> getListeners() {
        return Collections.unmodifiableSet(mListeners);
    }

    protected Context getContext() {
        return mRootView.getContext();
    }

    protected <T extends View> T findViewById(@IdRes int id) {
        return mRootView.findViewById(id);
    }

    protected int getColor(@ColorRes int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    protected Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(getContext(), id);
    }

    protected String getString(@StringRes int id, Object... formatArgs) {
        // Resolves through the root view's context, with formatArgs filling the string's format
        // specifiers.
        return getContext().getString(id, formatArgs);
    }
}
