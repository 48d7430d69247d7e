/*
 * Wraps an inflater's Factory2 so that every view it creates, through either callback form, is
 * first built by the wrapped factory and then handed to inject together with the inflater given at
 * construction.
 */
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThemedFactory2Wrapper implements LayoutInflater.Factory2, ResourceInjectMixin {
    public ThemedFactory2Wrapper (@NonNull LayoutInflater inflater, @NonNull LayoutInflater.Factory2 factory){
        mInflater = inflater;
        mFactory = factory;
    }

    private final LayoutInflater mInflater;

    private final LayoutInflater.Factory2 mFactory;

    @Override
    public View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The delegate's result, possibly null, goes to inject unchanged, and the wrapper adds no
        // check of its own.
        View view = mFactory.onCreateView(parent, name, context, attrs);
        return inject(mInflater, view, name, context, attrs);
    }

    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        View view = mFactory.onCreateView(name, context, attrs);
        return inject(mInflater, view, name, context, attrs);
    }
}
