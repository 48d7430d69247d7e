package cz.dorvezo.softphone.history.broadsoft;

import cz.dorvezo.softphone.history.broadsoft.data.CallLogEntry;

/**
 * Results of {@link BroadsoftCallLogsHandler} requests, delivered on the main thread.
 */
public interface BroadsoftCallLogsCallback {
    default void onGetCallLogs(CallLogEntry[] entries, boolean success) {
    }

    default void onDeleteCallLogs(boolean success) {
    }
}
