package cz.dorvezo.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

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
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cz.dorvezo.AppHost;
import cz.dorvezo.gui.R;

/** The login screen's scan opens the scanner (a rear camera in the device; CameraX cannot start its preview in
 * the host), which reads the QR code of a picture picked from storage and returns its text in the "qrcode" extra; the
 * scanned csc: link fills in the login. */
@RunWith(cz.dorvezo.AppHostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeActivityTest {

    @Test
    public void loginScanReadsThePickedPictureAndFillsInTheLogin() throws Exception {
        // The device: a rear camera
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(AppHost.context().getSystemService(CameraManager.class)).addCamera("0", rear);

        // Without media info the shadow player rejects the beep's data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep on reading

        // The blank picture is picked first: the scanner must stay open after it for the second
        // pick to be read.
        File blank = picture("blank.png", null), login = picture("login.png", "csc:alice:secret@sip.test");

        Activity loginScreen = AppHost.follow(AppHost.launcher()); // unprovisioned: the login screen
        List<View> views = new ArrayList<>();
        // ImageViews and EditTexts in tree order. The first must be the scan button, then host,
        // user name and password.
        findViews(loginScreen.getWindow().getDecorView(), views);
        views.get(0).performClick(); // the scan
        Intent open = shadowOf(loginScreen).getNextStartedActivityForResult().intent;
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, open).setup().get();
        AppHost.idle();
        for (File picture : List.of(blank, login)) { // a picture with no code leaves the scanner open
            scanner.findViewById(R.id.btn_gallery).performClick();
            Intent pick = shadowOf(scanner).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(FileProvider.getUriForFile(scanner, "com.spectrumvoip.es.android.files", picture)));
            // Waits up to 40 × 50 ms = 2 s per picture. The blank one uses the full wait, since
            // the scanner does not finish.
            for (int i = 0; i < 40 && !scanner.isFinishing(); i++) { // ML Kit reads the picture on its own thread
                Thread.sleep(50);
                AppHost.idle();
            }
        }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(List.of("csc:alice:secret@sip.test"),
                shadowOf(scanner).getResultIntent().getStringArrayListExtra("qrcode"));
        shadowOf(loginScreen).receiveResult(open, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The link gives user name, password and host; the fields hold host, user name and
        // password.
        assertEquals(List.of("sip.test", "alice", "secret"), List.of(text(views.get(1)), text(views.get(2)), text(views.get(3))));
    }

    /** A picture of the QR code of the text, or a blank one. */
    private static File picture(String name, String text) throws Exception {
        File picture = new File(AppHost.context().getCacheDir(), name);
        // Without a text, "-" is encoded anyway to get the 200×200 size. Every pixel is then
        // painted white, so no code can be found.
        BitMatrix code = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) image.setRGB(x, y, text != null && code.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(image, "png", picture);
        return picture;
    }

    private static String text(View field) {
        return ((EditText) field).getText().toString();
    }

    /** The login screen's scan and its fields, in their order. */
    private static void findViews(View view, List<View> out) {
        if (view instanceof ImageView || view instanceof EditText) out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findViews(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
