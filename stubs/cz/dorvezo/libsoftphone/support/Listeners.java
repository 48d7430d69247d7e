// Stand-in for the libsoftphone engine: the observer the engine calls, fanning each callback out to the registered objects.
package cz.dorvezo.libsoftphone.support;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;

/**
 * Receives the engine's callbacks (see {@code Instance.setObserver}) and passes each one to the registered objects
 * implementing the matching {@code On...} interface. Callbacks arrive on the main thread.
 */
public class Listeners {

    public interface OnRegistrationStateChanged { void onRegistrationStateChanged(String accountId, RegistrationState state); }
    public interface OnNetworkChangeDetected { void onNetworkChangeDetected(Network network); }
    public interface OnNewCall { void onNewCall(CallEvent call); }
    public interface OnCallStateChanged { void onCallStateChanged(CallEvent call, Call.State state); }
    public interface OnCallHoldStateChanged { void onCallHoldStateChanged(CallEvent call, Call.HoldStates states); }
    public interface OnCallRepositoryChanged { void onCallRepositoryChanged(); }
    public interface OnMediaStatusChanged { void onMediaStatusChanged(CallEvent call); }
    public interface OnTransferOffered { void onTransferOffered(CallEvent call); }
    public interface OnVideoFlowChanged { void onVideoFlowChanged(boolean incoming, boolean outgoing); }
    public interface OnAudioRouteChanged { void onAudioRouteChanged(AudioRoute route); }
    public interface OnAudioAvailableRoutesChanged { void onAudioAvailableRoutesChanged(AudioRoute[] routes); }
    public interface OnEventsChanged { void onEventsChanged(ChangedEvents events, ChangedStreams streams); }
    public interface OnNewMessage { void onNewMessage(MessageEvent message); }
    public interface OnComposingInfo { void onComposingInfo(InboundComposingInfo info); }
    public interface OnContactsChanged { void onContactsChanged(ContactSource source); }
    public interface OnContactSourceIndexChanged { void onContactSourceIndexChanged(ContactSource source); }
    public interface OnSettingsChanged { void onSettingsChanged(); }
    public interface OnVoicemail { void onVoicemail(String accountId, Voicemail.Record record); }
    public interface OnCertificateVerification { void onCertificateVerificationFailed(String hostname, String reason); }
    public interface OnPushTestScheduled { void onPushTestScheduled(String accountId, PushTestScheduleResult result); }
    public interface OnPushTestArrived { void onPushTestArrived(String accountId); }

    private final List<Object> mListeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregister(Object listener) {
        mListeners.remove(listener);
    }

    private <T> void fire(Class<T> type, Consumer<T> call) {
        final List<T> targets = new ArrayList<>();
        for (Object listener : mListeners) {
            if (type.isInstance(listener)) targets.add(type.cast(listener));
        }
        for (T target : targets) call.accept(target);
    }

    public Object getRingtone(CallEvent call) {
        return null;
    }

    public void onPermissionRequested(String permission, PermissionCallback callback) {
        Permission.fromStrings(permission).request((p, status) -> callback.onResult(status));
    }

    public void onRegistrationStateChanged(String accountId, RegistrationState state) { fire(OnRegistrationStateChanged.class, l -> l.onRegistrationStateChanged(accountId, state)); }
    public void onNetworkChangeDetected(Network network) { fire(OnNetworkChangeDetected.class, l -> l.onNetworkChangeDetected(network)); }
    public void onNewCall(CallEvent call) { fire(OnNewCall.class, l -> l.onNewCall(call)); }
    public void onCallStateChanged(CallEvent call, Call.State state) { fire(OnCallStateChanged.class, l -> l.onCallStateChanged(call, state)); }
    public void onCallHoldStateChanged(CallEvent call, Call.HoldStates states) { fire(OnCallHoldStateChanged.class, l -> l.onCallHoldStateChanged(call, states)); }
    public void onCallRepositoryChanged() { fire(OnCallRepositoryChanged.class, OnCallRepositoryChanged::onCallRepositoryChanged); }
    public void onMediaStatusChanged(CallEvent call) { fire(OnMediaStatusChanged.class, l -> l.onMediaStatusChanged(call)); }
    public void onTransferOffered(CallEvent call) { fire(OnTransferOffered.class, l -> l.onTransferOffered(call)); }
    public void onVideoFlowChanged(boolean incoming, boolean outgoing) { fire(OnVideoFlowChanged.class, l -> l.onVideoFlowChanged(incoming, outgoing)); }
    public void onAudioRouteChanged(AudioRoute route) { fire(OnAudioRouteChanged.class, l -> l.onAudioRouteChanged(route)); }
    public void onAudioAvailableRoutesChanged(AudioRoute[] routes) { fire(OnAudioAvailableRoutesChanged.class, l -> l.onAudioAvailableRoutesChanged(routes)); }
    public void onEventsChanged(ChangedEvents events, ChangedStreams streams) { fire(OnEventsChanged.class, l -> l.onEventsChanged(events, streams)); }
    public void onNewMessage(MessageEvent message) { fire(OnNewMessage.class, l -> l.onNewMessage(message)); }
    public void onComposingInfo(InboundComposingInfo info) { fire(OnComposingInfo.class, l -> l.onComposingInfo(info)); }
    public void onContactsChanged(ContactSource source) { fire(OnContactsChanged.class, l -> l.onContactsChanged(source)); }
    public void onContactSourceIndexChanged(ContactSource source) { fire(OnContactSourceIndexChanged.class, l -> l.onContactSourceIndexChanged(source)); }
    public void onSettingsChanged() { fire(OnSettingsChanged.class, OnSettingsChanged::onSettingsChanged); }
    public void onVoicemail(String accountId, Voicemail.Record record) { fire(OnVoicemail.class, l -> l.onVoicemail(accountId, record)); }
    public void onCertificateVerificationFailed(String hostname, String reason) { fire(OnCertificateVerification.class, l -> l.onCertificateVerificationFailed(hostname, reason)); }
    public void onPushTestScheduled(String accountId, PushTestScheduleResult result) { fire(OnPushTestScheduled.class, l -> l.onPushTestScheduled(accountId, result)); }
    public void onPushTestArrived(String accountId) { fire(OnPushTestArrived.class, l -> l.onPushTestArrived(accountId)); }
}
