package cz.dorvezo.softphone.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Such handler should be used by activities that needs to show file picker to user and handle the
 * picked files.<br>
 * Note: should NOT be used when APPLICATION media type among others is set AND the result file
 * extension MUST be explicitly handled by the receiver.
 * <p>
 * Implementing class must propagate onResult() to this interface when it is called.
 */
public interface SAFHandler
{
    String SHARED_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";
    String SHARED_DOCUMENT_BASE_ID = "primary:";

    int GET_FILES_REQUEST_CODE = 42;

    /**
     * Initialize Intent for File Picker.
     *
     * @param mediaTypes        a set of {@link MediaType MediaType} enums, category of the file
     *                          that user is able to select, may be null
     * @param singleSelect      if set to true, Intent will be a single select, multi select
     *                          otherwise
     * @param allowVirtualFiles if set to true, on API 24 and newer the openable category is not
     *                          required
     * @return created Intent
     */
    default Intent initFilePicker(@Nullable Set<MediaType> mediaTypes, boolean singleSelect, boolean allowVirtualFiles)
    {
        List<String> mimeTypes = new ArrayList<>();
        if (mediaTypes != null) {
            for (MediaType type : mediaTypes) {
                switch (type) {
                    case IMAGE:
                        mimeTypes.add("image/*");
                        break;
                    case VIDEO:
                        mimeTypes.add("video/*");
                        break;
                    case AUDIO:
                        mimeTypes.add("audio/*");
                        break;
                    case TEXT:
                        mimeTypes.add("text/*");
                        break;
                    case APPLICATION:
                        mimeTypes.add("application/*");
                        break;
                }
            }
        }

        Intent getFilesIntent = new Intent();
        getFilesIntent.setType("*/*");
        if (!mimeTypes.isEmpty()) {
            getFilesIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        getFilesIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !singleSelect);
        getFilesIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        if (Build.VERSION.SDK_INT < 24 || !allowVirtualFiles) {
            getFilesIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }
      return getFilesIntent;
    }

    /**
     * Initialize Intent for Directory Picker.
     *
     * @param selectedDirectoryPath path of the last selected directory.
     * Could be accessed via {@link android.os.Environment} if needed.
     *
     * @return created Intent
     */
    default Intent initDirectoryPicker(@Nullable String selectedDirectoryPath)
    {
        // extract the path to the absolute uri form
        Uri parsedUri = null;
        if (!TextUtils.isEmpty(selectedDirectoryPath)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            selectedDirectoryPath = selectedDirectoryPath.replace(path, "");

            parsedUri = DocumentsContract.buildDocumentUri(SHARED_DOCUMENTS_AUTHORITY, SHARED_DOCUMENT_BASE_ID + selectedDirectoryPath);
        }

        Intent getDirectoriesIntent = new Intent();
        if (parsedUri != null && Build.VERSION.SDK_INT >= 26) {
            getDirectoriesIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, parsedUri);
        }
        getDirectoriesIntent.setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        return getDirectoriesIntent;
    }

    /**
     * Propagate the result from implementing class onActivityResult() to this.
     *
     * @param requestCode   original request code of the started intent.
     * @param resultCode    the result of the initiated intent.
     * @param data          the intent with result data.
     */
    default void onResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case GET_FILES_REQUEST_CODE:
                    onGetFilesRequestCode(data);
                    break;
            }
        }
        else {
            onDismiss();
        }
    }

    private void onGetFilesRequestCode(Intent data)
    {
        List<Uri> uriList = new ArrayList<>();
        List<DocumentFile> directoryList = new ArrayList<>();

        if (data.getClipData() == null) {
            DocumentFile searchedFile = null;

            if (Build.VERSION.SDK_INT >= 24) {
                if (DocumentsContract.isTreeUri(data.getData())) {
                    searchedFile = DocumentFile.fromTreeUri(AndroidUtil.getContext(), data.getData());
                }
            } else {
                try {
                    searchedFile = DocumentFile.fromTreeUri(AndroidUtil.getContext(), data.getData());
                } catch (IllegalArgumentException e) {
                    // not a tree uri on older Android versions
                }
            }
            // works on tree uri callbacks
            if (searchedFile != null) {
                directoryList.addAll(Arrays.asList(searchedFile.listFiles()));

                for (DocumentFile df : directoryList) {
                    uriList.add(df.getUri());
                }
            } else {
                // works fine on singular file pick
                uriList.add(data.getData());
            }
        } else {
            // works fine on multiple files pick
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uriList.add(data.getClipData().getItemAt(i).getUri());
            }
        }

        // reporting directories contents separately
        if (!directoryList.isEmpty()) {
            onDirectorySelected(directoryList);
        }
        if (!uriList.isEmpty()) {
            if (Build.VERSION.SDK_INT >= 30) {
                // take persistable read permission for the selected uris
                FileStorageManager.getInstance().takePersistableUriPermission(uriList, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            onFilesSelected(uriList);
        }
        else {
            ToastUtil.longToast(R.string.lbl_not_valid_file);
            onDismiss();
        }
    }

    /**
     * Called when the file list is finished out of the directory list successfully.
     *
     * @param files the list of document files that were listed from directory. Called in
     *              case the files came from the directory that were then re-listed to access
     *              files that otherwise were only accessible via directory tree.
     */
    default void onDirectorySelected(@NonNull List<DocumentFile> files) {}

    /**
     * Called when files are selected via file picker.
     *
     * @param files the list of files that were selected via file picker, or re-listed from
     *              directory list.
     */
    default void onFilesSelected(@NonNull List<Uri> files) {}

    /**
     * Called when the picker is dismissed without results or no valid file was picked.
     */
    default void onDismiss() {}
}
