/*
 * A vertical compound view that inflates a layout holding a floating action button and a title,
 * sets the icon, background colour and title from XML attributes when constructed, and then passes
 * drawable, background, animation and click calls on to the inner button. Background changes and
 * stopping the animation both reapply a fixed alpha. adjustDimensions rescales button, margin,
 * icon and text by one factor.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Util;

public class CallControlButton extends LinearLayout {

    /**
     * 204 of 255 gives 80% opacity.
     */
    public static final int BUTTON_ALPHA = 204;

    private final TextView mActionTitleView;
    private final FloatActionButton mActionButton;
    /**
     * Set only from the attribute in init; later setButtonBackground calls leave it unchanged, so
     * getColor reports the XML colour.
     */
    private int mColor;

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        // Inflation must come first, since the two findViewById lookups below search the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.call_control_button, this);

        mActionButton = findViewById(R.id._action_btn);
        mActionTitleView = findViewById(R.id._action_title);

        setClickable(true);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.CallControlButton);
        int backgroundDefault = AndroidUtil.getColor(R.color.white_color);
        mColor = attr.getColor(R.styleable.CallControlButton_actionBackgroundColor, backgroundDefault);

        setActionDrawable(AndroidUtil.getDrawable(attr.getResourceId(R.styleable.CallControlButton_actionDrawable, R.drawable.ic_pause_48dp)));
        setButtonBackground(mColor);
        // The actionTitle attribute is expected here, because the -1 fallback is not a resource id
        // that getString can resolve.
        setActionTitle(getResources().getString(attr.getResourceId(R.styleable.CallControlButton_actionTitle, -1)));

        // Recycled only after every attribute read above.
        attr.recycle();
    }

    public void setActionDrawable(Drawable drawable) {
        mActionButton.setLayoutDimensions(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mActionButton.setIconDrawable(drawable);
    }

    public void setButtonBackground(int background) {
        mActionButton.setButtonBackground(background);

        // Change alpha value of background to make the button little bit transparent
        DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
    }

    public void setActionTitle(String actionTitle) {
        mActionTitleView.setText(actionTitle);
    }

    // With TalkBack on, the whole control takes the click and forwards it as a click on the action button
    @Override
    public void setOnClickListener(OnClickListener l) {
        boolean isTalkBackEnabled = Util.isTalkBackEnabled();
        // TalkBack is checked only when a listener is set, so a later change takes effect on the
        // next call.
        OnClickListener proxyOnClickListener = !isTalkBackEnabled ? null : view -> l.onClick(mActionButton);

        super.setOnClickListener(proxyOnClickListener);
        // Exactly one of the two views gets the listener, and the other is cleared to null.
        mActionButton.setOnClickListener(isTalkBackEnabled ? null : l);
    }

    public void playBackgroundAnimation() {
        mActionButton.playBackgroundAnimation();
    }

    public void playBackgroundAnimation(int duration) {
        mActionButton.playBackgroundAnimation(duration);
    }

    public void stopBackgroundAnimation() {
        mActionButton.stopBackgroundAnimation();
        // The animation may change the alpha, so the fixed transparency is restored.
        DrawableUtil.setButtonAlpha(mActionButton, BUTTON_ALPHA);
    }

    public int getPressedColor() {
        return mActionButton.makePressedColor();
    }

    public void adjustDimensions(float scale) {
        LayoutParams params = (LayoutParams)mActionButton.getLayoutParams();

        // The size comes from the old width and is used for both sides, so the button ends up
        // square, e.g. width 200 px at scale 0.75 gives 150 × 150.
        int value = (int)(params.width * scale);
        mActionButton.adjustIconDimensions(scale);

        params.width = value;
        params.height = value;
        params.topMargin = (int)(params.topMargin * scale);

        mActionButton.setLayoutParams(params);
        // getTextSize returns pixels, hence the PX unit; each call compounds the scale.
        mActionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActionTitleView.getTextSize() * scale);
    }

    public int getColor() {
        return mColor;
    }
}
