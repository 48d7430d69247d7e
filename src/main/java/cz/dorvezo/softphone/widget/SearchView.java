/*
 * Provides a search bar made of a text field, a back icon, and a clear button that swaps with a
 * voice input button depending on whether any text is present. Typing is debounced: each change
 * cancels the pending update and schedules a new one 300 ms later on a shared handler, so the
 * Listener only receives text that stays unchanged that long. The back icon hides the keyboard and
 * notifies the BackPressListener, and the voice button forwards to the Listener. startInput
 * focuses the field and shows the keyboard once the field's queued UI work has run.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;

public class SearchView extends FrameLayout {


    public static final int REQUEST_CODE_SPEECH_RECOGNITION = 100;

    private final ImageView mClearView;
    private final ImageView mVoiceInputView;

    private EditText mEditText;

    private Listener mSearchViewListener;
    private BackPressListener mBackPressListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so wrap-content layout params can be set before it is added.
        final View contentView = inflater.inflate(R.layout.contact_searchview, this, false);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(layoutParams);

        addView(contentView);

        // Tapping anywhere on the content, not just the text field, focuses it and opens the
        // keyboard.
        contentView.setOnClickListener(view -> startInput());

        mClearView = findViewById(R.id.clear_btn);
        mVoiceInputView = findViewById(R.id.voice_search);
        mEditText = findViewById(R.id.search_input);
        ImageView backIcon = findViewById(R.id.back_icon);

        backIcon.setOnClickListener(this::onBackPressed);
        // Setting empty text goes through the text watcher, which brings back the voice button and
        // schedules an empty query.
        mClearView.setOnClickListener(view -> mEditText.setText(""));
        mVoiceInputView.setOnClickListener(this::startVoiceSearch);

        mEditText.addTextChangedListener((TextChangedListener) text -> {
            updateClearIcon(!text.isEmpty());

            // With no listener nothing is scheduled, but the clear and voice buttons still swap.
            if (mSearchViewListener == null) return;

            // The view itself is the token, so only this SearchView's pending update is cancelled,
            // and postAtTime tags the new one the same way. Example: typing "a" then "ab" within
            // 300 ms drops the "a" update, and only "ab" is delivered.
            AndroidUtil.handler.removeCallbacksAndMessages(this);
            AndroidUtil.handler.postAtTime(() -> {
                // Checked again because the listener can be cleared during the delay, as happens
                // when the tab changes.
                if (mSearchViewListener != null) {
                    mSearchViewListener.updateQueryString(text);
                }
            }, this, SystemClock.uptimeMillis() + 300);
        });

        final String cheatSheetTitle = AndroidUtil.getResources().getString(android.R.string.search_go);
        CheatSheet.setup(this, cheatSheetTitle);

        CheatSheet.setup(mClearView, mClearView.getContentDescription());
        CheatSheet.setup(mVoiceInputView, mVoiceInputView.getContentDescription());

        // One color is used for all three icons, the text and the hint.
        final int color = AndroidUtil.getColor(R.color.contact_detail_number_color);
        DrawableUtil.setDrawableColor(mClearView.getDrawable(), color);
        DrawableUtil.setDrawableColor(mVoiceInputView.getDrawable(), color);
        DrawableUtil.setDrawableColor(backIcon.getDrawable(), color);

        mEditText.setTextColor(color);
        mEditText.setHintTextColor(color);
        mEditText.setSingleLine();
    }

    public SearchView(Context context) {
        this(context, null);
    }

    private void updateClearIcon(boolean show) {
        if (show) {
            mClearView.setVisibility(VISIBLE);
            mVoiceInputView.setVisibility(GONE);
        } else {
            mClearView.setVisibility(GONE);
            mVoiceInputView.setVisibility(VISIBLE);
        }
    }

    /**
     * requestFocusFromTouch takes focus even in touch mode; if the input method service is
     * unavailable, only the focus changes.
     */
    private final Runnable mShowImeRunnable = () -> {
        mEditText.requestFocusFromTouch();
        final InputMethodManager imm = (InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, 0);
        }
    };

    private void startVoiceSearch(View v) {
        if (mSearchViewListener != null) {
            mSearchViewListener.startVoiceSearch();
        }
    }

    /**
     * The keyboard is hidden using the field's window token before the listener runs, because the
     * listener may hide this view.
     */
    private void onBackPressed(View view) {
        mEditText.clearFocus();
        final InputMethodManager inputMethodManager = ((InputMethodManager) AndroidUtil.getSystemService(Context.INPUT_METHOD_SERVICE));
        //noinspection ConstantConditions
        inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        if (mBackPressListener != null) {
            mBackPressListener.onBackPressed();
        }
    }

    public interface Listener {
        void updateQueryString(String query);
        void startVoiceSearch();
    }

    public interface BackPressListener {
        void onBackPressed();
    }

    /**
     * Goes through the text watcher, so the icons swap and an empty query is scheduled if a
     * listener is set.
     */
    public void clear() {
        mEditText.setText("");
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void startInput() {
        mEditText.post(mShowImeRunnable);
    }

    public void setSearchViewListener(Listener listener) {
        mSearchViewListener = listener;
    }

    public void setBackPressListener(BackPressListener backPressListener) {
        mBackPressListener = backPressListener;
    }

}
