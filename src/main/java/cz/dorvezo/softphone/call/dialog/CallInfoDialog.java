/*
 * Shows live details of the call that GuiCallHandler currently controls: hold or call state,
 * account, diversion header, codecs, network interface, jitter, packet loss, round-trip time and a
 * signal-bar icon. onCreateView binds the item views and calls refresh, which fills them and
 * reposts itself on AndroidUtil.handler every second. onDismiss and onDestroy drop the pending
 * repost to end that loop. onCallStateChanged closes the dialog when the call reaches states such
 * as Busy, Terminated or Error.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.CallInfoItem;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

public class CallInfoDialog extends BaseDialogFragment implements Listeners.OnCallStateChanged {

    private CallInfoItem mSignalStrengthView;
    private CallInfoItem mCallStateView;
    private CallInfoItem mNetworkView;
    private CallInfoItem mCodecView;
    private CallInfoItem mAccountView;
    private CallInfoItem mCalledLabelView;
    private CallInfoItem mJitterView;
    private CallInfoItem mPacketLossView;
    private CallInfoItem mRoundTripTimeView;

    /**
     * One Runnable instance is kept because removeCallbacks only matches the object that
     * postDelayed queued, and each evaluation of this::refresh would create a new object.
     */
    final Runnable mRefreshRunnable = this::refresh;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Every field must be bound before refresh runs below, because refresh writes to all of
        // them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.call_info_screen, null);
        mSignalStrengthView = view.findViewById(R.id.signal_strength);
        mCallStateView = view.findViewById(R.id.call_state);
        mNetworkView = view.findViewById(R.id.network);
        mCodecView = view.findViewById(R.id.codecs);
        mAccountView = view.findViewById(R.id.account);
        mCalledLabelView = view.findViewById(R.id.called_label);
        mJitterView = view.findViewById(R.id.jitter);
        mPacketLossView = view.findViewById(R.id.packet_loss);
        mRoundTripTimeView = view.findViewById(R.id.round_trip_time);
        // The first refresh fills the rows at once and starts the one-second repost loop.
        this.refresh();
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Removing the queued refresh keeps it from touching the views after the dialog is gone.
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        AndroidUtil.handler.removeCallbacks(mRefreshRunnable);
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        // Only the listed states dismiss the dialog; any other state leaves it open and polling.
        switch (state) {
            case Busy:
            case Terminated:
            case IncomingMissed:
            case IncomingRejected:
            case Error:
            case Unauthorized:
            case IncomingForwarded:
            case IncomingAnsweredElsewhere:
                dismiss();
                break;
            default:
                break;
        }
    }

    public void refresh() {
        CallEvent call = Application.getService(GuiCallHandler.class).getControlledCall();
        // Returning here skips the postDelayed at the end, so polling stops once no call is
        // controlled.
        if (call == null)
            return;
        setCallState(call);
        mAccountView.setInfoText(call.getAccountName());
        String diversionUri = call.getAttribute("Diversion");
        // The diversion row is shown only when the header is non-empty and the call's account
        // enables it; otherwise the row is hidden.
        if (!TextUtils.isEmpty(diversionUri) && AccountUtil.isAccountLevelDiversionHeaderEnabled(call.getAccountId())) {
            mCalledLabelView.setVisibility(View.VISIBLE);
            mCalledLabelView.setInfoText(diversionUri);
        } else {
            mCalledLabelView.setVisibility(View.GONE);
        }
        Call.Statistics statistics = Instance.Calls.getStatistics(call);

        setCodec(call);

        // Jitter and packet loss are folded into 1–5 bars by signalBarsFromPacketLoss.
        int bars = signalBarsFromPacketLoss(
                statistics.jitterBufferPacketLossPercentage,
                statistics.meteredNetworkJitter);
        setBars(bars);

        String netInterface = Types.getString(call.transients.get("netInterfaceName"));
        // The visible text and the accessibility description use different N/A strings; a present
        // interface name serves as both.
        mNetworkView.setInfoText(!TextUtils.isEmpty(netInterface) ? netInterface : getString(R.string.lbl_na));
        mNetworkView.setInfoContentDescription(TextUtils.isEmpty(netInterface) ? getString(R.string.lbl_na_cd) : netInterface);

        // The jitter value is divided by 1000 before being labelled ms, so 45000 shows as "45 ms"
        // (integer division truncates).
        mJitterView.setInfoText(String.format(LocaleUtil.getDefaultFormatLocale(), "%d ms", statistics.meteredNetworkJitter / 1000L));
        mPacketLossView.setInfoText(getString(R.string.pkt_loss_info, statistics.jitterBufferPacketLossPercentage));

        // A negative average round-trip time is treated as unavailable and shown as N/A.
        mRoundTripTimeView.setInfoText(statistics.avgRoundTripTimeInMilliseconds >= 0
                ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
                : getString(R.string.lbl_na));
        mRoundTripTimeView.setInfoContentDescription(statistics.avgRoundTripTimeInMilliseconds >= 0
                ? String.format(LocaleUtil.getDefaultFormatLocale(), "%1d ms", statistics.avgRoundTripTimeInMilliseconds)
                : getString(R.string.lbl_na_cd));

        // Each refresh schedules exactly one follow-up, which makes the one-second update loop.
        AndroidUtil.handler.postDelayed(mRefreshRunnable, 1000);
    }

    private void setCallState(CallEvent call) {
        // Three hold-related labels, a supplier giving the plain state name, and an empty string
        // are passed to formatHoldStates; its result becomes the state row text.
        String infoText = InstanceExt.Calls.formatHoldStates(call, () -> getString(R.string.on_hold),
                () -> getString(R.string.placed_on_hold), () -> getString(R.string.on_hold),
                () -> Instance.Calls.getState(call).toString(), "");
        mCallStateView.setInfoText(infoText);
    }

    private void setCodec(CallEvent call) {
        String codecText = null;
        Json codecsJson = call.transients.get("codecs");
        if (codecsJson != null) {
            Json audioJson = codecsJson.asDict().get("audio");
            if (audioJson != null) {
                codecText = getCodec(audioJson, Instance.System.getAudioCodecs());
            }
            Json videoJson = codecsJson.asDict().get("video");
            if (videoJson != null) {
                String videoCodec = getCodec(videoJson, Instance.System.getVideoCodecs());
                // Audio and video names are joined with a slash, e.g. "G.711" and "H.264" give
                // "G.711/H.264". If either is missing, the other stands alone. If both are
                // missing, the row shows N/A.
                codecText = codecText == null ? videoCodec : (videoCodec == null ? codecText : String.format("%s/%s", codecText, videoCodec));
            }
        }
        if (codecText == null) {
            mCodecView.setInfoText(getString(R.string.lbl_na));
            mCodecView.setInfoContentDescription(getString(R.string.lbl_na_cd));
        } else {
            mCodecView.setInfoText(codecText);
            mCodecView.setInfoContentDescription(codecText);
        }
    }

    /**
     * Reads the outgoing payload number under "out" and returns the short display name of the
     * first codec whose payloadNumber matches. It returns null when nothing matches, including
     * when "out" is absent.
     */
    private String getCodec(Json directionJson, CodecInfo[] codecs) {
        String codecText = null;
        String payload = Types.getString(directionJson.asDict().get("out"));
        for (CodecInfo audioCodec : codecs) {
            if (audioCodec.payloadNumber.equals(payload)) {
                codecText = audioCodec.displayNameShort;
                break;
            }
        }
        return codecText;
    }

    private int signalBarsFromPacketLoss(int packetLossPercentage, long jitter) {
        // Ranking of voice quality
        int msec = (int) (jitter / 1e3);
        // The jitter is divided by 1e3 to get msec; values of 1000 ms or more add nothing. Every
        // 66 ms adds one point and every 5 % loss adds one. Example: 200000 jitter gives 200 ms,
        // so 200/66 = 3. With 10 % loss, 10/5 = 2. Quality 5 gives 2 bars.
        int quality =
                (msec < 1000 ? msec : 0) / 66 + // 0 to 15
                        packetLossPercentage / (100 / 20);             // 0 to 20
        // The result is always between 1 and 5; scores of 6 or more keep the starting 1 bar.
        int bars = 1;
        if (quality < 2)
            bars = 5;
        else if (quality < 4)
            bars = 4;
        else if (quality < 5)
            bars = 3;
        else if (quality < 6)
            bars = 2;
        return bars;
    }

    public void setBars(int bars) {
        int resId;
        switch (bars) {
            case 0:
                resId = R.drawable.signal_0;
                break;
            case 1:
                resId = R.drawable.signal_1;
                break;
            case 2:
                resId = R.drawable.signal_2;
                break;
            case 3:
                resId = R.drawable.signal_3;
                break;
            case 4:
                resId = R.drawable.signal_4;
                break;
            case 5:
                resId = R.drawable.signal_5;
                break;
            default:
                resId = R.drawable.signal_0;
                break;
        }
        // The raw bar count is passed as text with the drawable, even when the default branch
        // falls back to signal_0.
        mSignalStrengthView.setInfoDrawable(resId, String.valueOf(bars));
    }
}
