package cz.dorvezo.libsoftphone.filestorage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import cz.dorvezo.libsoftphone.internal.MediaType;

/** File storage: the names, extensions and media types that stored files get. */
@RunWith(cz.dorvezo.AppHostRunner.class)
public class FileUtilTest {

    @Test
    public void namesAndTypes() {
        assertEquals("audio/ogg", FileUtil.getMimeType("voice.ogg"));
        assertEquals(MediaType.IMAGE, FileUtil.getMediaType("/sdcard/photo.jpg"));
        // A name with no extension falls back to the generic binary type.
        assertEquals("application/octet-stream", FileUtil.getMimeType("README"));
        // A dot in a folder name is no extension
        assertEquals("", FileUtil.getFileExtension("/data/v1.2/recording"));
        // An extension is added from the MIME type only when the name has none. An existing one is
        // kept, even when it differs from the type.
        assertEquals("photo.jpg", FileUtil.parseFileName("photo", "image/jpeg"));
        assertEquals("photo.png", FileUtil.parseFileName("photo.png", "image/jpeg"));
    }
}
