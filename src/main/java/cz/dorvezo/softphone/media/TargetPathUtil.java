package cz.dorvezo.softphone.media;

import android.os.Environment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

/**
 * Class with utility methods connected to saving files to different locations.
 */
public class TargetPathUtil
{
    private TargetPathUtil()
    {
        // Empty
    }

    /**
     * Gets target file for the given path. If the path is a directory then default name will be given.
     *
     * @param path target path from where target file is chosen
     * @param mediaType type of file
     */
    public static File getTargetFileFromPath(String path, MediaType mediaType)
    {
        String extension =
                mediaType == MediaType.IMAGE ? ".jpg" : ".mp4";

        File targetFile = new File(path);

        if (targetFile.isDirectory()) {
            String fileName = MediaUtils.generateFileName(mediaType);
            targetFile = new File(path, fileName);
        }
        else if (targetFile.exists()) {
            targetFile = new File(path + extension);
        }
        else {
            File parent = targetFile.getParentFile();

            if (parent != null && parent.isDirectory()) {
                targetFile = new File(path + extension);
            }
            else {
                throw new RuntimeException("Trying to save to a non-existent location!");
            }

        }
        return targetFile;
    }

    /**
     * Returns file for taking picture or recording video in default app location.
     *
     * @param mediaType  type of file
     * @return Target file in default app location
     */
    public static File getDefaultCameraTargetFile(MediaType mediaType)
    {
        String filename = MediaUtils.generateFileName(mediaType);
        return FileUtil.getFileAt(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                Environment.DIRECTORY_DCIM,
                AndroidUtil.getResources().getString(R.string.app_name),
                filename);
    }
}
