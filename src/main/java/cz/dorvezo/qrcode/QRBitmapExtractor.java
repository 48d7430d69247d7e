/*
 * Turns a content URI picked by the user into a Bitmap for QR detection. getQRBitmap chooses the
 * path by file name: a name ending in ".pdf" is copied into a cache file through
 * FileStorageManager and its page is drawn with PdfRenderer, while any other name is decoded
 * straight from the content resolver stream. Each path returns null when it cannot produce a
 * bitmap, and the caller receives that null unchanged.
 */
package cz.dorvezo.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;

public class QRBitmapExtractor {

    private static final Log LOG = new Log(QRBitmapExtractor.class);
    private  Context mContext;
    private Uri mQRUri;

    public QRBitmapExtractor(Context context, Uri qrUri) {
        mContext=context;
        mQRUri = qrUri;
    }

    /**
     * The PDF at mQRUri is first copied into a cache file named after the picked file, because
     * PdfRenderer works on a ParcelFileDescriptor of a real file rather than on a stream; a
     * missing destination URI, a failed save or an IOException during the copy all yield null.
     */
    private Bitmap getBitmapFromPdf(String name ) {
        FileStorage manager = FileStorageManager.getInstance();
        File file = manager.createCacheFile( name);
        Uri destination = manager.getUri(file);
        if (destination == null) {
            return null;
        }
        try (FileOutputStream stream = manager.getOutputStream(destination)) {
            if (!manager.save(mQRUri, stream)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            PdfRenderer renderer = new PdfRenderer(
                    ParcelFileDescriptor.open(
                            file, ParcelFileDescriptor.MODE_READ_ONLY));


            final int pageCount = renderer.getPageCount();
            // A document with more than one page yields null, so only page 0 of a one-page PDF is
            // ever rendered.
            if (pageCount  <0 || pageCount>1 ){
                return  null;
            }
            PdfRenderer.Page page = renderer.openPage(0);
                 // The bitmap takes the page's own width and height, and ARGB_8888 is the
                 // configuration PdfRenderer renders into.
                 bitmap = Bitmap.createBitmap(
                                page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);

                // Null clip and null transform draw the whole page scaled to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();


            renderer.close();
        } catch (IOException e) {
            LOG.error("Wrong QR. Unable to render pdf");
            e.printStackTrace();
        }
        // The cache copy is only scheduled for deletion when the VM exits, not removed here.
        file.deleteOnExit();
     return  bitmap;
    }
    /**
     * BitmapFactory returns null for data it cannot decode, and a null stream also falls through
     * to null.
     */
    private Bitmap getBitmapFromImage(){
        try (InputStream is = mContext.getContentResolver().openInputStream(mQRUri)) {
            Bitmap bitmap =  BitmapFactory.decodeStream(is);
            if (is != null) {
                is.close();
              return  bitmap;
            }
        } catch (FileNotFoundException e) {
            LOG.error("Selected QR code file does not exists");
        } catch (IOException e) {
            LOG.error("Wrong QR. Unable to extract values");
        }
        return null;
    }

    /**
     * The extension check is case-sensitive, so a file named "code.PDF" goes down the image path.
     */
    public Bitmap getQRBitmap()  {
        String fileName = FileUtil.getFileNameFromUri(mContext, mQRUri);
            if (fileName.endsWith(".pdf")) {
             return getBitmapFromPdf(fileName);
            }
            else {
              return getBitmapFromImage();
            }
    }
}
