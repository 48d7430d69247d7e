package cz.dorvezo.util.pdf_viewer;

import android.net.Uri;

/**
 * A viewer that renders a PDF document page by page into its target view.
 */
public interface PdfViewerInterface {
    void release();

    void setListener(PdfViewer.OnPdfRenderListener listener);

    /** Renders a local document. */
    void loadPdf(Uri uri);

    /** Downloads and renders a remote document. */
    void loadPdf(String uri);

    /** @param pageNumber 1-based page number */
    void showPage(int pageNumber);

    void showNextPage();

    void showPreviousPage();
}
