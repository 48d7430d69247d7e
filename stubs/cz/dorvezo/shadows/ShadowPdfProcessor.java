// Stand-in for pdfium, the native PDF library under android.graphics.pdf (PdfProcessor), which the host lacks.
package cz.dorvezo.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * PDFBox reads the document handed to PdfRenderer and draws its pages over the bitmap, scaled to fill it (as pdfium
 * does when no transform is given).
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = 35)
public class ShadowPdfProcessor {
    private PDDocument mDocument;

    public ShadowPdfProcessor() {
    }

    @Implementation
    public void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        final FileInputStream in = new FileInputStream(input.getFileDescriptor()); // the renderer keeps the input
        mDocument = PDDocument.load(in.readAllBytes());
    }

    @Implementation
    public int getNumPages() {
        return mDocument.getNumberOfPages();
    }

    @Implementation
    public int getPageWidth(int page) {
        return (int) mDocument.getPage(page).getMediaBox().getWidth();
    }

    @Implementation
    public int getPageHeight(int page) {
        return (int) mDocument.getPage(page).getMediaBox().getHeight();
    }

    /**
     * Keeps no page handles, unlike pdfium; the body here and in releasePage is empty.
     */
    @Implementation
    public void retainPage(int page) {
    }

    @Implementation
    public void releasePage(int page) {
    }

    /**
     * Clip, transform, render params and the print flag are ignored in this stub, so the whole
     * bitmap is always filled by the scaled page, while the platform renderer applies a given clip
     * and transform.
     */
    @Implementation
    public void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean print)
            throws IOException {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        final Graphics2D graphics = image.createGraphics();
        new PDFRenderer(mDocument).renderPageToGraphics(page, graphics,
                (float) width / getPageWidth(page), (float) height / getPageHeight(page));
        graphics.dispose();
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    public void ensurePdfDestroyed() throws IOException {
        if (mDocument != null) {
            mDocument.close();
            mDocument = null;
        }
    }
}
