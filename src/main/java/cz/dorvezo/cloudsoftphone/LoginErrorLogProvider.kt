/*
 * Gives the log presenter a single entry holding the initial downloader's log text; clearing does
 * nothing, so every request returns that log again.
 */
package cz.dorvezo.cloudsoftphone

import android.content.Context
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.util.LogData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginErrorLogProvider(private val context: Context, private val initialDownloader: InitialDownloader) : LogPresenter.LogProvider {
    /**
     * The entry is rebuilt on each call on the Default dispatcher, so it shows the downloader's
     * current log.
     */
    override suspend fun provideLogs(): List<LogData> = withContext(Dispatchers.Default) {
        val logs = mutableListOf(this@LoginErrorLogProvider.logs)
        logs
    }

    override fun clearLogs() {
    }

    private val logs: LogData
        get() = LogData("", initialDownloader.log)
}
