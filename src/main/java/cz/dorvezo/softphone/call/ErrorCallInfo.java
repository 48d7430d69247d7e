/*
 * Copies the account id and the remote user's transport URI and display name out of a CallEvent;
 * get() builds a new CallEvent from them on every call, so each retry gets its own event.
 */
package cz.dorvezo.softphone.call;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Remembers a failed outgoing call so that it can be placed again (retry on the call screen).
 */
public class ErrorCallInfo {
    private final String mAccountId;
    private final String mTransportUri;
    private final String mDisplayName;

    public ErrorCallInfo(CallEvent call) {
        mAccountId = call.getAccountId();
        RemoteUser remoteUser = call.getRemoteUser();
        // Without a remote user both values stay null, and get() then builds its remote user from
        // a null URI.
        mTransportUri = remoteUser != null ? remoteUser.getTransportUri() : null;
        mDisplayName = remoteUser != null ? remoteUser.getDisplayName() : null;
    }

    public CallEvent get() {
        CallEvent call = new CallEvent();
        call.setAccount(mAccountId);
        RemoteUser remoteUser = new RemoteUser(mTransportUri);
        remoteUser.setDisplayName(mDisplayName);
        call.addRemoteUser(remoteUser);
        return call;
    }
}
