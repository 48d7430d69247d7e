/*
 * Renders one call's details inside a RelativeLayout and keeps them in step with what the owner
 * pushes in. updateCallInfo copies a CallInfo into the text and visibility of the inflated child
 * views, while separate public methods drive the chronometer, the incoming and outgoing energy
 * bars, the rate text and the per-stream security locks. handleSecurity saves the last encrypted
 * SecurityStatus, and a tap on a lock saves which stream was tapped before notifying
 * OnSecureInfoClickListener. The dialog method showSecureInfo(String, boolean, boolean) reads both
 * saved values, so it needs a stored status and a prior tap.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.data.SecurityStatus.KeyExchange;
import cz.dorvezo.softphone.call.CallInfo;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.util.ViewUtil;

public class CallInfoView extends RelativeLayout
{
    /**
     * Drawables indexed by bar count, so index 0 is no bars and index 4 is full; setEnergyBars
     * relies on exactly five entries.
     */
    private final int[] mOutBarsIndicator = { R.drawable.bar_0, R.drawable.bar_1, R.drawable.bar_2, R.drawable.bar_3,
            R.drawable.bar_4 };
    private final int[] mInBarsIndicator = { R.drawable.in_bar_0, R.drawable.in_bar_1, R.drawable.in_bar_2,
            R.drawable.in_bar_3, R.drawable.in_bar_4 };
    private final AppCompatTextView mNameView;
    private final TextView mNumberView;
    private final TextView mIncomingAccountTitle;
    private final Chronometer mCallElapsedTimeView;
    private final TextView mHoldTextView;
    private final ImageView mInfoView;
    private final TextView mHdTextView;
    private final ImageView mInEnergyBars;
    private final ImageView mOutEnergyBars;
    private final ImageView mSwapCallView;
    private final TextView mRateTextView;
    private final TextView mCallStateView;
    private final SecurityLockView mAudioStreamView;
    private final SecurityLockView mVideoStreamView;
    /**
     * Last status accepted by handleSecurity; stays null until a status whose audio is not
     * Unencrypted arrives, and the dialog reads it.
     */
    private SecurityStatus mSecurityStatus;
    private boolean mIsRecordingTimeStarted;
    private OnSecureInfoClickListener mOnSecureInfoClickListener;
    /**
     * Which lock was tapped last; showSecureInfo(String, boolean, boolean) uses it to pick the
     * stream and the dialog title.
     */
    private StreamType mStreamType;
    /**
     * Read by startEventElapsedTime so a conference never starts the chronometer.
     */
    private boolean mIsConferenceMode;

    public CallInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children to this view, so every
        // findViewById below must come after it.
        LayoutInflater.from(context).inflate(R.layout.call_info, this);

        mNameView = findViewById(R.id.name_field);
        mNumberView = findViewById(R.id.number_field);
        mIncomingAccountTitle = findViewById(R.id.incoming_account_title);
        mCallElapsedTimeView = findViewById(R.id.call_time);
        mHoldTextView = findViewById(R.id.hold_view);
        mInfoView = findViewById(R.id.call_info);
        mHdTextView = findViewById(R.id.hd_voice);
        CheatSheet.setup(mInfoView);
        mInEnergyBars = findViewById(R.id.in_energy_bars);
        mOutEnergyBars = findViewById(R.id.out_energy_bars);
        mSwapCallView = findViewById(R.id.swap_call);
        mRateTextView = findViewById(R.id.call_rate);
        mCallStateView = findViewById(R.id.call_state);
        mAudioStreamView = findViewById(R.id.audio_secure_layout);
        mVideoStreamView = findViewById(R.id.video_secure_layout);

        // Each lock only records its stream type and forwards to the listener; the dialog itself
        // opens only when the listener's handler calls the public showSecureInfo.
        mAudioStreamView.setOnClickListener(view -> showSecureInfo(StreamType.AUDIO));
        mVideoStreamView.setOnClickListener(view -> showSecureInfo(StreamType.VIDEO));
    }

    /**
     * Switches text sizes between conference and normal dimensions and hides the chronometer in
     * conference mode; a later changeHoldState in updateCallInfo can still override that
     * chronometer visibility.
     */
    private void setConferenceMode(boolean isConferenceMode) {
        mIsConferenceMode = isConferenceMode;
        final Resources resources = getResources();

        if (isConferenceMode) {
            mCallElapsedTimeView.setVisibility(GONE);
            setAutoSizeText(mNameView,
                    R.dimen.call_name_min_text_size_conference,
                    R.dimen.call_name_text_size_conference);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.call_number_text_size_conference));
        } else {
            mCallElapsedTimeView.setVisibility(VISIBLE);
            setAutoSizeText(mNameView,
                    R.dimen.call_name_min_text_size_normal,
                    R.dimen.call_name_text_size_normal);
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
            mIncomingAccountTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.call_number_text_size_normal));
        }
    }

    /**
     * Lets the name shrink uniformly in 1 px steps between the two dimensions, passed as pixels
     * because the unit is COMPLEX_UNIT_PX.
     */
    private void setAutoSizeText(AppCompatTextView textView, @DimenRes int min, @DimenRes int max) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                (int) AndroidUtil.getDimension(min),
                (int) AndroidUtil.getDimension(max),
                1, TypedValue.COMPLEX_UNIT_PX
        );
    }

    /**
     * The base follows Chronometer's convention of an elapsedRealtime timestamp, so passing the
     * moment the call started shows the time since then; in conference mode the chronometer is
     * stopped, cleared and hidden instead.
     */
    public void startEventElapsedTime(final long elapsedTime) {
        if (!mIsConferenceMode) {
            setElapsedTimeVisibility(VISIBLE);
            mCallElapsedTimeView.setBase(elapsedTime);
            mCallElapsedTimeView.start();
        } else {
            stopEventElapsedTime();
        }
    }

    public void stopEventElapsedTime() {
            mCallElapsedTimeView.stop();
            // Clearing the text keeps the last frozen value from showing if the view becomes
            // visible again before the next start.
            mCallElapsedTimeView.setText("");
            setElapsedTimeVisibility(GONE);
    }

    private void setElapsedTimeVisibility(final int visibility) {
        mCallElapsedTimeView.setVisibility(visibility);
    }

    /**
     * Order matters: changeHoldState runs after setConferenceMode, so its chronometer visibility
     * wins, and in conference mode with an empty hold state the chronometer ends up VISIBLE.
     */
    public void updateCallInfo(CallInfo callInfo) {
        displayIfCallHd(callInfo.isCallHd());
        setConferenceMode(callInfo.isConferenceMode());
        showSwapCall(callInfo.isShowSwapCall());
        setIncomingAccountTitle(callInfo.getIncomingAccountTitle());
        setCurrentCallState(callInfo.getCurrentCallState());
        setUsername(callInfo.getCallUsername());
        setUserNumber(callInfo.getCallNumber());
        changeHoldState(callInfo.getCallHoldState());
    }

    private void showSwapCall(boolean isShowSwapCall) {
        mSwapCallView.setVisibility(isShowSwapCall ? VISIBLE : GONE);
    }

    private void setUsername(final String callerUsername) {
        mNameView.setText(callerUsername);
    }

    private void setUserNumber(final String callerNumber) {
       mNumberView.setText(callerNumber);
    }

    private void setIncomingAccountTitle(String incomingAccountTitle) {
        mIncomingAccountTitle.setText(incomingAccountTitle);
    }

    private void setCurrentCallState(final String currentCallStateTitle) {
        mCallStateView.setText(currentCallStateTitle);
    }

    private void displayIfCallHd(final boolean isHd) {
        mHdTextView.setVisibility(isHd ? VISIBLE : GONE);
    }

    /**
     * holdState must be non-null because isEmpty is called on it; a non-empty text shows the hold
     * label and hides the chronometer, while an empty one does the reverse.
     */
    public void changeHoldState(String holdState) {
        mHoldTextView.setText(holdState);
        mHoldTextView.setVisibility(!holdState.isEmpty() ? VISIBLE : GONE);
        mCallElapsedTimeView.setVisibility(!holdState.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * A null status or an Unencrypted audio stream returns at once without touching the lock views
     * or the saved status, so previously shown locks stay as they were. Video is optional and is
     * drawn only when present and active.
     */
    public void handleSecurity(SecurityStatus status, boolean isRemotePartyTrusted) {
        boolean noSecurity = status == null || status.audio.state ==SecurityStatus.State.Unencrypted;
        if (noSecurity)
            return;
        mSecurityStatus = status;
        if (status.audio.active)
            handleSecurity(status.audio, mAudioStreamView, isRemotePartyTrusted);
        if ((status.video != null) && (status.video.active))
            handleSecurity(status.video, mVideoStreamView, isRemotePartyTrusted);
    }

    /**
     * Chooses the lock image for one stream. With ZRTP behind a MITM, an untrusted remote party
     * gets the plain lock, and a trusted one gets a green or red M lock depending on the 0x10 bit
     * of the cache flags. Every other case shows locked or unlocked by the stream's Encrypted
     * state.
     */
    public void handleSecurity(SecurityStatus.Stream streamStatus,
            SecurityLockView lockView, boolean isRemotePartyTrusted)
    {
        int image;
        if (streamStatus.keyExchange == KeyExchange.ZRTP && streamStatus.zrtp != null && streamStatus.zrtp.mitm) {
            if (!isRemotePartyTrusted) {
                image = R.drawable.locked;
            } else if ((streamStatus.zrtp.cache.flags & 0x10) != 0) {
                // PBX approved
                image = R.drawable.locked_green_m;
            } else {
                image = R.drawable.locked_red_m;
            }
        } else {
            image = streamStatus.state == SecurityStatus.State.Encrypted
                    ? R.drawable.locked : R.drawable.unlocked;
        }

        lockView.setSecurityText(getText(streamStatus.keyExchange));

        lockView.setSecureImage(image);
        lockView.setVisibility(VISIBLE);
    }

    public void hideSecurityLockViews() {
        mAudioStreamView.setVisibility(GONE);
        mVideoStreamView.setVisibility(GONE);
    }

    /**
     * A null key exchange is shown as None; any constant the switch does not list also falls to
     * None.
     */
    private String getText(KeyExchange keyExchange) {
        keyExchange = (keyExchange == null ? KeyExchange.None : keyExchange);
        switch (keyExchange) {
            case ZRTP:  return KeyExchange.ZRTP.toString();
            case SDES:  return KeyExchange.SDES.toString();
            case DTLS:  return KeyExchange.DTLS.toString();
            default:    return KeyExchange.None.toString();
        }
    }

    public void setOnCallInfoClickListener(OnClickListener listener) {
        mInfoView.setOnClickListener(listener);
    }

    /**
     * Counts outside 0 to 4 return early, leaving the previously drawn bars and description in
     * place. The drawable is mirrored for right-to-left layouts, and the count itself becomes the
     * content description.
     */
    private void setEnergyBars(final ImageView barsToUpdate, int energyBarsCount, final int[] barsDrawables) {

        if (energyBarsCount < 0 || energyBarsCount > 4) {
            // Bars model is incorrect, improper, or incomplete...
            return;
        }

        final Drawable drawable = AndroidUtil.getDrawable(barsDrawables[energyBarsCount]);
        final Drawable rtlMirroredDrawable = DrawableUtil.getRtlMirroredDrawable(drawable);
        barsToUpdate.setImageDrawable(rtlMirroredDrawable);
        barsToUpdate.setContentDescription(String.valueOf(energyBarsCount));
    }

    /**
     * Visibility is set before validation, so the bars show even when the scaled count is
     * rejected.
     */
    private void updateIncomingAudioEnergyBars(final float energy) {
        mInEnergyBars.setVisibility(VISIBLE);
        setEnergyBars(mInEnergyBars, getScaledEnergy(energy), mInBarsIndicator);
    }

    private void updateOutgoingAudioEnergyBars(final float energy) {
        mOutEnergyBars.setVisibility(VISIBLE);
        setEnergyBars(mOutEnergyBars, getScaledEnergy(energy), mOutBarsIndicator);
    }

    public void updateAudioEnergyBars(final float incomingEnergy, final float outgoingEnergy) {
        updateIncomingAudioEnergyBars(incomingEnergy);
        updateOutgoingAudioEnergyBars(outgoingEnergy);
    }

    public void hideAudioEnergyBars() {
        mInEnergyBars.setVisibility(GONE);
        mOutEnergyBars.setVisibility(GONE);
    }

    /**
     * The cast truncates toward zero. For example, 0.01 gives log10 of -2, then -0.5 + 4 = 3.5 and
     * 3 bars; 1e-5 gives 2.75 and 2 bars. Energies above 1 can exceed 4, for example 1e5 gives
     * 5.25 and 5, which setEnergyBars ignores.
     */
    private int getScaledEnergy(float energy) {
        // Energy below 1e-6 counts as silence; otherwise input 1 .. 1e-8 maps to 4 .. 0
        return (int) (energy < 1e-6f ? 0.0 : Math.log10(energy) / 4 + 4);
    }

    public interface OnSecureInfoClickListener {
        void onSecureInfoClicked();
    }

    public enum StreamType {
        AUDIO,
        VIDEO,
    }

    /**
     * Only stores the stream type and notifies the listener; with no listener set, the tap just
     * updates mStreamType.
     */
    private void showSecureInfo(StreamType streamType) {
        mStreamType = streamType;
        if (mOnSecureInfoClickListener != null) {
            mOnSecureInfoClickListener.onSecureInfoClicked();
        }
    }

    /**
     * Needs mSecurityStatus set by handleSecurity and mStreamType set by a lock tap, since both
     * are dereferenced without checks. The SAS text always comes from the audio stream, even when
     * the video lock was tapped.
     */
    public void showSecureInfo(String remotePartyName, boolean showRemotePartyName, boolean isRemotePartyTrusted) {
        SecurityStatus.Stream audio = mSecurityStatus.audio;
        // When ZRTP confirm info is valid, its SAS is used directly; otherwise the MITM SAS is
        // wrapped in parentheses, and the audio stream without ZRTP yields an empty string.
        String sas = (audio.zrtp == null ? "" : audio.zrtp.confirmInfoValid ? audio.zrtp.confirmInfoSas : "(" + audio.zrtp.confirmInfoFromMitmSas + ")");
        SecurityStatus.Stream stream = mStreamType == StreamType.AUDIO ? mSecurityStatus.audio : mSecurityStatus.video;
        int title = mStreamType == StreamType.AUDIO ? R.string.audio_stream : R.string.video_stream;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        final boolean zrtpConfirmInfoNotValid = stream.zrtp != null && !stream.zrtp.confirmInfoValid;
        StringBuilder sb = new StringBuilder();
        // For an invalid confirm, the SAS is at least the two parentheses, so a length above 2
        // means there is text inside them; otherwise any non-empty SAS is shown.
        if (zrtpConfirmInfoNotValid && sas.length() > 2 || !zrtpConfirmInfoNotValid && !TextUtils.isEmpty(sas)) {
            sb.append(sas);
            sb.append("\n");
        }

        if (stream.keyExchange == KeyExchange.ZRTP && showRemotePartyName) {
            sb.append(TextUtils.isEmpty(remotePartyName) ? AndroidUtil.getResources().getString(R.string.unknown_party)
                    : remotePartyName);
            sb.append("\n");
        }

        // Adds the PBX trust line only for a MITM ZRTP stream with a trusted remote party, using
        // the same 0x10 flag test as the lock image.
        if (stream.zrtp != null && stream.zrtp.mitm && isRemotePartyTrusted) {
            // PBX approved
            if ((stream.zrtp.cache.flags & 0x10) != 0) {
                sb.append(AndroidUtil.getResources().getString(R.string.pbx_trusted));
            } else {
                sb.append(AndroidUtil.getResources().getString(R.string.pbx_untrusted));
            }
            sb.append("\n");
        }
        // The cipher suite description always ends the message, so stream.cipherSuite must be set.
        sb.append(stream.cipherSuite.description);

        builder.setMessage(sb.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * A null text uses INVISIBLE rather than GONE, so the rate view keeps its space in the layout.
     */
    public void setRateText(@Nullable String text) {
        if (text != null) {
            mRateTextView.setText(text);
            mRateTextView.setVisibility(VISIBLE);
        } else {
            mRateTextView.setVisibility(INVISIBLE);
        }
    }

    public void setOnSecureInfoClickListener(OnSecureInfoClickListener secureInfoClickListener) {
        mOnSecureInfoClickListener = secureInfoClickListener;
    }


}
