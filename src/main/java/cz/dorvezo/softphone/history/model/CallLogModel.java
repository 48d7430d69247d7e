/*
 * Read-only, position-indexed access to a call history list. The nullable lookups may return null
 * for a row, and onItemAction in the fragment then skips the row.
 */
package cz.dorvezo.softphone.history.model;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.history.data.CallLogInfo;

/**
 * The rows of a call history list, as the adapter reads them.
 */
public interface CallLogModel {
    int getCount();

    CallLogInfo getItem(int position);

    @Nullable
    String getNumber(int position);

    @Nullable
    StreamParty getStreamParty(int position);

    @Nullable
    RemoteUser getRemoteUserAtPosition(int position);

    @Nullable
    String getLastDialAccount(int position);

    interface Listener extends CallLogListener {
    }
}
