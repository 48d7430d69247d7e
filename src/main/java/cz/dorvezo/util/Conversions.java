/*
 * Converts bitmaps to drawables and reads input streams into strings, turning null input into a
 * null result.
 */
package cz.dorvezo.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Various conversions and related utility functions.
 */
public class Conversions {
    private static final Log LOG = new Log(Conversions.class);

    public static Drawable toDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // A non-null nine-patch chunk means the bitmap carries stretch data, so it becomes a
        // NinePatchDrawable with empty padding. Otherwise it becomes a plain BitmapDrawable.
        byte[] chunk = bitmap.getNinePatchChunk();

        if (chunk != null) {
            return new NinePatchDrawable(
                AndroidUtil.getResources(), bitmap, chunk,
                new Rect(), null
            );
        } else {
            return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
        }
    }

    /**
     * Joins lines with '\n' and drops the final line terminator, so "a\nb\n" becomes "a\nb". An
     * empty stream gives null, not "". The reader uses the default charset and closes the stream
     * when done, and a read error is logged and gives null.
     */
    public static String toString(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String currentLine = br.readLine();
                if (currentLine == null) {
                    return null;
                }
                sb.append(currentLine);
                while ((currentLine = br.readLine()) != null) {
                    sb.append('\n').append(currentLine);
                }
            }
            return sb.toString();
        } catch (IOException e) {
            LOG.error(new Location().up(), e);
            return null;
        }
    }
}
