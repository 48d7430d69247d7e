/*
 * Draws a 1 dp horizontal line across the view's width, inside its left and right padding, in the
 * vertical middle of whatever height the parent gives it.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

/**
 * Thin line between the calls of one conference in the call list.
 */
public class ConferenceCallSeperator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ConferenceCallSeperator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(AndroidUtil.getColor(R.color.call_screen_bg));
        mPaint.setStrokeWidth(Units.dp(1.0f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec. The height asks for 1 dp, which resolveSize keeps,
        // caps at an AT_MOST limit, or replaces with an EXACTLY size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Units.dp(1.0f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In a taller view the line stays centred: for example, a height of 10 px draws at y = 5.
        float y = getHeight() / 2f;
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mPaint);
    }
}
