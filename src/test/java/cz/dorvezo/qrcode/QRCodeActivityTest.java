package cz.dorvezo.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.R;

/** A6: the scanner (a rear camera in the device; CameraX cannot start its preview in the host) reads the QR code of a
 * picture picked from storage and returns its text in the "qrcode" extra. */
@RunWith(cz.dorvezo.AppHostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeActivityTest {

    @Test
    public void pickedPictureGivesItsQrCodeText() throws Exception {
        // The device: a rear camera
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera("0", rear);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep on reading

        File picture = new File(AppHost.context().getCacheDir(), "login.png");
        BitMatrix code = new QRCodeWriter().encode("csc:alice:secret@sip.test", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(image, "png", picture);

        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        AppHost.idle();
        scanner.findViewById(R.id.btn_gallery).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(scanner, "com.spectrumvoip.es.android.files", picture)));
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) { // ML Kit reads the picture on its own thread
            Thread.sleep(50);
            AppHost.idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(List.of("csc:alice:secret@sip.test"),
                shadowOf(scanner).getResultIntent().getStringArrayListExtra("qrcode"));
    }
}
