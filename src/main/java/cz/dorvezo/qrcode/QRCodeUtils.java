/*
 * Provides static helpers for the QR scanning feature: a check for whether the ML Kit barcode
 * scanner can be obtained, injection of the bundled softphone.js script into a WebView page,
 * delivery of scanned codes to that page, and short acknowledgement or error sounds. The page
 * script is injected once, and later calls to handleUrl invoke its softphone.onQrCode function.
 * The methods share no state apart from the logger.
 */
package cz.dorvezo.qrcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import androidx.annotation.RawRes;

import com.google.mlkit.vision.barcode.BarcodeScanning;

import org.json.JSONObject;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

import java.io.IOException;
import java.io.InputStream;

public class QRCodeUtils {

    private static final Log LOG = new Log(QRCodeUtils.class);

    /**
     * Prefixed with the application id, so the action name is specific to this app.
     */
    public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId() + ".SCANNED_QR_CODE";
    public static final int REQUEST_SCAN = 1234;
    public static final String QRCODE_RESULT = "qrcode";
    public static final String QR_CODES = "qrcodes";

    public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;

    /** Return true if the QR code scanner is available. */
    public static boolean isQRScannerAvailable() {
        try {
            // Availability is judged only by whether getClient throws IllegalStateException; the
            // client it returns is discarded.
            BarcodeScanning.getClient();

            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static void injectSoftphoneScript(WebView webView) {
        // The probe wraps the call in try/catch, so a missing softphone object yields an undefined
        // result, which the callback receives as the string "null".
        webView.evaluateJavascript("try { softphone.callbackInitialized(); } catch (error) {}", callbackInitialized -> {
            // Any result other than empty, "null" or "false" means the page already set up its
            // callback, so injecting the script again is skipped.
            if (!TextUtils.isEmpty(callbackInitialized) && !callbackInitialized.equals("null") && !callbackInitialized.equals("false")) {
                LOG.warning("QR scanner callback already initialized on the web page script");
                return;
            }

            try (InputStream is = AndroidUtil.getResources().getAssets().open("softphone.js")) {
                // The buffer is sized from available(), and a single read fills it with the asset
                // content.
                byte[] bytes = new byte[is.available()];
                is.read(bytes);
                String initScript = "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.innerHTML = window.atob('" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "');" +
                        "parent.appendChild(script);";

                webView.evaluateJavascript(
                        "javascript:(function() {" +

                        "if (document.readyState === 'loading') {" +
                                "document.addEventListener('DOMContentLoaded', (event) => {" +
                                    initScript +
                                "});" +
                            "} else {" +
                                initScript +
                            "}" +

                        "})()", null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public static void handleUrl(WebView webView, String qrCode) {
        // A null or empty code is dropped without calling the page.
        if (TextUtils.isEmpty(qrCode))
            return;

        // Pass the scanned text as a properly escaped string literal
        webView.evaluateJavascript("softphone.onQrCode(" + JSONObject.quote(qrCode) + ");", null);
    }

    public static void playSound(boolean ok) {
        playSound(ok ? R.raw.qr_ack : R.raw.qr_error);
    }

    private static void playSound(@RawRes int resId) {
        AudioManager audioManager = (AudioManager)AndroidUtil.getSystemService(Context.AUDIO_SERVICE);
        // Sounds are played only in normal ringer mode; silent or vibrate mode returns without
        // playing.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return;

        AssetFileDescriptor afd = AndroidUtil.getResources().openRawResourceFd(resId);

        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setAudioStreamType(AudioManager.STREAM_RING);
            mp.prepare();
            mp.setLooping(false);
            // The player releases itself once playback completes, so the caller does not keep a
            // reference to it.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
