package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A slider whose progress takes any value between 0 and max.
 */
public class ContinuousSlider extends BaseSlider {

    public ContinuousSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float progressForFraction(float fraction) {
        return fraction * getMax();
    }
}
