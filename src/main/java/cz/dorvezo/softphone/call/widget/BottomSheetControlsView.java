/*
 * Bottom call-controls strip for a softphone call screen: it inflates a fixed set of action
 * buttons and message texts, shows or hides them from a CallFunctions snapshot, and renders ZRTP
 * security state (SAS, enrollment offer, cache mismatch) above them. updateControls and
 * showZrtpGui are the two entry points that change what is on screen, while hideZrtpViews undoes
 * every ZRTP-related change. Every button click is funnelled through a small lambda into one
 * stored OnClickListener, so the view itself never acts on the call. The only mutable state
 * besides view visibility is the verified-party flag, which showZrtpGui sets and outside code can
 * read or reset.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.widget.ActionButton;

/**
 * A LinearLayout that hosts the inflated layout as its child and keeps final references to every
 * control.
 */
public class BottomSheetControlsView extends LinearLayout {

    /**
     * Used from XML inflation, so it takes the standard (Context, AttributeSet) pair. The layout
     * is inflated with this view as root, so every findViewById below searches the freshly added
     * children.
     */
    public BottomSheetControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bottom_sheet_controls, this);
        mBottomSheetControls = findViewById(R.id.bottom_sheet_controls);
        mAnswerVideoButton = findViewById(R.id.answer_video_btn);
        mAnswerButton = findViewById(R.id.answer_btn);
        mIgnoreButton = findViewById(R.id.ignore_btn);
        mRejectButton = findViewById(R.id.reject_btn);
        mHangupButton = findViewById(R.id.hangup_btn);
        mSwitchButton = findViewById(R.id.switch_btn);
        mRetryButton = findViewById(R.id.retry_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mForwardButton = findViewById(R.id.forward_btn);
        mVerifiedButton = findViewById(R.id.verified_btn);
        mTrustButton = findViewById(R.id.trust_btn);
        mDistrustButton = findViewById(R.id.distrust_btn);
        mDismissButton = findViewById(R.id.dismiss_btn);
        mTransferButton = findViewById(R.id.att_transfer_btn);
        ActionButton transferCancelButton = findViewById(R.id.cancel_transfer_btn);
        mCancelTransferButton = transferCancelButton;
        mMessageText = findViewById(R.id.message_text);
        mMessageTitle = findViewById(R.id.message_title);
        mMessageCallerId = findViewById(R.id.message_caller_id);
        // The listener fields are initialised before this constructor body runs, so they are never
        // null here; they read mOnClickListener only at click time, so a callback set later still
        // receives clicks.
        mHangupButton.setOnClickListener(mHangupClickListener);
        mAnswerVideoButton.setOnClickListener(mAnswerVideoCallClickListener);
        mAnswerButton.setOnClickListener(mAnswerCallClickListener);
        mIgnoreButton.setOnClickListener(mIgnoreCallClickListener);
        mRejectButton.setOnClickListener(mRejectCallClickListener);
        mSwitchButton.setOnClickListener(mSwitchCallClickListener);
        mRetryButton.setOnClickListener(mRetryCallClickListener);
        mCloseButton.setOnClickListener(mCloseCallClickListener);
        mForwardButton.setOnClickListener(mForwardCallClickListener);
        mVerifiedButton.setOnClickListener(mVerifiedClickListener);
        // Trust and distrust share one listener because both report the same enrollment toggle
        // event.
        mTrustButton.setOnClickListener(mToggleClickListener);
        mDistrustButton.setOnClickListener(mToggleClickListener);
        mDismissButton.setOnClickListener(mDismissClickListener);
        mTransferButton.setOnClickListener(mTransferClickListener);
        transferCancelButton.setOnClickListener(mCancelTransferClickListener);
        // The security background colour is resolved once and reused each time the ZRTP texts are
        // shown.
        mSecurityBgColor = AndroidUtil.getColor(R.color.security_bg_color);
    }

    /**
     * Callback surface for every control here; onHangupClicked, used by the hangup lambda, comes
     * from the parent interface since it is not declared here.
     */
    public interface OnClickListener extends FullScreenBottomControls.OnClickListener {

        void onAttendedTransferClicked();

        void onZrtpClicked();

        void onVerifiedClicked();

        void onToggleEnrollmentClicked();

        void onForwardClicked();

        void onCloseClicked();

        void onSwitchClicked();

        void onRetryClicked();

        void onIgnoreClicked();

        void onDismissClicked();

        void onCancelTransferClicked();

        void onAnswerVideoClicked();

        void onAnswerClicked();

        void onRejectClicked();
    }

    /**
     * Overloads the View method with a different parameter type: it only stores the callback and
     * does not make this view itself clickable.
     */
    public void setOnClickListener(BottomSheetControlsView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Counts how many of the nine call-function flags are set, ignoring attTransfer, so the count
     * can exceed the number of buttons actually visible during an attended transfer.
     */
    private int checkButtonCount(CallFunctions callFunction) {
        int buttonCount = 0;
        buttonCount = callFunction.answer ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.answer_video ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.hangup ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.ignore ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.reject ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.forward ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.retry ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.close ? (buttonCount + 1) : buttonCount;
        buttonCount = callFunction.switchButton ? (buttonCount + 1) : buttonCount;
        return buttonCount;
    }

    /**
     * Callers pass the full state each time; every button's visibility is rewritten, but alignment
     * is only changed for the cases matched below, so a button keeps its last alignment otherwise.
     */
    public void updateControls(CallFunctions callFunction) {
        int buttonCount = checkButtonCount(callFunction);
        // The && binds tighter than ?:, so each button shows only when attTransfer is off and its
        // own flag is on; an attended transfer hides all nine normal buttons.
        mAnswerVideoButton.setVisibility(!callFunction.attTransfer && callFunction.answer_video ? VISIBLE : GONE);
        mAnswerButton.setVisibility(!callFunction.attTransfer && callFunction.answer ? VISIBLE : GONE);
        mHangupButton.setVisibility(!callFunction.attTransfer && callFunction.hangup ? VISIBLE : GONE);
        mIgnoreButton.setVisibility(!callFunction.attTransfer && callFunction.ignore ? VISIBLE : GONE);
        mRejectButton.setVisibility(!callFunction.attTransfer && callFunction.reject ? VISIBLE : GONE);
        mForwardButton.setVisibility(!callFunction.attTransfer && callFunction.forward ? VISIBLE : GONE);
        mRetryButton.setVisibility(!callFunction.attTransfer && callFunction.retry ? VISIBLE : GONE);
        mCloseButton.setVisibility(!callFunction.attTransfer && callFunction.close ? VISIBLE : GONE);
        mSwitchButton.setVisibility(!callFunction.attTransfer && callFunction.switchButton ? VISIBLE : GONE);
        // Transfer and cancel-transfer are the exact inverse of the normal buttons: visible only
        // during an attended transfer.
        mTransferButton.setVisibility(callFunction.attTransfer ? VISIBLE : GONE);
        mCancelTransferButton.setVisibility(!callFunction.attTransfer ? GONE : VISIBLE);

        // Transfer gets a two-button row: cancel on the left, transfer on the right.
        if (callFunction.attTransfer) {
            mCancelTransferButton.adjustView(ActionButton.Align.START);
            mTransferButton.adjustView(ActionButton.Align.END);
        }

        // With a switch button, switch and hangup share the row; otherwise hangup is centred
        // alone.
        if (callFunction.switchButton) {
            mSwitchButton.adjustView(ActionButton.Align.START);
            mHangupButton.adjustView(ActionButton.Align.END);
        } else mHangupButton.adjustView(ActionButton.Align.CENTER);

        if (callFunction.retry && callFunction.close) {
            mCloseButton.adjustView(ActionButton.Align.START);
            mRetryButton.adjustView(ActionButton.Align.END);
        }

        // Without video answer, the answer button is restyled as a plain voice answer (text,
        // colour, icon) and centred, since it no longer shares its row with the video button.
        if (!callFunction.answer_video) {
            mAnswerButton.decorateButton(getResources().getString(R.string.answer_call), AndroidUtil.getColor(R.color.answer_call_bg_color), R.drawable.answer_call);
            mAnswerButton.adjustView(ActionButton.Align.CENTER);
        }

        // Example: forward, ignore and reject set gives a count of 3, so forward is centred.
        if (mForwardButton.getVisibility() == VISIBLE && buttonCount == 3) {
            mForwardButton.adjustView(ActionButton.Align.CENTER);
        }

        // From four flags upward, buttons are paired; for instance answer, answer_video, ignore
        // and reject give 4, placing answer on the left and video answer on the right, overriding
        // the centring above only when video is on.
        if (buttonCount >= 4) {
            if (callFunction.answer_video) {
                mAnswerVideoButton.adjustView(ActionButton.Align.END);
                mAnswerButton.adjustView(ActionButton.Align.START);
            }
            if (callFunction.forward) {
                mForwardButton.adjustView(ActionButton.Align.START);
                mIgnoreButton.adjustView(ActionButton.Align.END);
            }
        }
    }

    /**
     * Replaces only the message line; it changes no visibility or colour.
     */
    public void setZrtpInfoText(String text) {
        mMessageText.setText(text);
    }

    /**
     * Shared final step of the ZRTP display paths: tints the whole strip and reveals title and
     * message.
     */
    public void setZrtpTextsVisible() {
        setBackgroundColor(mSecurityBgColor);
        mMessageText.setVisibility(VISIBLE);
        mMessageTitle.setVisibility(VISIBLE);
    }

    /**
     * Walks through ZRTP states in a fixed priority and returns after the first that applies: key
     * exchange in progress, PBX enrollment offer, then SAS verified or to compare. It only ever
     * turns views visible, never hides them; hideZrtpViews is the counterpart that hides them
     * again.
     */
    public void showZrtpGui(CallEvent call, SecurityStatus status) {
        // Reset before any early return so a monospace face from an earlier SAS does not persist.
        mMessageTitle.setTypeface(Typeface.DEFAULT);

        if (status == null)
            return;

        SecurityStatus.Stream audio = status.audio;

        // Only ZRTP key exchange is presented here.
        if (audio.keyExchange != SecurityStatus.KeyExchange.ZRTP)
            return;

        // If there is a ZRTP key exchange in progress and it is not dismissed, inform user about it.
        if (audio.keyExchange == SecurityStatus.KeyExchange.ZRTP && audio.state == SecurityStatus.State.KeyExchange &&
                !Instance.Security.ZRTP.isSasDismissed(call)) {
            // While keys are still being negotiated there is no SAS yet, so the texts are cleared
            // and only the dismiss button is offered.
            mMessageTitle.setText(null);
            mMessageText.setText(null);
            mDismissButton.setVisibility(VISIBLE);
            setZrtpTextsVisible();
            return;
        }

        // Nothing more to show without ZRTP info.
        if (audio.zrtp == null)
            return;

        // Pick the SAS to show.
        String infoString = "";
        // An unconfirmed SAS is wrapped in parentheses, which adds two characters: a
        // four-character MITM SAS becomes six long.
        if (audio.zrtp.confirmInfoValid != true) {
            // Without valid confirm info, show the MITM SAS in parentheses.
            infoString = "(" + audio.zrtp.confirmInfoFromMitmSas + ")";
        } else infoString = audio.zrtp.confirmInfoSas;

        // Define the message length now, and set info message on GUI.
        int infoLength = infoString.length();
        // Lengths of 4 or 6 switch to monospace, covering both a bare four-character SAS and its
        // six-character bracketed form.
        mMessageTitle.setText(infoString);

        // Display the SAS as a mono-spaced sequence when appropriate.
        if (infoLength == 4 || infoLength == 6)
            mMessageTitle.setTypeface(Typeface.MONOSPACE);

        // When PBX enrollment is offered and not dismissed, show the enrollment details
        // instead of the SAS controls.
        if (audio.zrtp.pbxEnrollment && infoLength > 0 && !Instance.Security.ZRTP.isEnrollmentDismissed(call)) {
            // The caller ID row is shown only when non-empty, otherwise it keeps its previous
            // visibility.
            String callerId = Instance.Security.ZRTP.getCallerId(call);
            if (!callerId.isEmpty()) {
                mMessageCallerId.setText(callerId);
                mMessageCallerId.setVisibility(VISIBLE);
            }
            // Both bits 8 and 0x10 of the cache flags must be set to offer distrust; if either is
            // clear, or there is no cache entry, trust is offered instead.
            if (audio.zrtp.cache != null && (audio.zrtp.cache.flags & 8) != 0 && (audio.zrtp.cache.flags & 0x10) != 0) {
                mMessageText.setText(R.string.enrolled_offering_enrollment);
                mDistrustButton.setVisibility(VISIBLE);
            } else {
                mMessageText.setText(R.string.offering_enrollment);
                mTrustButton.setVisibility(VISIBLE);
            }

            setZrtpTextsVisible();
            return;
        }

        // Clear the info icon and its click action.
        mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Clearing the icon and click action here keeps a previous verified display from leaving a
        // clickable info icon when the state changes.
        mMessageText.setOnClickListener(null);

        // Nothing to show without a SAS, or once the SAS was dismissed.
        if (infoLength <= 0 || Instance.Security.ZRTP.isSasDismissed(call))
            return;

        // Show the SAS dismiss button.
        mDismissButton.setVisibility(VISIBLE);

        // If the SAS is already verified and the cache matches, no verify button is shown.
        if (audio.zrtp.cache != null && (audio.zrtp.cache.flags & 0x20) != 0 && !audio.zrtp.cache.mismatch) {
            // With the caller ID feature on, show the caller ID, or unknown party when there is none.
            String callerId = Instance.Security.ZRTP.getCallerId(call);
            // The caller ID text replaces the message only when the feature is on; otherwise the
            // message keeps whatever text it had.
            if (CallUtil.isZrtpCallerIdFeatureOn(call)) {
                if (TextUtils.isEmpty(callerId))
                    mMessageText.setText(R.string.unknown_party);
                else mMessageText.setText(callerId);
            }
            // Set only on this verified path; nothing in this method resets it to false.
            mPartyVerified = true;
            mMessageText.setVisibility(VISIBLE);

            // Show the info icon; tapping the text reports a ZRTP click.
            mMessageText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_24dp, 0);
            mMessageText.setOnClickListener(mZrtpClickListener);
        } else {
            // A cache mismatch on a call through a MITM is shown only if the account
            // enables displayCacheMismatchInMitm.
            boolean displayCacheWarning = audio.zrtp.cache != null && audio.zrtp.cache.mismatch;
            // Example: a cache mismatch on a MITM call whose account has
            // displayCacheMismatchInMitm set to "0" drops the warning and asks the user to compare
            // instead. Without an account id or account, the mismatch warning stays on.
            if (displayCacheWarning && audio.zrtp.mitm) {
                String accountId = call.getAccountId();
                if (accountId != null) {
                    AccountXml account = Instance.Registration.getAccount(accountId);
                    if (account != null) {
                        String cacheWarningInMitm = account.getString("displayCacheMismatchInMitm");
                        // Only the exact string "1" enables the warning; a missing value gives
                        // false.
                        displayCacheWarning = "1".equals(cacheWarningInMitm);
                    }
                }
            }

            // Warn about a cache mismatch, otherwise ask the user to compare the SAS.
            if (displayCacheWarning) {
                // Red signals the mismatch warning; this method sets no other text colour.
                mMessageText.setTextColor(Color.RED);
                mMessageText.setText(R.string.cache_mismatch);
            } else
                mMessageText.setText(R.string.please_compare);

            // Show the verify button.
            mVerifiedButton.setVisibility(VISIBLE);
        }
        // Reached for both the verified and unverified SAS paths, which then share the tinted
        // background.
        setZrtpTextsVisible();
    }

    /**
     * Hides every view showZrtpGui can reveal and removes the security tint, returning the strip
     * to plain controls.
     */
    public void hideZrtpViews() {
        setBackgroundColor(Color.TRANSPARENT);
        mDismissButton.setVisibility(GONE);
        mTrustButton.setVisibility(GONE);
        mDistrustButton.setVisibility(GONE);
        mVerifiedButton.setVisibility(GONE);
        mMessageTitle.setVisibility(GONE);
        mMessageText.setVisibility(GONE);
        mMessageCallerId.setVisibility(GONE);
    }

    /**
     * Fills the caller's Rect with the hangup button's visible area in screen coordinates, for
     * positioning other UI against it.
     */
    public void calculateEndCallButtonLocation(Rect rect) {
        mHangupButton.getGlobalVisibleRect(rect);
    }

    /**
     * Reflects the last verified SAS display or an explicit setPartyVerified call.
     */
    public boolean isPartyVerified() {
        return mPartyVerified;
    }

    public void setPartyVerified(boolean partyVerified) {
        mPartyVerified = partyVerified;
    }

    /**
     * Null until setOnClickListener is called; each lambda below checks it so earlier clicks are
     * dropped silently.
     */
    private BottomSheetControlsView.OnClickListener mOnClickListener;
    /**
     * Each lambda forwards one button's click to the matching callback method without arguments.
     */
    View.OnClickListener mHangupClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onHangupClicked();
    };
    View.OnClickListener mAnswerCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onAnswerClicked();
    };
    View.OnClickListener mAnswerVideoCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onAnswerVideoClicked();
    };
    View.OnClickListener mIgnoreCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onIgnoreClicked();
    };
    View.OnClickListener mRejectCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onRejectClicked();
    };
    View.OnClickListener mSwitchCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onSwitchClicked();
    };
    View.OnClickListener mRetryCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onRetryClicked();
    };
    View.OnClickListener mCloseCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onCloseClicked();
    };
    View.OnClickListener mForwardCallClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onForwardClicked();
    };
    View.OnClickListener mVerifiedClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onVerifiedClicked();
    };
    /**
     * Bound to both the trust and distrust buttons.
     */
    View.OnClickListener mToggleClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onToggleEnrollmentClicked();
    };
    View.OnClickListener mDismissClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onDismissClicked();
    };
    View.OnClickListener mTransferClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onAttendedTransferClicked();
    };
    /**
     * Attached to the message text only while a verified SAS is shown, and detached at the start
     * of the SAS path.
     */
    View.OnClickListener mZrtpClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onZrtpClicked();
    };
    View.OnClickListener mCancelTransferClickListener = v -> {
        if (mOnClickListener != null)
            mOnClickListener.onCancelTransferClicked();
    };


    /**
     * View references looked up once in the constructor; they assume the inflated layout contains
     * every listed id.
     */
    private final LinearLayout mBottomSheetControls;
    private final ActionButton mAnswerVideoButton;
    private final ActionButton mAnswerButton;
    private final ActionButton mIgnoreButton;
    private final ActionButton mRejectButton;
    private final ActionButton mHangupButton;
    private final ActionButton mSwitchButton;
    private final ActionButton mRetryButton;
    private final ActionButton mCloseButton;
    private final ActionButton mForwardButton;
    private final ActionButton mVerifiedButton;
    private final ActionButton mTrustButton;
    private final ActionButton mDistrustButton;
    private final ActionButton mDismissButton;
    private final ActionButton mTransferButton;
    private final ActionButton mCancelTransferButton;
    private final TextView mMessageText;
    private final TextView mMessageTitle;
    private final TextView mMessageCallerId;
    /**
     * Resolved colour value, not a resource id, ready for setBackgroundColor.
     */
    private final int mSecurityBgColor;
    /**
     * Defaults to false until a verified SAS is displayed or a caller sets it.
     */
    private boolean mPartyVerified;
}
