/*
 * Runs a short flow that lets the caller pick documents or gallery media, or take a camera
 * capture, and returns the result as GalleryItem extras. onCreate reads the source type from the
 * intent, records the permission group it needs and shows PermissionsFragment. Once permission is
 * granted, the stored OnPermissionListener opens the file picker or CameraFragment. Fragments then
 * call back through the provider and camera interfaces: a capture leads to CameraResultFragment,
 * and selected files go either to CropFragment or straight into the result. Discarding, or denying
 * permission, finishes with RESULT_CANCELED. The static get*Intent helpers build the extras that
 * onCreate reads.
 */
package cz.dorvezo.softphone.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.Log;
import cz.dorvezo.camera.CameraFragment;
import cz.dorvezo.camera.CameraXController;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.media.camera.CameraResultFragment;
import cz.dorvezo.softphone.media.crop.CropFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.systemUIcontroller.SystemUIControlDelegate;
import cz.dorvezo.util.systemUIcontroller.SystemUIController;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaActivity extends SAFActivity implements CameraFragment.CameraFragmentInterface, PermissionsFragment.PermissionFragmentInterface, MediaProviderInterface, SystemUIControlDelegate {

    private static final Log LOG = new Log(MediaActivity.class);

    /**
     * Result extra key. The value is always a GalleryItem array, holding a single element when
     * there is one item.
     */
    public static final String RESULT_EXTRA_GALLERY_ITEMS = "gallery_item_list";

    public static final String EXTRA_MEDIA_SOURCE_TYPE = "_media_source_type";
    public static final String EXTRA_CROP_AFTER = "_crop_after";
    public static final String EXTRA_TITLE = "_title";
    public static final String EXTRA_SINGLE_IMAGE = "_single_image";
    public static final String EXTRA_ENABLE_IMAGE = "_enable_image";
    public static final String EXTRA_ENABLE_VIDEO = "_enable_video";
    public static final String EXTRA_ENABLE_AUDIO = "_enable_audio";

    /**
     * Values carried in EXTRA_MEDIA_SOURCE_TYPE.
     */
    public static final int TYPE_DOCUMENT = 0, TYPE_GALLERY = 1, TYPE_CAMERA = 2, TYPE_CROP = 3;
    @IntDef({TYPE_DOCUMENT, TYPE_GALLERY, TYPE_CAMERA, TYPE_CROP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MeadiaType {}

    private int mMediaType;
    private FrameLayout mContainer;
    private SystemUIController systemUIController;
    private final boolean uiHidden = false;
    /**
     * Groups collected in onCreate and reported to PermissionsFragment through
     * requestPermissions(). If the list is empty, no fragment is shown.
     */
    private final List<Integer> mPermissionGroups = new ArrayList<>();
    /**
     * Continuation that runs after permissions are granted, stored by
     * requestPermissions(listener).
     */
    private MediaActivity.OnPermissionListener mPermissionListener;

    public interface OnPermissionListener {
        void onPermission(boolean granted, List<Integer> permissions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);
        startImmersiveMode();
        mContainer = findViewById(R.id.fragment_container);
        // -1 means the extra is missing, which leads to the cancel case below.
        mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_SOURCE_TYPE, -1);
        boolean enableImage = getIntent().getBooleanExtra(EXTRA_ENABLE_IMAGE, true);
        boolean enableVideo = getIntent().getBooleanExtra(EXTRA_ENABLE_VIDEO, true);
        boolean enableAudio = getIntent().getBooleanExtra(EXTRA_ENABLE_AUDIO, true);

        boolean singleImage = getIntent().getBooleanExtra(EXTRA_SINGLE_IMAGE, false);
        // The document picker is used only for TYPE_DOCUMENT on API 24 and above. Gallery requests
        // therefore always get false here.
        boolean useDocumentPicker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mMediaType == TYPE_DOCUMENT;

        switch(mMediaType) {
            // Text and application types are always allowed. Audio is added only when
            // EXTRA_ENABLE_AUDIO is true, which getDocumentsIntent sets from its generic flag.
            case TYPE_DOCUMENT : {
                Set<MediaType> mediaTypes = new HashSet<>();
                if (enableAudio) {
                    mediaTypes.add(MediaType.AUDIO);
                }
                mediaTypes.add(MediaType.TEXT);
                mediaTypes.add(MediaType.APPLICATION);

                mPermissionGroups.add(PermissionsFragment.GROUP_STORAGE);
                // The picker opens only after PermissionsFragment reports success. The granted
                // flag is not rechecked here, because onPermissionResult cancels on denial before
                // this runs.
                requestPermissions((granted, permissions) -> openFilePicker(mediaTypes, singleImage, useDocumentPicker));
                break;
            }
            case TYPE_GALLERY : {
                Set<MediaType> mediaTypes = new HashSet<>();
                // If both image and video are disabled, the set passed to the picker stays empty.
                if (enableImage) {
                    mediaTypes.add(MediaType.IMAGE);
                }
                if (enableVideo) {
                    mediaTypes.add(MediaType.VIDEO);
                }
                mPermissionGroups.add(PermissionsFragment.GROUP_STORAGE);
                requestPermissions((granted, permissions) -> openFilePicker(mediaTypes, singleImage, useDocumentPicker));
                break;
            }
            case TYPE_CAMERA : {
                mPermissionGroups.add(PermissionsFragment.GROUP_CAMERA);

                // The capture flags reach CameraFragment through its arguments.
                Bundle args = new Bundle();
                args.putBoolean("_capture_image", enableImage);
                args.putBoolean("_capture_video", enableVideo);

                requestPermissions((granted, permissions) -> requestFragment(CameraFragment.class, args));
                break;
            }
            // Finishes cancelled and returns before the system UI controller is built.
            case -1 : {
                cancelActivity();
                LOG.error("Media Type was not set to MediaActivity");
                return;
            }
        }

        // Handed to fragments through getSystemUIController. Hiding lays content under the bars,
        // makes the navigation bar transparent and hides the status bar. Restoring shows the
        // status bar and stops the overlay.
        systemUIController = new SystemUIController() {
            @Override
            public void hideSystemBars() {
                setSystemBarsOverlay(getWindow(), true);
                setSystemBarsTransparent(getWindow(), WindowInsetsCompat.Type.navigationBars());
                hideSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
            }

            @Override
            public void restoreSystemBars() {
                showSystemBars(getWindow(), WindowInsetsCompat.Type.statusBars());
                setSystemBarsOverlay(getWindow(), false);
            }

            @Override
            public View getContentView() {
                return MediaActivity.this.getContentView();
            }
        };
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (SecurityException e) {
            // recover by clearing the back stack and recreating the activity
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Popping the last fragment leaves the container empty, so the activity finishes
        // cancelled.
        if (mContainer.getChildCount() == 0) {
            cancelActivity();
        }
    }

    /**
     * Reuses a fragment already registered under its class name, or otherwise creates one through
     * its no-argument constructor. Reused fragments and PermissionsFragment are kept off the back
     * stack, so Back skips them. Arguments are set only when there are some; passing null keeps
     * the fragment's existing arguments.
     */
    private void requestFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        boolean allowBackstack = true;
        String tag = fragmentClass.getName();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            try {
                fragment = fragmentClass.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                LOG.error("wrong fragment requested");
                e.printStackTrace();
                return;
            }
        } else allowBackstack = false;

        if (args != null && !args.isEmpty()) {
            fragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(mContainer.getId(), fragment, tag);
        if (allowBackstack && !(fragment instanceof PermissionsFragment))//do not add permission fragment to the back stack
            transaction.addToBackStack(fragment.getTag());
        transaction.commit();
    }

    /**
     * Removes the first attached fragment of exactly this class; subclasses do not match. It can
     * also pop the entire back stack.
     */
    private void removeFragment(Class<? extends Fragment> fragmentClass, boolean removeFromBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (!fragment.getClass().equals(fragmentClass)) continue;
            transaction.remove(fragment).commit();
            if (removeFromBackstack) getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            break;
        }
    }

    /**
     * The continuation is stored before the fragment is shown. With no groups, nothing is shown
     * and the listener never runs.
     */
    private void requestPermissions(MediaActivity.OnPermissionListener listener) {
        mPermissionListener = listener;
        if (!mPermissionGroups.isEmpty()) requestFragment(PermissionsFragment.class, null);
    }

    /**
     * Clears the back stack, then finishes with RESULT_CANCELED and no data.
     */
    public void cancelActivity() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        finishWithResult(RESULT_CANCELED, null);
    }

    public void finishWithResult(GalleryItem galleryItem) {
        Intent intent = new Intent();
        // A single item is wrapped in an array, so readers of the result always get an array.
        intent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, new GalleryItem[]{galleryItem});
        finishWithResult(RESULT_OK, intent);

    }

    public void finishWithResult(GalleryItem[] galleryItems) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, galleryItems);
        finishWithResult(RESULT_OK, intent);
    }

    private void finishWithResult(int result, Intent intent) {
        setResult(result, intent);
        finish();
    }

    public static Intent getCameraIntent(Context context, boolean allowVideo, boolean afterCropRequired) {
        // Still images are always enabled in this overload.
        return getCameraIntent(context, true, allowVideo, afterCropRequired);
    }

    public static Intent getCameraIntent(Context context, boolean allowImage, boolean allowVideo, boolean afterCropRequired) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_CAMERA);
        intent.putExtra(EXTRA_ENABLE_IMAGE, allowImage);
        intent.putExtra(EXTRA_ENABLE_VIDEO, allowVideo);
        intent.putExtra(EXTRA_CROP_AFTER, afterCropRequired);
        return intent;
    }

    /**
     * generic adds audio to the text and application types. The single-image flag is left unset,
     * so onCreate reads it as false.
     */
    public static Intent getDocumentsIntent(Context context, String title, boolean generic) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_DOCUMENT);
        intent.putExtra(EXTRA_ENABLE_AUDIO, generic);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean allowVideo, boolean afterCropRequired) {
        return getGalleryIntent(context, title, singleImage, true, allowVideo, afterCropRequired);
    }

    public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean allowImage, boolean allowVideo, boolean afterCropRequired) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_GALLERY);
        intent.putExtra(EXTRA_ENABLE_IMAGE, allowImage);
        intent.putExtra(EXTRA_ENABLE_VIDEO, allowVideo);
        intent.putExtra(EXTRA_SINGLE_IMAGE, singleImage);
        intent.putExtra(EXTRA_CROP_AFTER, afterCropRequired);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * Keeps the order of the URIs and looks up the MIME type of each one.
     */
    public GalleryItem[] getGalleryItems(List<Uri> uris) {
        List<GalleryItem> items = new ArrayList<>();
        for (Uri uri : uris) {
            String mime = FileUtil.getMimeType(uri);
            items.add(new GalleryItem(uri, mime));
        }
        return items.toArray(new GalleryItem[0]);
    }

    @Nullable
    @Override
    public List<Integer> requestPermissions() {
        // Returns the live list built in onCreate.
        return mPermissionGroups;
    }

    @Override
    public void onPermissionResult(boolean granted, List<Integer> groups) {
        // The permission fragment and the whole back stack are removed before the outcome is
        // handled, so the next fragment starts from an empty stack.
        removeFragment(PermissionsFragment.class, true);
        if (!granted) {
            cancelActivity();
            LOG.error("missing permissions in MediaActivity");
            return;
        }
        if (mPermissionListener != null) mPermissionListener.onPermission(granted, groups);
    }

    @Nullable
    @Override
    public SystemUIController getSystemUIController() {
        return systemUIController;
    }

    @Override
    public void onCameraResult(File file, MediaType mediaType) {
        Bundle args = new Bundle();
        // If no URI is returned, the Bundle stays empty and requestFragment sets no arguments on
        // CameraResultFragment.
        Uri mediaUri = FileStorageManager.getInstance().getUri(file);
        if (mediaUri != null) {
            args.putString("mediaUri", mediaUri.toString());
        }
        requestFragment(CameraResultFragment.class, args);
    }

    @Override
    public void onFilesSelected(List<Uri> uris) {
        // uris must not be empty. With cropping on, only the first item is cropped: from three
        // URIs, CropFragment gets the first and the rest are dropped.
        boolean cropAfter = getIntent().getExtras().getBoolean(EXTRA_CROP_AFTER, false);
        if (cropAfter) {
            GalleryItem[] items = getGalleryItems(uris);
            onCropRequested(items[0].getUri());
        } else
            onProvideMedia(getGalleryItems(uris));
    }

    @Override
    public void onDismiss() {
        onDiscard();
    }

    @Override
    public void onProvideMedia(GalleryItem[] galleryItems) {
        // Two or more items use the array overload, and exactly one uses the single-item overload.
        // An empty array fails at index 0, so callers must pass at least one item.
        if (galleryItems.length > 1) finishWithResult(galleryItems);
        else finishWithResult(galleryItems[0]);
    }

    @Override
    public void onCropRequested(Uri uri) {
        Bundle args = new Bundle();
        // Passed under the same "mediaUri" key that onCameraResult uses for CameraResultFragment.
        args.putString("mediaUri", uri.toString());
        requestFragment(CropFragment.class, args);
    }

    @Override
    public void onRetryProvider() {
        // Retry behaves like Back: it returns to the previous fragment, or cancels when none is
        // left.
        onBackPressed();
    }

    @Override
    public void onDiscard() {
        cancelActivity();
    }

    @Override
    public int getCameraUseCase() {
        // Preview, photo and video are all enabled here regardless of the EXTRA_ENABLE flags;
        // those reach CameraFragment through its arguments instead.
        return CameraXController.USE_CASE_PREVIEW | CameraXController.USE_CASE_IMAGE_CAPTURE | CameraXController.USE_CASE_VIDEO_CAPTURE;
    }

    @Override
    public int getFlashUiModeSetting() {
        return CameraXController.FLASH_UI_REGULAR;
    }

    @Override
    public boolean shouldShowCapturingUi() {
        return true;
    }
}
