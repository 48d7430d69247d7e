/*
 * Unpacks a zip archive into a target directory, rejecting entries that resolve outside it and
 * capping the total bytes written at TOOBIG and the number of files at TOO_MANY. The public
 * overload turns every failure into a logged false result.
 */
package cz.dorvezo.util;

import cz.dorvezo.ali.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private static final Log LOG = new Log(UnzipUtil.class);
    private static final int BUFFER_SIZE = 1024;
    /**
     * Defines max size for the data to be unzipped.
     * Approx 200MB;
     */
    private static final long TOOBIG = 0x0C000000L;
    /**
     * For checking max of zipped files
     */
    private static final int TOO_MANY = 4096;

    /**
     * Extracts the archive while guarding against the Zip Path Traversal issue.
     * @throws IOException
     * @throws IllegalStateException
     * @throws SecurityException
     */
    private static void unzip(String _zipFile, String _targetLocation) throws IOException, IllegalStateException, SecurityException{

        FileInputStream fis = new FileInputStream(_zipFile);
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry zipEntry;

            // Counters for the whole archive.
            int fileCount = 0;
            long total = 0L;

            // The limits count across all entries: total and fileCount keep growing from one entry
            // to the next.
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Create new buffer
                byte[] buffer = new byte[BUFFER_SIZE];

                String fileName = zipEntry.getName();
                File newFile = new File(_targetLocation, fileName);
                // The canonical path resolves ".." and links. For example, with target /data/x, an
                // entry "../y" becomes /data/y and is rejected.
                String destinationPath = newFile.getCanonicalPath();
                // Check for Zip Path Traversal
                String targetPath = new File(_targetLocation).getCanonicalPath();
                // Requiring the separator rejects sibling paths such as /data/xy, which share the
                // text prefix /data/x.
                if (!destinationPath.equals(targetPath)
                        && !destinationPath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException("File is outside extraction target directory.");
                }
                // The file is written at the checked canonical path, not at the raw entry name.
                newFile = new File(destinationPath);

                // Check for directory
                if (zipEntry.isDirectory()) {
                    newFile.mkdir();
                    continue;
                }
                else {
                    // Creates missing parent directories, because a file entry can come before its
                    // directory entry or have none.
                    newFile.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                int n = 0;
                // Each pass reads only if one more full buffer still fits under TOOBIG. At the end
                // of an entry, or near the cap, the else branch closes the output and the entry.
                do {
                    // Read data
                    if ((total + BUFFER_SIZE <= TOOBIG)
                            && ((n = zis.read(buffer, 0, BUFFER_SIZE)) != -1)) {
                        dest.write(buffer, 0, n);
                        total += n;
                    } else {
                        dest.flush();
                        dest.close();
                        zis.closeEntry();
                        // Check file count and total size
                        if (++fileCount > TOO_MANY || total + BUFFER_SIZE > TOOBIG) {
                            throw new IllegalStateException((fileCount > TOO_MANY) ? "Too many files to unzip."
                                    : "File being unzipped is too big.");
                        }
                        break;
                    }
                } while (true);
            }
        }

    }


    /**
     * Returns true only if every entry was extracted; traversal, limit or I/O failures are logged
     * and give false.
     */
    public static boolean unzip(File _sourceZipFile, File _targetLocation) {
        try {
            unzip(_sourceZipFile.getAbsolutePath(), _targetLocation.getAbsolutePath());
            return true;
        } catch (SecurityException
                | IllegalStateException
                | IOException e) {
            LOG.error(e);
            return false;
        }
    }
}
