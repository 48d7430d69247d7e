/*
 * Wraps a context so that its resources come from ResourcesProvider with
 * AndroidUtil.stringsHolder, and its assets are read through those same resources. The wrapped
 * resources are built on the first getResources call and then reused.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.ThemedResourcesWrapper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.res.ResourcesProvider;

/**
 * A context whose resources bring in the translations, like those of a {@link ThemedActivity}.
 */
public class ThemedContextWrapper extends ContextWrapper {
    private Resources mResources;

    public ThemedContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        if (mResources == null) {
            final Resources resources = super.getResources();
            // Resources that are already a ThemedResourcesWrapper are kept as they are, so
            // translations are never wrapped a second time.
            mResources = (resources instanceof ThemedResourcesWrapper)
                    ? resources : ResourcesProvider.create(resources, AndroidUtil.stringsHolder);
        }
        return mResources;
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from the same Resources object that getResources returns, not from the base
        // context.
        return getResources().getAssets();
    }
}
