/*
 * A WebView subclass that configures its settings in the constructor and routes downloads by MIME
 * type. Each instance adds itself to a static tracker when it is constructed and removes itself in
 * destroy(), which lets destroyAll() tear down every live view at once. PDF downloads open in an
 * in-app PDF viewer. Other files go to a downloader set through setFileDownloader, and without one
 * the URL is handed to another app through a VIEW intent.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.util.InstanceTracker;
import cz.dorvezo.util.WebFileDownloader;
import cz.dorvezo.util.pdf_viewer.PdfViewer;
import cz.dorvezo.util.pdf_viewer.PdfViewerInterface;

/**
 * A WebView which enables all relevant options and settings, enables JavaScript and zoom in/zoom out
 * functionality.
 */
public class WebView extends android.webkit.WebView implements WebViewLifecycle {
	/**
	 * Holds each constructed WebView until its destroy() runs; destroyAll walks this set.
	 */
	private static final InstanceTracker<WebView> sInstances = new InstanceTracker<>();

	/**
	 * Notify {@link android.webkit.DownloadListener} to render the output using
	 * a {@link PdfViewer}.
	 */
	public static final String MIME_PDF = "application/pdf";

	private PdfViewer.OnPdfRenderListener mOnPdfRenderListener;
	/**
	 * While this is null, non-PDF downloads open in an external app; the type is passed to the
	 * downloader unchanged.
	 */
	private WebFileDownloader mFileDownloader;
	private int mFileDownloadType;

	public WebView(Context context) {
		this(context, null);
	}

	public WebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The two shorter constructors delegate here, so every instance is registered no matter
		// which overload created it.
		sInstances.add(this);

		/* Set webview options */
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

        /* Override user agent */
		if (Instance.preferences != null) {
			// Only read when preferences exist; a null or empty stored agent leaves the platform
			// default in place.
			String tempUserAgent = GuiContext.instance().webUserAgent.get();
			if (!TextUtils.isEmpty(tempUserAgent)) {
				settings.setUserAgentString(tempUserAgent);
			}
		}

		/* Allow JavaScript in file URLs to access content from any origin */
		settings.setAllowUniversalAccessFromFileURLs(true);

		/* Enable DOM storage */
		settings.setDomStorageEnabled(true);

		/* Transitional support for `http` sub-resources */
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		setFocusableInTouchMode(true);
		setFocusable(true);

        // setWebContentsDebuggingEnabled is a static, process-wide switch, so the most recently
        // constructed view decides it for all WebViews.
        setWebContentsDebuggingEnabled(shouldEnableWebViewDebugging());

		setDownloadListener(new DownloadListener() {

			// Kept per listener so the previous viewer can be released before each new download;
			// at most one PDF viewer is alive for this view.
			private PdfViewerInterface mPdfViewer;

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				if (mPdfViewer != null) {
					mPdfViewer.release();
				}
				if (MIME_PDF.equals(mimetype)) {
					// The viewer is sized to the full screen and takes the listener stored at this
					// moment; a listener set later applies only to the next PDF.
					mPdfViewer = PdfViewer.create(WebView.this,
							new Size(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()), null);
					mPdfViewer.setListener(mOnPdfRenderListener);
					mPdfViewer.loadPdf(url);
				} else if (mFileDownloader != null) {
					// The file name is guessed from the URL, the Content-Disposition header and
					// the MIME type, in that combination.
					mFileDownloader.download(Uri.parse(url), URLUtil.guessFileName(url, contentDisposition, mimetype),
							mFileDownloadType);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			}
		});
	}

    private boolean shouldEnableWebViewDebugging() {
        // Debugging is on for a debug SDK, a test build or test provisioning; any one of them is
        // enough.
        return SDK.debug || Application.instance().isTestBuild() || Application.instance().isTestProvisioning();
    }

	/**
	 * Downloads the files (other than PDF documents) with the downloader instead of opening them in another app.
	 */
	public void setFileDownloader(WebFileDownloader downloader, int type) {
		mFileDownloader = downloader;
		mFileDownloadType = type;
	}

    public void setOnPdfRenderListener(PdfViewer.OnPdfRenderListener onPdfRenderListener) {
		mOnPdfRenderListener = onPdfRenderListener;
	}

	@Override
	public void destroy() {
		super.destroy();

		sInstances.remove(this);
	}

	public static void destroyAll() {
		// Each view is blanked with about:blank after its history is cleared, paused, stripped of
		// child views and then destroyed, and destroy() also takes it out of the tracker.
		sInstances.accept(webView -> {
			webView.clearHistory();
			webView.loadUrl("about:blank");
			webView.onPause();
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		});
	}
}
