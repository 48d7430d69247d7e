package cz.dorvezo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The root of an activity's content that holds the content view, so that the theme is applied to all of it.
 */
public class ContentContainer extends FrameLayout {

    private final View mContentView;

    public ContentContainer(Context context, View contentView) {
        super(context);
        mContentView = contentView;
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return mContentView;
    }
}
