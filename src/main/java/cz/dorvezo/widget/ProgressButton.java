/*
 * A compound button that inflates a layout holding a progress spinner and a text label. Callers
 * can toggle the spinner and set the label. It also applies theme rules: a color rule tints both
 * the label text and the spinner, and a text rule replaces the label.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.theme.rule.TextRule;

public class ProgressButton extends RelativeLayout implements OnThemeListener {

	private final ProgressBar mSubmitProgress;
	private final NoThemeAppCompatTextView mSubmit;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.progress_button, this);
        mSubmitProgress = findViewById(R.id.button_progress);
        mSubmit = findViewById(R.id.submit);
	}

	/**
	 * False uses GONE rather than INVISIBLE, so the hidden spinner gives up its space in the
	 * layout.
	 */
	public void setProgressStatus(final boolean b) {
		mSubmitProgress.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public void setSubmitText(final String text) {
		mSubmit.setText(text);
	}

	private void setProgressColor(final int color) {
		// SRC_ATOP recolors only the drawable's opaque pixels, so the spinner keeps its shape and
		// takes the new color.
		mSubmitProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public boolean onTheme(Rule rule) {
		// A ColorRule counts as handled even when its value is null, in which case nothing
		// changes; a rule of any other type returns false and is left for other listeners.
		if (rule instanceof ColorRule) {
			final Integer color = ((ColorRule) rule).get();
			if (color != null) {
				mSubmit.setTextColor(color);
				setProgressColor(color);
			}
			return true;
		}
		if (rule instanceof TextRule) {
			mSubmit.setText(((TextRule) rule).get());
			return true;
		}
		return false;
	}
}
