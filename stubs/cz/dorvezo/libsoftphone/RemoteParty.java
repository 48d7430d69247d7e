// Stand-in for the libsoftphone engine: the other side of the network, played by the person running the app or a test.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.InboundComposingInfo;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * What remote parties do: call in, answer or reject a call placed to them, hold, hang up, send a message or a
 * typing notification, and receive what the app sends. Every method runs on the main thread.
 */
public final class RemoteParty {
    private RemoteParty() {
    }

    /** A call from the uri rings on the default account; video offers video. */
    public static CallEvent ring(String fromUri, boolean video) {
        final CallEvent call = new CallEvent();
        call.addRemoteUser(new RemoteUser(fromUri));
        Instance.Calls.incoming(call);
        Instance.Calls.data(call).remoteVideo = video;
        return call;
    }

    /** The remote party of an outgoing call picks up. */
    public static void answer(CallEvent call) {
        answer(call, false);
    }

    /** The remote party of an outgoing call picks up; zrtp: its phone encrypts the media with ZRTP. */
    public static void answer(CallEvent call, boolean zrtp) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data != null && (data.state == Call.State.Trying || data.state == Call.State.Ringing)) {
            Instance.Calls.setState(data, Call.State.Established);
            if (zrtp) Instance.Calls.startZrtp(data);
        }
    }

    /** The media of the call reach the remote party and back with this loss (percent), jitter and round trip time (ms). */
    public static void lineQuality(CallEvent call, int packetLoss, int jitter, int roundTrip) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data == null) return;
        data.packetLoss = packetLoss;
        data.jitter = jitter * 1000L;
        data.roundTrip = roundTrip;
    }

    /** The remote party of an outgoing call declines it with a SIP status (e.g. 486 Busy Here). */
    public static void reject(CallEvent call, int code, String phrase) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data == null || data.state.isTerminal()) return;
        data.statusLine = new cz.dorvezo.libsoftphone.data.ResponseStatusLine(code, phrase);
        Instance.Calls.setState(data, Call.State.Error);
    }

    /** The remote party hangs up, or stops calling when the call still rings (the call is then missed). */
    public static void hangup(CallEvent call) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data == null) return;
        Instance.Calls.setState(data, data.state == Call.State.IncomingRinging || data.state == Call.State.IncomingIgnored
                ? Call.State.IncomingMissed : Call.State.Terminated);
    }

    /** Another device of the user answered the incoming call. */
    public static void answerElsewhere(CallEvent call) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data != null) Instance.Calls.setState(data, Call.State.IncomingAnsweredElsewhere);
    }

    public static void hold(CallEvent call, boolean held) {
        final Instance.CallData data = Instance.Calls.data(call);
        if (data != null) Instance.Calls.setRemotelyHeld(data, held);
    }

    /** The remote party offers to transfer the call to the uri. */
    public static void offerTransfer(CallEvent call, String toUri) {
        final CallEvent offered = new CallEvent();
        offered.setAccount(call.getAccountId());
        offered.addRemoteUser(new RemoteUser(toUri));
        Instance.fire(l -> l.onTransferOffered(offered));
    }

    /** A text message from the uri arrives on the default account. */
    public static MessageEvent message(String fromUri, String text) {
        return message(fromUri, text, null, null, null);
    }

    /** A message from the uri with a file attached (if content is not null): the file waits on the server to be downloaded. */
    public static MessageEvent message(String fromUri, String text, String contentType, String fileName, byte[] content) {
        final MessageEvent message = new MessageEvent();
        message.setAccount(Instance.Registration.getDefaultAccountId());
        message.addRemoteUser(new RemoteUser(fromUri));
        message.setBody(text);
        message.setDirection(1);
        message.setEventId(Instance.nextId());
        message.setResult(MessageEvent.Result.SENT);
        if (content != null) {
            final EventAttachment attachment = new EventAttachment(contentType, fileName);
            attachment.setContent(null);
            attachment.setOriginalFilename(fileName);
            attachment.setContentLength(content.length);
            message.addAttachment(attachment);
            Instance.Events.sUploaded.put(attachment.getId(), content);
        }
        Instance.Events.sComposing.remove(message.getStreamKey());
        Instance.Events.store(message);
        Instance.fire(l -> l.onNewMessage(message));
        return message;
    }

    /** The remote party of the stream starts (or stops) typing. */
    public static void typing(String fromUri, boolean typing) {
        final MessageEvent probe = new MessageEvent();
        probe.setAccount(Instance.Registration.getDefaultAccountId());
        probe.addRemoteUser(new RemoteUser(fromUri));
        final InboundComposingInfo info = new InboundComposingInfo(probe.getStream(), fromUri, typing);
        if (typing) Instance.Events.sComposing.put(probe.getStreamKey(), info);
        else Instance.Events.sComposing.remove(probe.getStreamKey());
        Instance.fire(l -> l.onComposingInfo(info));
    }

    /** The message the app sent was delivered to (or read by) the remote party. */
    public static void delivered(MessageEvent message, boolean read) {
        Instance.Events.setDelivered(message, read);
    }

    /** The voicemail box of the account now holds these messages. */
    public static void voicemail(String accountId, int newMessages, int oldMessages) {
        final cz.dorvezo.libsoftphone.data.Voicemail.Record record = new cz.dorvezo.libsoftphone.data.Voicemail.Record(newMessages, oldMessages);
        Instance.Registration.sVoicemails.put(accountId, record);
        Instance.fire(l -> l.onVoicemail(accountId, record));
    }

    /**
     * The provider's service now has users with these phone numbers: the address-book contacts with one of them are
     * the Smart contacts, and an invitation to one of them is refused as already registered.
     */
    public static void serviceUsers(String... numbers) {
        Instance.Contacts.Smart.sUsers.clear();
        for (String number : numbers) Instance.Contacts.Smart.sUsers.add(ContactsStore.digits(number));
        Instance.fire(l -> l.onContactsChanged(cz.dorvezo.libsoftphone.contacts.ContactSource.ADDRESS_BOOK));
    }

    /** The registrar of the host presents a certificate that fails verification for the reason. */
    public static void presentUntrustedCertificate(String host, String reason) {
        Instance.Network.Certificates.sUntrusted.put(host, reason);
        Instance.Registration.updateAll();
    }

}
