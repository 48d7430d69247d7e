/*
 * Binds the page counter, back/forward buttons and their container in a root view to a PDF
 * rendered in the given WebView. Setup hides the container and registers a render listener on the
 * WebView. A completed render binds the buttons to the viewer's page methods, each shown page
 * refreshes the counter and container visibility, and a release hides the container again.
 */
package cz.dorvezo.util.pdf_viewer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.WebView;

public class PdfControlHandler {

    private View mControlsView;
    private TextView mPageCountView;
    private ImageView mBackwardView, mForwardView;

    public void initializePdfViewControls(final View rootView, final @NonNull WebView webView) {
        mPageCountView = rootView.findViewById(R.id.page_count);
        mBackwardView = rootView.findViewById(R.id.btn_back);
        mForwardView = rootView.findViewById(R.id.btn_forward);
        mControlsView = rootView.findViewById(R.id.controlsContainer);
        mControlsView.setVisibility(View.GONE);
        webView.getSettings().setSavePassword(false);
        webView.setOnPdfRenderListener(new PdfViewer.OnPdfRenderListener() {
            @Override
            public void onRenderComplete(boolean success, PdfViewerInterface viewer) {

                // A null viewer leaves the buttons with whatever click listeners they had before.
                if (viewer != null) {
                    mBackwardView.setOnClickListener(v -> viewer.showPreviousPage());
                    mForwardView.setOnClickListener(v -> viewer.showNextPage());
                }
            }

            @Override
            public void onPageShown(int currentPage, int totalPages) {

                // The scale, text and visibility changes run later through AndroidUtil.handler,
                // not inside the callback itself.
                AndroidUtil.handler.post(() -> {

                    webView.setInitialScale(100);
                    mPageCountView.setText(AndroidUtil.getResources().getString(R.string.pdf_page_count, currentPage, totalPages));
                    // Navigation appears only for multi-page documents: totalPages 1 (or 0) gives
                    // GONE, 5 gives VISIBLE.
                    mControlsView.setVisibility((totalPages <= 1) ? View.GONE : View.VISIBLE);
                });
            }

            @Override
            public void onReleased() {

                mControlsView.setVisibility(View.GONE);
            }
        });
    }
}
