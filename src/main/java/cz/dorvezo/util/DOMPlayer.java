package cz.dorvezo.util;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * Contains methods for playing and pausing web media.
 */
public class DOMPlayer {

    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";

    WebView mWebView;


    public DOMPlayer(WebView webView) {
        mWebView = webView;
    }

    /**
     * Placeholders are the tag name, the zero-based index in document order, and the member call
     * appended after "player.", for example "pause()". If the index is past the last element,
     * player is undefined and the script throws inside the page. No callback is passed, so that is
     * never reported here.
     */
    private static final String getPlayerScript = "javascript:(function(){ " +
            "var player = document.getElementsByTagName('%s')[%d];" +
            " player.%s; })()";
    // Returns the index of the first media element of the given tag that is not paused, or -1
    private static final String getActivePlayBackScript =
            "javascript:(function(){  var mediaList = document.getElementsByTagName('%s');" +
            "  for (let i = 0; i < mediaList.length; i++) {\n " +
                    "if(!mediaList[i].paused)  return i;" +
            "  }  return -1; })()";

    public void play(@MediaType String mediaType, int index) {
        // Locale.ENGLISH keeps the %d index as ASCII digits whatever the device locale is.
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, mediaType, index, "play()"), null);
    }

    public void pause(@MediaType String mediaType, int index) {
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getPlayerScript, mediaType, index, "pause()"), null);
    }

    public void getActivePlaybackIndex(@MediaType String mediaType, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(String.format(Locale.ENGLISH, getActivePlayBackScript, mediaType), callback);
    }

    /**
     * Try and pause the current and only playing audio or video component if there is any
     * in the current web view page
     */
    public void pauseActivePlayback() {
        // The audio and video queries run independently. Each callback receives the script result
        // as text, such as "2" or "-1", and an empty result is ignored.
        getActivePlaybackIndex(AUDIO, s -> {
            if (TextUtils.isEmpty(s)) {
                return;
            }
            int index = Integer.parseInt(s);
            if (index > -1) {
                pause(AUDIO, index);
            }
        });
        getActivePlaybackIndex(VIDEO, s -> {
            if (TextUtils.isEmpty(s)) {
                return;
            }
            int index = Integer.parseInt(s);
            if (index > -1) {
                pause(VIDEO, index);
            }
        });
    }


    @StringDef({AUDIO, VIDEO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
    }
}
