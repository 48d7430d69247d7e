/*
 * Progress of a download: not begun, running, or finished.
 */
package cz.dorvezo.softphone.chime.data

enum class DownloadState {
    NOT_STARTED,
    DOWNLOADING,
    COMPLETE
}
