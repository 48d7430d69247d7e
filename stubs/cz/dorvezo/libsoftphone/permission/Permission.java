// Stand-in for the libsoftphone engine's Java API: runtime permissions asked for together.
package cz.dorvezo.libsoftphone.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cz.dorvezo.ali.AndroidUtil;

/**
 * A group of Android runtime permissions. {@link #request} asks the user, through the current activity, for
 * the ones not granted yet and reports the outcome of each permission of the group.
 */
public final class Permission {
    private static final String ASKED = "libsoftphone.permissions.asked";
    private static final AtomicInteger sRequests = new AtomicInteger();

    public enum Status {
        Granted,
        /** Not granted; the user can still be asked. */
        Denied,
        /** Not granted and the system no longer asks the user: only the app settings can grant it. */
        DeniedPermanently;

        public boolean isGranted() {
            return this == Granted;
        }

        public boolean isDeniedForNow() {
            return this == Denied;
        }
    }

    public interface OnResult {
        void onPermission(String permission, Status status);
    }

    private final String[] mPermissions;

    private Permission(String[] permissions) {
        mPermissions = permissions;
    }

    @NonNull
    public static Permission fromStrings(@NonNull String... permissions) {
        return new Permission(permissions.clone());
    }

    @NonNull
    public String[] getPermissionStrings() {
        return mPermissions.clone();
    }

    public boolean isGranted() {
        for (String permission : mPermissions) {
            if (!check(permission)) return false;
        }
        return true;
    }

    @NonNull
    public Status checkCurrentStatus() {
        Status result = Status.Granted;
        for (String permission : mPermissions) {
            final Status status = statusOf(permission, currentActivity());
            if (status == Status.DeniedPermanently) return status;
            if (status == Status.Denied) result = Status.Denied;
        }
        return result;
    }

    public void request(@NonNull OnResult callback) {
        final List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (check(permission)) callback.onPermission(permission, Status.Granted);
            else missing.add(permission);
        }
        if (missing.isEmpty()) return;
        final Activity activity = currentActivity();
        if (!(activity instanceof ComponentActivity)) {
            for (String permission : missing) callback.onPermission(permission, statusOf(permission, activity));
            return;
        }
        markAsked(missing);
        final ActivityResultLauncher<String[]>[] launcher = newLauncherHolder();
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "libsoftphone.permission." + sRequests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> results) -> {
                    launcher[0].unregister();
                    for (String permission : missing) {
                        callback.onPermission(permission, Boolean.TRUE.equals(results.get(permission))
                                ? Status.Granted : statusOf(permission, activity));
                    }
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    public static boolean check(@NonNull String permission) {
        return notApplied(permission) || ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(),
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The old storage permissions, as the platform has them on this SDK: it grants them never and needs them for
     * nothing the app does (its own storage, the files the user picks), so there is nothing to ask for.
     */
    private static boolean notApplied(String permission) {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean shouldShowPermissionRationale(@NonNull String permission, @Nullable Activity activity) {
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    @NonNull
    public static List<String> getManifestPermissions() {
        final Context context = AndroidUtil.getApplicationContext();
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? Collections.emptyList()
                    : new ArrayList<>(Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptyList();
        }
    }

    private static Status statusOf(String permission, @Nullable Activity activity) {
        if (check(permission)) return Status.Granted;
        // once asked, the system stops showing the rationale when the user refused for good
        final boolean asked = prefs().getBoolean(permission, false);
        return asked && activity != null && !shouldShowPermissionRationale(permission, activity)
                ? Status.DeniedPermanently : Status.Denied;
    }

    private static void markAsked(List<String> permissions) {
        final SharedPreferences.Editor editor = prefs().edit();
        for (String permission : permissions) editor.putBoolean(permission, true);
        editor.apply();
    }

    private static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(ASKED, Context.MODE_PRIVATE);
    }

    @Nullable
    private static Activity currentActivity() {
        final Context context = AndroidUtil.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    @SuppressWarnings("unchecked")
    private static ActivityResultLauncher<String[]>[] newLauncherHolder() {
        return (ActivityResultLauncher<String[]>[]) new ActivityResultLauncher[1];
    }
}
