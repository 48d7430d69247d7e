/*
 * Collects the SIP log and the logcat log at the same time on the default dispatcher for the log
 * presenter, and clears the device log on request.
 */
package cz.dorvezo.forms

import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.util.LogData
import cz.dorvezo.util.clearDeviceLog
import cz.dorvezo.util.collectLogCatLog
import cz.dorvezo.util.collectSipLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class SipLogProvider: LogPresenter.LogProvider {
    override suspend fun provideLogs(): List<LogData> {
        return withContext(Dispatchers.Default) {
            val sources = setOf(
                    async { collectSipLog() },
                    async { collectLogCatLog() },
            )

            // Results come back in insertion order, SIP log first, and an exception from either
            // collector fails the whole call.
            return@withContext sources.map { it.await() }
        }
    }

    override fun clearLogs() {
        clearDeviceLog()
    }
}
