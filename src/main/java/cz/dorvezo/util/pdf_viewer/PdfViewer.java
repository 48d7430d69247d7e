/*
 * Shows a PDF in a WebView or an ImageView by handing rendering to a background WorkManager job
 * and then showing pages from the rendered results. A String URI is first fetched with the system
 * DownloadManager. The completion broadcast for the current download id then sends the local file
 * Uri into the same render path that a Uri argument takes directly. Rendering enqueues a one-time
 * work request tagged for this instance and watches a shared results holder for an entry keyed by
 * that Uri. When the work finishes, it notifies the listener and shows page 1. Detaching the
 * target view or calling release tears down the work, the download, the receiver and the context,
 * after which loads are ignored.
 */
package cz.dorvezo.util.pdf_viewer;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.dorvezo.ali.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfViewer implements PdfViewerInterface {

    /**
     * Chooses the result type: WEB_VIEW results are strings loaded as HTML, IMAGE_VIEW results are
     * bitmaps; the value is also passed to the worker as "target_type".
     */
    static final int WEB_VIEW = 0;
    static final int IMAGE_VIEW = 1;
    private static final Log LOG = new Log(PdfViewer.class);

    @IntDef({WEB_VIEW, IMAGE_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TargetType {}

    @TargetType int mTargetType = IMAGE_VIEW;

    /**
     * Combined with this instance's string form, so each viewer cancels only its own render jobs.
     */
    private static final String RENDER_WORK_TAG = "pdf_render_tag";
    /**
     * Marks no active download, and is also the fallback when a broadcast carries no download id.
     */
    private static final long DOWNLOAD_ID_UNDEFINED = -1;

    private View mTargetView;
    private Size mTargetSize;
    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * Replaced wholesale by the results observer when rendering delivers content, so callers
     * should not keep a reference to it.
     */
    private volatile List<?> mRenderResults;
    private BroadcastReceiver mDownloadReceiver;
    private OnPdfRenderListener mListener;
    private long mCurrentDownloadId = DOWNLOAD_ID_UNDEFINED;


    /**
     * Page numbers are 1-based; mTotalPages is updated only when a page is actually shown.
     */
    private int mCurrentPage = 1;
    private int mTotalPages = 0;

    public interface OnPdfRenderListener {

        void onRenderComplete(boolean success, PdfViewerInterface viewer);
        void onPageShown(int currentPage, int totalPages);
        void onReleased();
    }

    /**
     * Reached only through the two factories, so the target is always a WebView or an ImageView.
     */
    private PdfViewer(View targetView, Size targetSize, OnPdfRenderListener listener) {

        initialize(targetView, targetSize, listener);
    }

    public static PdfViewerInterface create(WebView webView, Size targetSize, OnPdfRenderListener listener) {

        return new PdfViewer(webView, targetSize, listener);
    }

    public static PdfViewerInterface create(ImageView imageView, Size targetSize, OnPdfRenderListener listener) {

        return new PdfViewer(imageView, targetSize, listener);
    }

    @Override
    public void release() {

        tearDown();
    }

    @Override
    public void setListener(OnPdfRenderListener listener) {

        mListener = listener;
    }

    @Override
    public void loadPdf(Uri uri) {

        loadPdfInternal(uri);
    }

    @Override
    public void loadPdf(String uri) {

        loadPdfInternal(uri);
    }

    @Override
    public void showPage(int pageNumber) {

        // Accepts only 1..size; with 3 pages, showPage(4) returns and leaves mCurrentPage
        // unchanged.
        if (mRenderResults.isEmpty()
                || pageNumber < 1
                || pageNumber > mRenderResults.size())
            return;

        mCurrentPage = pageNumber;
        mTotalPages = mRenderResults.size();
        // Converts the 1-based page number to a list index.
        showPageInternal(mCurrentPage - 1);
        if (mListener != null)
            mListener.onPageShown(mCurrentPage, mTotalPages);
    }

    @Override
    public void showNextPage() {

        if (!mRenderResults.isEmpty() && mCurrentPage < mRenderResults.size()) {
            // The bound check guarantees the incremented page is at most size, so showPage accepts
            // it.
            showPage(++mCurrentPage);
        }
    }

    @Override
    public void showPreviousPage() {

        if (!mRenderResults.isEmpty() && mCurrentPage > 1) {
            showPage(--mCurrentPage);
        }
    }

    private void loadPdfInternal(String uri) {

        // The manager is null after teardown, so loads on a released viewer are ignored.
        if (mDownloadManager == null)
            return;

        cancelCurrentDownload();

        final var parsedUri = Uri.parse(uri);
        final var request = new DownloadManager.Request(parsedUri);
        // The id is kept so the receiver renders only this download's completion.
        mCurrentDownloadId = mDownloadManager.enqueue(request);
    }

    public void loadPdfInternal(Uri uri) {

        // A Uri is treated as already readable and is rendered without downloading.
        doRenderAsync(uri);
    }

    private void initialize(View targetView, Size targetSize, OnPdfRenderListener listener) {

        mTargetView = targetView;
        mTargetSize = targetSize;
        mListener = listener;
        mContext = mTargetView.getContext();

        if (mTargetView instanceof WebView) {

            mTargetType = WEB_VIEW;
            mRenderResults = new ArrayList<String>();
        } else if (mTargetView instanceof ImageView) {

            mTargetType = IMAGE_VIEW;
            mRenderResults = new ArrayList<Bitmap>();
        }

        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final var id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, DOWNLOAD_ID_UNDEFINED);
                // The completion broadcast fires for every download in the system, so only the
                // current id is acted on.
                if (id != DOWNLOAD_ID_UNDEFINED && id == mCurrentDownloadId) {
                    // Returns null when the downloaded file is not available, in which case
                    // nothing is rendered.
                    final var filename = mDownloadManager.getUriForDownloadedFile(id);
                    if (filename != null) {
                        doRenderAsync(filename);
                    }
                }
            }
        };
        mContext.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Detaching the view releases everything, so a view that is attached again needs a new
        // viewer.
        mTargetView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {

                tearDown();
            }
        });
    }

    private void cancelCurrentDownload() {

        if (mCurrentDownloadId != DOWNLOAD_ID_UNDEFINED) {
            if (mDownloadManager != null) {
                mDownloadManager.remove(mCurrentDownloadId);
                mCurrentDownloadId = DOWNLOAD_ID_UNDEFINED;
            }
        }
    }

    private void tearDown() {

        // mContext is cleared at the end, so a second teardown, for example release after detach,
        // returns here.
        if (mContext == null)
            return;

        // Pending renders are cancelled first so their results do not reach a cleared viewer.
        WorkManager.getInstance(mContext).cancelAllWorkByTag(RENDER_WORK_TAG + this);

        mRenderResults.clear();
        mTargetView = null;
        cancelCurrentDownload();
        // Undoes the registration made in initialize.
        mContext.unregisterReceiver(mDownloadReceiver);
        mDownloadReceiver = null;
        mDownloadManager = null;
        mContext = null;
        if (mListener != null) {

            mListener.onReleased();
        }
    }

    private void doRenderAsync(Uri filename) {

        if (mTargetView == null) {
            return;
        }

        // Starting a new render cancels any earlier render for this viewer.
        WorkManager.getInstance(mContext).cancelAllWorkByTag(RENDER_WORK_TAG + this);

        // Keys and values here form the RenderWorker's input; the size fixes the render
        // resolution.
        final var data = new Data.Builder()
                .putString("pdf_uri", filename.toString())
                .putInt("pdf_width", mTargetSize.getWidth())
                .putInt("pdf_height", mTargetSize.getHeight())
                .putInt("target_type", mTargetType)
                .build();
        final var request = new OneTimeWorkRequest.Builder(RenderWorker.class)
                .addTag(RENDER_WORK_TAG + this)
                .setInputData(data)
                .build();
        
        // The results holder is shared, so only the entry keyed by this Uri is taken; the old list
        // is cleared before being replaced.
        Observer<Map> resultsObserver = new Observer<>() {
            @Override
            public void onChanged(Map o) {
                if (o.containsKey(filename)) {
                    mRenderResults.clear();
                    mRenderResults = ((RenderResults.Content<?>) o.get(filename)).getContent();
                }
            }
        };

        RenderResults.get().observeForever(resultsObserver);

        final var info = WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(request.getId());
        // Any finished state counts, whether succeeded, failed or cancelled; both observers are
        // then removed so they do not outlive the job.
        info.observeForever(new Observer<>() {

            @Override
            public void onChanged(WorkInfo workInfo) {

                if (workInfo == null) {
                    return;
                } else if (workInfo.getState().isFinished()) {
                    onRenderComplete(workInfo.getState() == WorkInfo.State.SUCCEEDED);
                    info.removeObserver(this);
                    RenderResults.get().removeObserver(resultsObserver);
                }
            }
        });

        WorkManager.getInstance(mContext).enqueue(request);
    }

    private void onRenderComplete(boolean success) {

        // The listener receives the viewer only on success and null otherwise.
        if (mListener != null)
            mListener.onRenderComplete(success, success ? this : null);
                
        // Page 1 is shown only if the results observer has filled the list by this point.
        if (success && !mRenderResults.isEmpty()) {
            showPage(1);
        }
    }

    private void showPageInternal(final int pageNumber) {

        // The cast matches the list element type chosen in initialize for this view type.
        if (mTargetView instanceof ImageView) {
            ((ImageView) mTargetView).setImageBitmap((Bitmap) mRenderResults.get(pageNumber));
        } else if (mTargetView instanceof WebView) {
            ((WebView) mTargetView).loadData((String) mRenderResults.get(pageNumber), "text/html", "utf-8");
        }
    }
}
