/*
 * Static helpers for files and content URIs: copying between URIs, files and streams, saving a
 * bitmap as JPEG, building paths, and working out MIME types, extensions and display names,
 * including for Storage Access Framework virtual documents. Every copy overload ends in
 * copy(InputStream, OutputStream), and copies that write to a file first create its parent
 * directories through makeParentDirs. Name and type lookups chain into each other:
 * getFileNameFromUri uses parseFileName, which may call getMimeType(Uri) to add a missing
 * extension. The Context comes from getContext(), inherited from AndroidUtil.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil extends AndroidUtil
{
	private final static Log LOG = new Log(FileUtil.class);

	@SuppressWarnings("unused")
	public static String getFileNameWithoutExtension(String fileName)
	{
		// Only the last dot counts, so "a.tar.gz" gives "a.tar" and ".profile" gives an empty
		// string.
		int extensionPosition = fileName.lastIndexOf('.');
		if (extensionPosition == -1)
			return fileName;
		else
			return fileName.substring(0, extensionPosition);
	}

	/**
	 * Copies between two content URIs. Any exception is logged and gives false. Both streams are
	 * closed in finally, output before input, and close failures are ignored.
	 */
	static boolean copy(Uri source, Uri dest)
	{
		ContentResolver resolver = getContext().getContentResolver();

		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = resolver.openInputStream(source);
			out = resolver.openOutputStream(dest);
			return copy(in, out);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		return false;
	}

	static boolean copy(File source, File dest)
	{
		// Returns false if the source file cannot be opened or the copy fails.
		try (FileInputStream in = new FileInputStream(source))
		{
			return copy(in, dest);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static boolean copy(Uri source, File dest)
	{
		// If the resolver returns a null stream, copy(InputStream, File) turns that into false.
		try (InputStream in = getContext().getContentResolver().openInputStream(source))
		{
			return copy(in, dest);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The caller owns and closes in. Only the FileOutputStream opened here is closed here.
	 */
	static boolean copy(InputStream in, File dest)
	{
		try
		{
			// Parent directories must exist before the output file is opened
			if (in == null || !makeParentDirs(dest))
				return false;
			try (FileOutputStream out = new FileOutputStream(dest))
			{
				return copy(in, out);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	static boolean copy(InputStream in, OutputStream out)
	{
		try
		{
			// Copies in fixed 4096-byte chunks until read signals end of stream. For example,
			// 10000 bytes are written as 4096, 4096 and 1808. The output stream is neither flushed
			// nor closed here.
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			return true;
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	static boolean	savePhoto(Bitmap bitmap, File outputFile)
	{
		LOG.info("savePhoto: Saving photo to file: " + outputFile.getAbsolutePath());
		FileOutputStream stream = null;
		try
		{
			if (!makeParentDirs(outputFile))
			{
				LOG.warning("savePhoto: Creating parent directories failed!");
				return false;
			}
			stream = new FileOutputStream(outputFile);
			// Writes JPEG at quality 100 (the highest), and the stream is closed before returning
			// true.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
			return true;
		}
		catch (Exception e) {
			LOG.warning("savePhoto: Saving has thrown an exception: " + e.toString());
			e.printStackTrace();
			return false;
		}
	}

	public static boolean makeParentDirs(File file)
	{
		// getAbsoluteFile gives a bare name such as "x.txt" a parent (the working directory)
		// instead of null.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir.exists())
			return true;
		else if (dir.mkdirs())
			return true;
		else
		{
			LOG.error("makeParentDirs: Failed to make directory %s", dir);
			return false;
		}
	}

	/**
	 * For example, ("/sdcard", "a", "b.txt") gives /sdcard/a/b.txt. With no arguments it returns
	 * null.
	 */
	public static File getFileAt(String... path)
	{
		if (path.length == 0)
		{
			return null;
		}
		File result = new File(path[0]);
		for (int i = 1; i < path.length; i++)
		{
			result = new File(result, path[i]);
		}
		return result;
	}

	public static int getNativeFileDescriptor(Uri uri, String mode)
	{
		ContentResolver contentResolver = getContext().getContentResolver();
		try (AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(uri, mode))
		{
			if (descriptor != null)
			{
				// detachFd hands the raw descriptor to the caller, so closing the
				// AssetFileDescriptor here leaves it open. The caller must close it. It returns -1
				// on a null descriptor or on any failure.
				return descriptor.getParcelFileDescriptor().detachFd();
			}
			else
			{
				return -1;
			}
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static String getMimeType(String fileName)
	{
		String result = "";
		String extension = getFileExtension(fileName);
		if (!extension.isEmpty())
		{
			// Drops the leading dot that getFileExtension keeps. The "ogg" check matches lowercase
			// only.
			extension = extension.substring(1);
			if ("ogg".equals(extension))
				result = "audio/ogg";
			else
				result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		// Catches both no extension and an extension MimeTypeMap does not know. For example,
		// "notes" gives application/octet-stream.
		if (TextUtils.isEmpty(result))
		{
			result = "application/octet-stream";
		}
		return result;
	}

	public static MediaType getMediaType(String filePath)
	{
		return MediaType.fromMimeType(getMimeType(filePath));
	}

	public static String getMimeType(Uri uri)
	{
		// Above API level O the provider reports the type, which can be null. Otherwise the type
		// is guessed from the file name.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
		{
			return getContext().getContentResolver().getType(uri);
		}
		else
		{
			return getMimeType(getFileNameFromUri(getContext(), uri));
		}
	}

	public static String getVirtualFileMimeType(Uri documentUri)
	{
		if (!isVirtualFile(documentUri))
		{
			return null;
		}
		ContentResolver contentResolver = getContext().getContentResolver();
		String[] streamTypes = contentResolver.getStreamTypes(documentUri, "*/*");
		// Takes the first stream type the provider offers for any requested type.
		return (streamTypes != null && streamTypes.length != 0) ? streamTypes[0] : null;
	}


	public static String getFileExtension(String filePath)
	{
		if (TextUtils.isEmpty(filePath))
			return "";

		String extension = "";
		int dotPos = filePath.lastIndexOf(".");
		int slashPos = filePath.lastIndexOf(File.separator);
		// The dot must come after the last separator, so "dir.v1/file" gives "" and ".bashrc"
		// gives ".bashrc". The result includes the dot.
		if (dotPos >= 0 && dotPos > slashPos)
		{
			extension = filePath.substring(dotPos);
		}
		return extension;
	}

	public static String getFileExtension(Uri uri)
	{
		String mimeType = getMimeType(uri);
		String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		// The MIME-derived extension has no dot, unlike the file-name fallback, which keeps it
		// (e.g. "pdf" versus ".pdf").
		if (extensionFromMimeType!=null)
		{
			return extensionFromMimeType;
		}
		else
		{
			return getFileExtension(getFileNameFromUri(getContext(), uri));
		}
	}

	public static String getVirtualFileExtension(Uri documentUri)
	{
		if (!isVirtualFile(documentUri))
		{
			return null;
		}
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(getVirtualFileMimeType(documentUri));
	}

	public static String getFileNameFromUri(Context context, Uri uri) {
		// If there is no cursor, the cursor has no rows, or the column is missing, it falls back
		// to the last path segment. An empty display name returns null instead.
		if ("content".equals(uri.getScheme())) {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
					return (!TextUtils.isEmpty(displayName)) ? parseFileName(displayName, uri) : null;
				}
			} catch (IllegalArgumentException ignore) {

			}
		}
		return uri.getLastPathSegment();
	}

	public static String getVirtualFileNameFromUri(Context context, Uri documentUri)
	{
		if (!isVirtualFile(documentUri)) {
			return null;
		}
		// Same display-name query as getFileNameFromUri, but with no path-segment fallback: every
		// failure yields null.
		try (Cursor cursor = context.getContentResolver().query(documentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				String displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				return (!TextUtils.isEmpty(displayName)) ? parseVirtualFileName(displayName, documentUri) : null;
			}
		} catch (IllegalArgumentException ignore) {}
		return null;
	}


	public static String readFile(File file)
	{
		FileReader fileReader = null;
		try
		{
			fileReader = new FileReader(file);

		}
		catch (FileNotFoundException e)
		{
			LOG.warning("File %s not found", file.getAbsolutePath());
			return null;
		}

		BufferedReader br = new BufferedReader(fileReader);
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			String line;
			// readLine strips the line ending and a "\n" is appended after each line. Endings are
			// therefore normalized, and a final newline is added even if the file lacks one. After
			// an IOException the text read so far is returned.
			while ((line = br.readLine()) != null)
			{
				stringBuilder.append(line);
				stringBuilder.append("\n");
			}
		}
		catch (IOException e)
		{
			LOG.warning("IOException while reading file %s:\n%s", file.getAbsolutePath(), e);
		}
		return stringBuilder.toString();
	}

	// A document is virtual when its provider sets the virtual-document flag
	public static boolean isVirtualFile(Uri documentUri)
	{
		if (!DocumentsContract.isDocumentUri(getContext(), documentUri)) {
			return false;
		}
		try {
			Cursor cursor = getContext().getContentResolver()
					.query(documentUri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);

			int flags = 0;
			// An empty cursor leaves flags at 0, so the document counts as not virtual.
			if (cursor.moveToFirst()) {
				flags = cursor.getInt(0);
			}
			cursor.close();

			return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
		}
		catch (SQLiteException e)
		{
			return false;
		}
	}

	public static String parseFileName(String displayName, Uri uri)
	{
		// Splitting on dots decides whether an extension exists. "report" (one part) gets one
		// added from the URI's MIME type, while "report.pdf" and ".hidden" (two parts) are kept as
		// they are.
		return (displayName.split("\\.").length < 2)
				? parseFileName(displayName, getMimeType(uri))
				: displayName;
	}

	public static String parseFileName(String displayName, String mimeType)
	{
		if (displayName.split("\\.").length < 2)
		{
			// If MimeTypeMap knows no extension for the type, the name stays as it is.
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (!TextUtils.isEmpty(extension))
			{
				displayName = String.format("%s.%s", displayName, extension);
			}
		}
		return displayName;
	}

	private static String parseVirtualFileName(String displayName, Uri uri)
	{
		// Keeps only the text before the first dot, so "Plan.v2.doc" becomes "Plan". The extension
		// of the virtual document's first stream type is then appended, for example "Plan.pdf", or
		// null is returned if none is found.
		displayName = displayName.split("\\.")[0];
		String extensionFromMimeType = getVirtualFileExtension(uri);
		if (!TextUtils.isEmpty(extensionFromMimeType))
		{
			displayName = String.format("%s.%s", displayName, extensionFromMimeType);
		}
		else
		{
			displayName = null;
		}
		return displayName;
	}
}
