/*
 * Collects the permission strings for the groups the host activity asks for and keeps only those
 * declared in the manifest. On the first resume it reports success at once if none is missing;
 * otherwise it launches one system request for the missing ones. Both paths end in report, which
 * hands the verdict and the group list back to the activity. Every callback casts
 * requireActivity() to PermissionFragmentInterface, so the host activity must implement it.
 */
package cz.dorvezo.softphone.media;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks for the permission groups its activity needs ({@link #GROUP_STORAGE}, {@link #GROUP_MICROPHONE},
 * {@link #GROUP_CAMERA}) and tells the activity whether they were all granted. Permissions the application
 * does not declare are not asked for.
 */
public class PermissionsFragment extends Fragment {
    public static final int GROUP_STORAGE = 0;
    public static final int GROUP_MICROPHONE = 1;
    public static final int GROUP_CAMERA = 2;

    public interface PermissionFragmentInterface {
        @Nullable
        List<Integer> requestPermissions();

        void onPermissionResult(boolean granted, List<Integer> groups);
    }

    private ActivityResultLauncher<String[]> mLauncher;
    /**
     * Set on the first onResume so the resume after the system dialog does not ask again; it is
     * not kept in saved state, so a recreated fragment asks again.
     */
    private boolean mRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the launcher has to exist before the fragment is started.
        mLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRequested) {
            return;
        }
        mRequested = true;
        // A linked set keeps the request order and drops a permission named by two groups.
        final Set<String> missing = new LinkedHashSet<>();
        for (String permission : getPermissions()) {
            if (!AndroidUtil.checkPermission(permission)) {
                missing.add(permission);
            }
        }
        // Nothing missing counts as granted without a dialog; this includes no declared
        // permissions at all.
        if (missing.isEmpty()) {
            report(true);
        } else {
            mLauncher.launch(missing.toArray(new String[0]));
        }
    }

    private List<Integer> getGroups() {
        final List<Integer> groups = getInterface().requestPermissions();
        // A null answer becomes an empty list, so report never passes null and nothing is
        // requested.
        return groups != null ? groups : new ArrayList<>();
    }

    private List<String> getPermissions() {
        final List<String> declared = Permission.getManifestPermissions();
        final List<String> result = new ArrayList<>();
        for (int group : getGroups()) {
            final Permission permission;
            switch (group) {
                case GROUP_STORAGE:
                    permission = Permissions.STORAGE;
                    break;
                case GROUP_MICROPHONE:
                    permission = Permissions.MICROPHONE;
                    break;
                case GROUP_CAMERA:
                    permission = Permissions.CAMERA;
                    break;
                default:
                    // Unknown group numbers are skipped.
                    continue;
            }
            for (String name : Arrays.asList(permission.getPermissionStrings())) {
                if (declared.contains(name)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    private void onResult(Map<String, Boolean> results) {
        boolean granted = true;
        for (Boolean result : results.values()) {
            // A null answer counts as denied, and an empty result map leaves granted true; answers
            // true and false together report false.
            granted &= Boolean.TRUE.equals(result);
        }
        report(granted);
    }

    private void report(boolean granted) {
        // The groups are asked from the activity again here rather than kept from onResume.
        getInterface().onPermissionResult(granted, getGroups());
    }

    private PermissionFragmentInterface getInterface() {
        return (PermissionFragmentInterface) requireActivity();
    }
}
