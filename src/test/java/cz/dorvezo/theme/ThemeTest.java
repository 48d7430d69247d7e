package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.dorvezo.AppHost;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.gui.R;

/**
 * The theme downloaded with the provisioning is extracted and colours the app's screens; the texts come from the
 * engine's translations (in the pseudo-locale, translation mode, a text the engine answers shows as ✔️name✔️).
 */
@RunWith(cz.dorvezo.AppHostRunner.class)
@Config(qualifiers = "en-rXA")
public class ThemeTest {

    @Test
    public void downloadedThemeColoursTheWizardAndItsTextsAreTheEnginesTranslations() throws Exception {
        AppHost.provision();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(CloudphoneContext.getDownloadedThemeZip()))) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            // The view "next" takes its colour by the reference @brand, so resolving named colours
            // is covered too.
            zip.write("{\"colors\": {\"brand\": \"#ff336699\"}, \"views\": {\"next\": {\"color\": \"@brand\"}}}".getBytes());
        }
        // Provisioning runs again after the zip is in place, so the downloaded theme is extracted
        // and applied.
        CloudphoneApplication.instance().onProvisioned(Xml.parse(new ByteArrayInputStream(AppHost.PROVISIONING.getBytes())), null);

        Button next = AppHost.follow(AppHost.launcher()).findViewById(R.id.next);
        assertEquals(0xff336699, next.getCurrentTextColor());
        // In the en-XA pseudo-locale an engine text for the key agree shows between check marks.
        assertEquals("\u2714\uFE0Fagree\u2714\uFE0F", next.getText().toString());
    }
}
