/*
 * Runs as a WorkManager job that reads the document Uri, target size and target type from its
 * input data, opens the document through the content resolver and renders each page with
 * PdfRenderer. Depending on the type, each page becomes either a bitmap or an HTML string with the
 * page embedded as an inline PNG. The list is stored in RenderResults under the document's Uri
 * only when the loop finished without an exception and the work was not stopped. Otherwise the
 * result is Result.failure and nothing is stored.
 */
package cz.dorvezo.util.pdf_viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.dorvezo.ali.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders every page of a PDF document (input "pdf_uri") to the target size ("pdf_width", "pdf_height") and
 * publishes the pages in {@link RenderResults}: bitmaps for {@link PdfViewer#IMAGE_VIEW}, HTML pages with the page
 * image embedded for {@link PdfViewer#WEB_VIEW} ("target_type").
 */
public class RenderWorker extends Worker {
    private static final Log LOG = new Log(RenderWorker.class);

    public RenderWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String uriString = getInputData().getString("pdf_uri");
        if (uriString == null) return Result.failure();
        Uri uri = Uri.parse(uriString);
        // A missing size reads as 0, and renderPage then renders at the page's own size.
        int width = getInputData().getInt("pdf_width", 0);
        int height = getInputData().getInt("pdf_height", 0);
        // A missing type falls back to image output, and any value other than WEB_VIEW also
        // produces bitmaps.
        int targetType = getInputData().getInt("target_type", PdfViewer.IMAGE_VIEW);

        List<Bitmap> bitmaps = new ArrayList<>();
        List<String> pages = new ArrayList<>();
        try (ParcelFileDescriptor fd = getApplicationContext().getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd == null) return Result.failure();
            try (PdfRenderer renderer = new PdfRenderer(fd)) {
                // isStopped is checked before each page, so a cancelled job ends after the page in
                // progress; the partial list is then dropped by the check after the loop.
                for (int i = 0; i < renderer.getPageCount() && !isStopped(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        Bitmap bitmap = renderPage(page, width, height);
                        if (targetType == PdfViewer.WEB_VIEW) {
                            pages.add(toHtml(bitmap));
                            // Recycled once its PNG is inside the HTML, so web mode keeps only
                            // strings; in image mode the bitmaps themselves are passed on to
                            // RenderResults.
                            bitmap.recycle();
                        } else {
                            bitmaps.add(bitmap);
                        }
                    }
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            LOG.error("Cannot render %s: %s", uri, e);
            return Result.failure();
        }
        if (isStopped()) return Result.failure();
        RenderResults.put(uri, targetType == PdfViewer.WEB_VIEW ? new RenderResults.Content<>(pages)
                : new RenderResults.Content<>(bitmaps));
        return Result.success();
    }

    /** Renders the page scaled to fit the target size, keeping its aspect ratio. */
    private static Bitmap renderPage(PdfRenderer.Page page, int width, int height) {
        // Example: a 612x792 page into 1080x1920 gives scale min(1.765, 2.424) = 1.765, so a
        // 1080x1398 bitmap. Without both target sides the scale stays 1. Math.max keeps each side
        // at least 1 pixel.
        float scale = 1f;
        if (width > 0 && height > 0) {
            scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, so it is filled first and areas the page does not
        // paint come out white.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality of 100 is ignored. NO_WRAP keeps the base64 on one line, so
     * the data URI is unbroken, and the image is stretched to the full width with no margin.
     */
    private static String toHtml(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\"data:image/png;base64,"
                + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\"/></body></html>";
    }
}
