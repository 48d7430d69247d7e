/*
 * Base for services that show a view in a system overlay window. onCreate prepares the window
 * manager and shared layout parameters that subclasses use to add their view. hasOverlayPermission
 * checks the draw-over-apps permission, and showOverlayPermissionDialog opens the permission
 * activity only when that activity says it should.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;

/**
 * A service that shows a view above the other applications.
 */
public abstract class BaseAlertService extends Service {
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mWindowParams;

    public static final class API {
        private API() {
        }

        public static boolean hasOverlayPermission() {
            // Before Build.VERSION_CODES.M the overlay permission is granted at install, so no
            // runtime check is made.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AndroidUtil.getContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // From Build.VERSION_CODES.O apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_PHONE.
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath, and the translucent format
        // allows a view that is not a filled rectangle.
        mWindowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not offered.
        return null;
    }

    protected void showOverlayPermissionDialog(Context context) {
        if (CallOverlayPermissionActivity.shouldShowOverlayDialog()) {
            context.startActivity(new Intent(context, CallOverlayPermissionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
