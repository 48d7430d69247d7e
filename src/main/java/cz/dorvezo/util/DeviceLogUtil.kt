/*
 * Gathers the SIP log and the device logcat as LogData, clears both, and shares, uploads or saves
 * the result. The collect functions never return empty data: an empty log or a failed logcat read
 * is replaced by a localized message. shareDeviceLog joins the LogData texts with SEPARATOR and
 * writes them to the cache as sip.txt. It then either posts that file straight to a report URL
 * through uploadDeviceLog or hands it to the share flow. uploadDeviceLog reads the cached file
 * back through preparePostData and returns the HTTP status code.
 */
package cz.dorvezo.util

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateFormat

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.content.GuiContext
import cz.dorvezo.gui.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager
import cz.dorvezo.libsoftphone.internal.MediaType

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/**
 * -d dumps the current buffer and exits instead of streaming; threadtime adds a timestamp and
 * thread ids to each line.
 */
private const val LOGCAT_COMMAND = "/system/bin/logcat -d -v threadtime"
private const val LOGCAT_MAX_LINES = 4096
private const val MIME_TYPE = "text/plain"
private const val SEPARATOR = "\n------------------------------------------------------------\n"
private const val SUBJECT = "SIP Log"

private val LOG = Log("DeviceLogUtil")

/**
 * An empty SIP log becomes the empty_log text formatted with the "sip" label, under the SIP tab
 * title.
 */
fun collectSipLog(): LogData =
    (Instance.Log.get().takeIf { it.isNotEmpty() }
        ?: AndroidUtil.getResources().getString(R.string.empty_log, AndroidUtil.getResources().getString(R.string.sip)))
        .let { LogData(AndroidUtil.getResources().getString(R.string.sip_log_tab_sip), it) }

fun collectLogCatLog(): LogData =
    try {
        Runtime.getRuntime()
            .exec(LOGCAT_COMMAND)
            .inputStream
            .reader().buffered()
            .useLines { it.toList() }
            .let {
                // Keeps only the newest lines: with 5000 lines this is subList(904, 5000), which
                // is the last 4096.
                return@let if (it.size > LOGCAT_MAX_LINES) it.subList(it.size - LOGCAT_MAX_LINES, it.size) else it
            }
            .joinToString("\n")
            .takeIf { it.isNotEmpty() } ?: AndroidUtil.getResources().getString(R.string.empty_log, AndroidUtil.getResources().getString(R.string.logcat))
    } catch (e: Exception) {
        // Any failure becomes the error_pattern text as the log body, so a LogData is still
        // returned.
        AndroidUtil.getResources().getString(R.string.error_pattern, e.message)
            .also {
                LOG.warning("Error while collection logcat logs: %s", e.message)
            }
    }.let {
        LogData(AndroidUtil.getResources().getString(R.string.sip_log_tab_android), it)
    }

fun clearDeviceLog() {
    try {
        // A failure here is only logged; the SIP log below is cleared either way.
        Runtime.getRuntime().exec("/system/bin/logcat -c")
    } catch (e: IOException) {
        LOG.error("Failed to clear logcat: %s", e.message)
    }
    Instance.Log.clear()
}

fun shareDeviceLog(logData: List<LogData>, activity: Activity, options: Collection<ShareLogOption>): Boolean {
    val joinedLog = TextUtils.join(SEPARATOR, logData.map { it.data } )
    // Because the collect functions supply placeholder text, this is normally empty only when
    // logData is empty or every entry's data is empty.
    if (joinedLog.isEmpty()) return false
    val uri = FileStorageManager.getInstance().saveToCache(joinedLog.toByteArray(), "sip.txt") ?: return false
    // A ReportLog is kept unless GuiContext's showDorvezo is false; with no GuiContext or a null
    // value it is kept. A SaveLog is always kept.
    val intents = options.filter {
        when (it) {
            is ReportLog -> GuiContext.peekInstance()?.showDorvezo?.get() ?: true
            is SaveLog -> true
        }
    }.map { it.getLabeledIntent(uri) }

    // Direct upload is used only when the sole option is a ReportLog that survived the filter. If
    // its logUploadUri is null, the share path below runs instead.
    val sendHome = intents.size == 1 && options.size == 1 && options.first() is ReportLog
    if (sendHome) {
        options.first().let { it as ReportLog }.logUploadUri?.apply {
            // Reports success only for HTTP 200; the upload has an empty description and no
            // User-Agent.
            return uploadDeviceLog(this, uri, "", null) == HttpURLConnection.HTTP_OK
        }
    }

    val shareTitle = AndroidUtil.getResources().getString(R.string.sip_log_share)
    val prefill = SipLogPrefill.create()
    // If email address is provided from GuiContext, it will always override the fallback prefill.recipient
    val emails = if (Instance.preferences != null) listOf(GuiContext.instance().supportEmail.get())
        .filter {
            !it.isNullOrBlank()
        }.ifEmpty {
            listOf(prefill?.recipient)
        }.filter {
            !it.isNullOrBlank()
        } else emptyList()
    // A prefilled body switches the share to the email MIME type.
    val mimeType = if (prefill?.body != null) "message/rfc822"
    else MIME_TYPE
    val builder = Util.ShareFileRequest.Builder().setUri(uri).setTitle(shareTitle)
        .setMimeType(mimeType).setSubject(prefill?.subject ?: SUBJECT).setEmails(emails)
        .setIntents(intents).setExtra(prefill?.body)
    Util.shareFile(activity, builder.build())
    return true
}

/**
 * Any exception, including an unreadable file, is returned as HTTP_BAD_REQUEST, the same code a
 * server 400 would give.
 */
fun uploadDeviceLog(uploadUri: String, uri: Uri, description: String, userAgent: String?): Int {
    try {
        val data = preparePostData(uri, description)

        (URL(uploadUri).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", MIME_TYPE)
            userAgent?.apply { setRequestProperty("User-Agent", this) }
            doOutput = true
            instanceFollowRedirects = true
            // Fixed-length mode sends the exact byte count, so the body is not chunked.
            setFixedLengthStreamingMode(data.size)
            outputStream.write(data)
        }.also {
            try {
                val responseCode = it.responseCode
                LOG.info("Post result: %d", responseCode)
                return responseCode
            } finally {
                // Runs after the response code has been read, including when that read throws.
                it.disconnect()
            }
        }
    } catch (e: Exception) {
        return HttpURLConnection.HTTP_BAD_REQUEST
    }
}

/**
 * Returns the directory the file was saved into, or null when save returns null. The same 7 and 0
 * values go to both calls.
 */
fun saveDeviceLog(uri: Uri, fileName: String): String? {
    val fileStorageManager = FileStorageManager.getInstance()
    fileStorageManager.save(
        uri,
        if (fileName.isEmpty()) generateDeviceLogDefaultFileName() else fileName,
        7,
        0
    ) ?: return null

    return fileStorageManager.getStorageDirectory(7, MediaType.APPLICATION, 0)
}

/**
 * Builds the timestamped default name, in the form yyyy-MM-dd-hh-mm-ss_sip.txt.
 */
fun generateDeviceLogDefaultFileName(): String =
    String.format("%s_sip.txt", DateFormat.format("yyyy-MM-dd-hh-mm-ss", Date()))

/**
 * Reads the whole cached file into memory and puts "description SEPARATOR" in front of it, so an
 * empty description still adds a leading space and the separator. If the input stream is null, !!
 * throws and the caller's catch turns it into 400.
 */
private fun preparePostData(uri: Uri, description: String): ByteArray =
    FileStorageManager.getInstance().run {
        getInputStream(uri)!!.use {
            return@run it.readBytes()
        }
    }.run {
        return@run "$description $SEPARATOR".toByteArray().plus(this)
    }
