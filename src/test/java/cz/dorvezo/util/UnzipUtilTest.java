/*
 * Builds a one-entry archive whose entry name climbs one level up. It then checks that extracting
 * it into a fresh folder reports failure and writes nothing beside that folder.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Theme archive extraction: entries that climb out of the target are refused (ThemeTest extracts a theme). */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class UnzipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a temporary archive holding a single entry of the given name with a small XML body.
     */
    private File zip(String entry) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("<theme/>".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void entryClimbingOutOfTheTargetIsRefused() throws Exception {
        File target = tmp.newFolder("theme");
        assertFalse(UnzipUtil.unzip(zip("../escaped.xml"), target));
        // An escaped entry would land in the temporary root, the parent of the target folder.
        assertFalse(new File(tmp.getRoot(), "escaped.xml").exists());
    }
}
