package cz.dorvezo.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ThemedFactory2Wrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateWrapper;
import androidx.core.view.LayoutInflaterCompat;

/**
 * The delegate of {@link ThemedActivity}: views inflated by the activity are created by the
 * AppCompat delegate and then get their texts (text, hint, content description...) resolved
 * through the activity's translated resources, see {@link android.view.ResourceInjectMixin}.
 */
public class ThemedAppCompatDelegate extends AppCompatDelegateWrapper {
    private final AppCompatActivity mActivity;

    public ThemedAppCompatDelegate(@NonNull AppCompatActivity activity, @NonNull AppCompatDelegate base) {
        super(base);
        mActivity = activity;
    }

    @Override
    public void installViewFactory() {
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        if (inflater.getFactory() == null) {
            LayoutInflaterCompat.setFactory2(inflater, new ThemedFactory2Wrapper(inflater, new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
                    return createView(parent, name, context, attrs);
                }

                @Override
                public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
                    return createView(null, name, context, attrs);
                }
            }));
        }
    }
}
