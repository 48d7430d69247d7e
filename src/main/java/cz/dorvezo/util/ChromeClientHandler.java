/*
 * Connects a WebView's chrome callbacks to a host screen. A ChromeClient, built by the handler and
 * tied to a lifecycle owner, passes new-window and full-screen custom-view events to a
 * ClientHandlerListener. It serves page file pickers through a chooser that offers content picking
 * plus a camera capture, and it maps page camera, microphone and geolocation requests onto runtime
 * permission prompts. The file path runs in order: onCreate registers the result launcher,
 * onShowFileChooser stores a pending callback and asks for PERMISSIONS, then onFileChooserResult
 * delivers one URI and clears the callback.
 */
package cz.dorvezo.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChromeClientHandler {
    /**
     * Single-URI adapter around the page's array callback. It is non-null only while a file
     * request is pending and is cleared after each delivery, so the page is answered once.
     */
    private ValueCallback<Uri> mFileUriCallback;
    /**
     * Cache file handed to the camera app as its output, read back when the chooser returns
     * without a data string.
     */
    private Uri mPhotoUri;
    private final ClientHandlerListener mClientHandlerListener;
    private final ChromeClient mChromeClient;
    /**
     * Counts granted statuses for the current chooser request.
     */
    private int mAskedPermissionCount;

    /**
     * From API 33 (TIRAMISU) only the camera is requested; earlier versions also need storage read
     * and write.
     */
    private static final Permission PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Permission.fromStrings(Manifest.permission.CAMERA) : Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    public ChromeClientHandler(LifecycleOwner lifecycleOwner, ClientHandlerListener clientHandlerListener) {
        mClientHandlerListener = clientHandlerListener;
        mChromeClient = new ChromeClient(lifecycleOwner);
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }

    /**
     * It observes the lifecycle so the result launcher is registered at the owner's onCreate,
     * since the activity-result API requires registration before the owner is started.
     */
    private class ChromeClient extends WebChromeClient implements DefaultLifecycleObserver {
        private CustomViewCallback mCustomViewCallback;
        private ActivityResultLauncher<Intent> mFileChooserLauncher;

        public ChromeClient(LifecycleOwner lifecycleOwner) {
            lifecycleOwner.getLifecycle().addObserver(this);
        }

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            // Fragments use their host activity's registry. Any other owner returns early and
            // never gets a launcher.
            ActivityResultRegistry registry;
            if (owner instanceof ComponentActivity) {
                registry = ((ComponentActivity)owner).getActivityResultRegistry();
            } else if (owner instanceof Fragment) {
                registry = ((Fragment)owner).requireActivity().getActivityResultRegistry();
            } else
                return;

            // toString() supplies a per-instance key, so two handlers on one activity register
            // under different keys.
            mFileChooserLauncher = registry.register(toString(),
                    owner,
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> onFileChooserResult(result.getResultCode(), result.getData()));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The listener decides whether a popup window opens; without a listener the platform
            // default applies.
            if (mClientHandlerListener != null) {
                return mClientHandlerListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show while a view is still displayed hides the current one instead of
            // replacing it.
            if (mCustomViewCallback != null) {
                onHideCustomView();
                return;
            }
            mCustomViewCallback = callback;
            mClientHandlerListener.onShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            // The saved callback is notified once and dropped, so a repeated hide only reaches the
            // listener.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
            mClientHandlerListener.onHideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            // An earlier unanswered request is answered with null so that page isn't left waiting.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }

            // Wraps one URI in an array and passes null through unchanged, so a cancel reaches the
            // page as null.
            mFileUriCallback = uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});


            // Reset because the one counter is shared by every chooser request.
            mAskedPermissionCount = 0;

            String[] permissionStrings = PERMISSIONS.getPermissionStrings();
            // Runs once per permission: a denial answers the page with null, and each grant moves
            // the count toward launching.
            PERMISSIONS.request((permission, status) -> {
                if (status == Permission.Status.Granted) {
                    mAskedPermissionCount++;
                } else if (mFileUriCallback != null) {
                    mFileUriCallback.onReceiveValue(null);
                    mFileUriCallback = null;
                }
                // The chooser opens only when every requested permission was granted. For example,
                // below API 33 three grants make the count 3, which matches three permission
                // strings.
                if (mAskedPermissionCount == permissionStrings.length) {
                    Context context = AndroidUtil.getContext();
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileChooserIntent.setType("*/*");
                    Intent[] extraIntents = new Intent[0];
                    // Camera capture is offered only if some app handles it. In that case a cache
                    // file is created first and its URI is passed as the capture output.
                    if (captureIntent.resolveActivity(context.getPackageManager()) != null) {
                        mPhotoUri = FileStorageManager.getInstance().getUri(FileStorageManager.getInstance().createCacheFile(createPhotoFileName()));
                        captureIntent.putExtra("output", mPhotoUri);
                        extraIntents = new Intent[]{captureIntent};
                    }

                    // The chooser shows the generic content picker, with the camera intent as an
                    // extra initial choice.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, fileChooserIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                    mFileChooserLauncher.launch(chooserIntent);
                }
            });
            // Returning true tells WebView that filePathCallback will be called later, here
            // through mFileUriCallback.
            return true;
        }

        public void onFileChooserResult(int resultCode, Intent data) {
            Uri uri = null;
            if (resultCode == Activity.RESULT_OK) {
                // An OK result with no data string is taken as a camera capture, and the photo is
                // copied from mPhotoUri through save.
                if (data == null || TextUtils.isEmpty(data.getDataString())) {
                    if (mPhotoUri != null) {
                        uri = FileStorageManager.getInstance().save(mPhotoUri, createPhotoFileName(), 0, 0);
                    }
                } else {
                    uri = Uri.parse(data.getDataString());
                }
            }
            // Any non-OK result delivers null, which WebView treats as a cancelled pick.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(uri);
                mFileUriCallback = null;
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Handled here only when preferences are loaded and the user setting allows web
            // permissions; otherwise the platform default handles it.
            if (Instance.preferences != null && GuiContext.instance().allowWebViewPermissions.get()) {
                List<String> permissions = new ArrayList<>();

                // Only video and audio capture map to runtime permissions. Other resources add
                // nothing here but are still included in the grant below.
                for (String r : request.getResources()) {
                    switch (r) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE: {
                            permissions.add(android.Manifest.permission.CAMERA);
                            continue;
                        }
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE: {
                            permissions.add(android.Manifest.permission.RECORD_AUDIO);
                            break;
                        }
                    }
                }
                Permission permissionRequest = Permission.fromStrings(permissions.toArray(new String[0]));
                permissionRequest.request(new Permission.OnResult() {
                    // The callback runs once per permission, so this flag stops the request from
                    // being answered twice.
                    boolean requestProcessed = false;

                    @Override
                    public void onPermission(String permission, Permission.Status status) {
                        if (requestProcessed)
                            return; // We have already processed this request

                        // The first denial denies the whole request. A grant happens only once the
                        // whole permission set reports granted.
                        if (!status.isGranted()) {
                            request.deny();
                            requestProcessed = true;
                        } else if (permissionRequest.isGranted()) {
                            request.grant(request.getResources());
                            requestProcessed = true;
                        }
                    }
                });
            } else {
                super.onPermissionRequest(request);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Instance.preferences != null && GuiContext.instance().allowWebViewPermissions.get()) {
                // Passing false for retain means the origin's answer isn't remembered.
                Permissions.LOCATION.request((permission, status) ->
                        callback.invoke(origin, status == Permission.Status.Granted, false));
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        private String createPhotoFileName() {
            // Locale.US keeps the digits ASCII; a call at 14:05:09 yields a name ending in
            // _140509_.jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            return String.format("JPEG_%s_.jpg", timeStamp);
        }
    }

    /**
     * Every method has a default, so hosts override only what they need; the default
     * onCreateWindow returns false and opens no window.
     */
    public interface ClientHandlerListener {
        default void onShowCustomView(View view) {}

        default void onHideCustomView() {}

        default boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return false;
        }

    }
}
