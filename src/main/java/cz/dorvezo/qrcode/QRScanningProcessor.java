/*
 * Reads QR codes with an ML Kit scanner limited to the QR format, from two sources. analyze
 * handles camera frames: it reports changes in detection state and any values found.
 * detectBarCodeFromBitmap handles a single picture: it always ends in exactly one success or
 * failure callback and plays a sound for real scans. Both sources turn the barcodes into their
 * non-null raw values through rawValues. The null-bitmap case posts its failure to
 * AndroidUtil.handler instead of calling back directly.
 */
package cz.dorvezo.qrcode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraXController;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for QR codes in the camera frames and in picked pictures with ML Kit barcode scanning and reports
 * their raw values to the listener, on the main thread.
 */
public class QRScanningProcessor implements CameraXController.ImageAnalyzeCallback {

    public interface OnQrCodeResultListener {
        /** QR codes were found; their raw values */
        void onQrCodeSuccess(ArrayList<String> rawValues);

        /** no QR code could be read; the values read so far (may be empty) */
        void onQrCodeFailure(ArrayList<String> rawValues);

        /** @param detectionRunning true while a frame shows a QR code that is being read */
        void onDetection(boolean detectionRunning);
    }

    private static final Log LOG = new Log(QRScanningProcessor.class);

    private final OnQrCodeResultListener mListener;
    private final BarcodeScanner mScanner = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    /**
     * Null until the first frame has been scanned, so the first result is always reported; after
     * that, only changes are reported.
     */
    private Boolean mDetectionRunning;

    public QRScanningProcessor(OnQrCodeResultListener listener) {
        mListener = listener;
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        final Image image = imageProxy.getImage();
        // The frame is closed even when it has no image, because CameraX delivers no further frame
        // to the analyzer until the current one is closed.
        if (image == null) {
            imageProxy.close();
            return;
        }
        // The frame's rotation is passed along so the scanner sees the picture upright.
        final InputImage input = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
        // The frame is closed once the task completes, whether it succeeded or failed.
        mScanner.process(input)
                .addOnSuccessListener(barcodes -> {
                    final ArrayList<String> values = rawValues(barcodes);
                    // Detection follows the barcodes, not the values: a code whose raw value is
                    // null counts as detected but gives no success. Frames never report a failure.
                    setDetectionRunning(!barcodes.isEmpty());
                    if (!values.isEmpty()) {
                        mListener.onQrCodeSuccess(values);
                    }
                })
                .addOnFailureListener(e -> LOG.warning("QR code detection failed: %s", e))
                .addOnCompleteListener(task -> imageProxy.close());
    }

    public void detectBarCodeFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            LOG.warning("No picture to read a QR code from");
            // Even with no picture, the listener gets a failure, with an empty list, and no sound
            // plays.
            AndroidUtil.handler.post(() -> mListener.onQrCodeFailure(new ArrayList<>()));
            return;
        }
        mScanner.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(barcodes -> {
                    final ArrayList<String> values = rawValues(barcodes);
                    // A sound plays for both outcomes; it is the success sound when at least one
                    // value was read.
                    QRCodeUtils.playSound(!values.isEmpty());
                    if (values.isEmpty()) {
                        mListener.onQrCodeFailure(values);
                    } else {
                        mListener.onQrCodeSuccess(values);
                    }
                })
                .addOnFailureListener(e -> {
                    LOG.warning("QR code detection failed: %s", e);
                    QRCodeUtils.playSound(false);
                    mListener.onQrCodeFailure(new ArrayList<>());
                });
    }

    private void setDetectionRunning(boolean running) {
        if (mDetectionRunning == null || mDetectionRunning != running) {
            mDetectionRunning = running;
            mListener.onDetection(running);
        }
    }

    /**
     * Drops barcodes without a raw value; e.g. two codes, one of which has a null raw value, give
     * a one-element list.
     */
    private static ArrayList<String> rawValues(List<Barcode> barcodes) {
        final ArrayList<String> values = new ArrayList<>();
        for (Barcode barcode : barcodes) {
            if (barcode.getRawValue() != null) {
                values.add(barcode.getRawValue());
            }
        }
        return values;
    }
}
