// Stand-in for ML Kit's native barcode reader (libbarhopper_v3.so, the natives of BarhopperV3): reads QR codes with ZXing.
package cz.dorvezo.shadows;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Answers with a serialized BarhopperResponse: its barcodes (field 1; each with format, raw bytes, raw text, value type) and field 2. */
@Implements(className = "com.google.android.libraries.barhopper.BarhopperV3")
public class ShadowBarhopperV3 {
    private static final int FORMAT_QR_CODE = 9; // barhopper's numbers, as ML Kit maps them to its Barcode.FORMAT_*
    private static final int TYPE_TEXT = 7;

    public ShadowBarhopperV3() {
    }

    @Implementation
    protected long createNative() {
        return 1;
    }

    @Implementation
    protected long createNativeWithClientOptions(byte[] options) {
        return 1;
    }

    @Implementation
    protected void closeNative(long pointer) {
    }

    @Implementation
    protected byte[] recognizeBitmapNative(long pointer, Bitmap bitmap,
            @ClassName("com.google.android.libraries.barhopper.RecognitionOptions") Object options) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return response(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    /** A frame's luminance plane (NV21 and the like start with it) */
    @Implementation
    protected byte[] recognizeNative(long pointer, int width, int height, byte[] frame,
            @ClassName("com.google.android.libraries.barhopper.RecognitionOptions") Object options) {
        return response(new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false));
    }

    private static byte[] response(LuminanceSource source) {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            ByteArrayOutputStream barcode = new ByteArrayOutputStream();
            byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
            field(barcode, 1, FORMAT_QR_CODE);
            field(barcode, 2, text);
            field(barcode, 3, text);
            field(barcode, 4, TYPE_TEXT);
            field(response, 1, barcode.toByteArray());
        } catch (ReaderException e) {
            // a code that cannot be read: no barcodes
        }
        field(response, 2, 0); // the response's required second field (0 of its 0..2)
        return response.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int number, int value) {
        varint(out, number << 3);
        varint(out, value);
    }

    private static void field(ByteArrayOutputStream out, int number, byte[] value) {
        varint(out, number << 3 | 2);
        varint(out, value.length);
        out.write(value, 0, value.length);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
