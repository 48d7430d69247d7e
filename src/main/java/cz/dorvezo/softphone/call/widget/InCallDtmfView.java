package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Page of the call controls with the configured in-call actions (DTMF commands) in a grid.
 */
public class InCallDtmfView extends GridView {

    public InCallDtmfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(3);
        setStretchMode(STRETCH_COLUMN_WIDTH);
    }
}
