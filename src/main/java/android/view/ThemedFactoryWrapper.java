/*
 * Applies the same create-then-inject wrapping to the single-method LayoutInflater.Factory, with
 * the inflater and delegate fixed at construction.
 */
package android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

public class ThemedFactoryWrapper implements LayoutInflater.Factory, ResourceInjectMixin {


    public ThemedFactoryWrapper (@NonNull LayoutInflater inflater, @NonNull LayoutInflater.Factory factory){
        mInflater = inflater;
        mFactory = factory;
    }

    private final LayoutInflater mInflater;

    private final LayoutInflater.Factory mFactory;

    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The delegate builds the view first, and inject then sees that view along with the
        // original name, context and attributes.
        View view = mFactory.onCreateView(name, context, attrs);
        return inject(mInflater, view, name, context, attrs);
    }

}
