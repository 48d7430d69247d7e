/*
 * Plays a recording full screen by wrapping its path in a small HTML page with a single video
 * element and loading that page into a WebView. onCreate reads the path from the intent, turns it
 * into a file URL, escapes it into the video's src attribute and hides the system bars. onThemed
 * sets the status bar colour, and onDestroy releases the WebView.
 */
package cz.dorvezo.softphone.chime

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.Activity
import cz.dorvezo.gui.softphone.R

class RecordingPlaybackActivity : Activity() {

    companion object {
        const val EXTRA_RECORDING_PATH = "recording_path"

        const val FILE_PATH_START = "file://"
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        setContentView(R.layout.player_activity)

        val playerView = findViewById<WebView>(R.id.player_view)!!
        // File access lets the page load a file: URL, and autoplay can start without a user
        // gesture because the video element carries the autoplay attribute.
        with(playerView.settings) {
            allowFileAccess = true
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        val path = intent.getStringExtra(EXTRA_RECORDING_PATH).let {
            if (it == null || !it.startsWith(FILE_PATH_START)) "$FILE_PATH_START$it" else it
        }
        val data = "<!DOCTYPE html><html><body style=\"background-color: #000;\">" +
                "<video width=\"100%\" height=\"100%\" style=\"" +
                "background-color: #000; " +
                "left:0, top: 0; right: 0; bottom: 0; position: fixed; overflow: hidden;\" " +
                "src=\"${TextUtils.htmlEncode(path)}\" controls autobuffer autoplay>" +
                "</video></body></html>"

        // A null MIME type makes WebView treat the data as text/html.
        playerView.loadDataWithBaseURL(null, data, null, "UTF-8", null)

        window.apply {
            navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
            // Sticky immersive mode hides both bars, and a swipe shows them again only for a short
            // time.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onThemed() {
        setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips destroy when the view cannot be found.
        findViewById<WebView>(R.id.player_view)?.destroy()
    }

}
