/*
 * Ties a wizard page to one Permission: the page is shown only while the permission is not
 * granted, and agreeing requests it through the fragment. The request result either finishes the
 * page or asks the listener to show the clarification dialog. Results whose code differs from this
 * page's getRequestCode are ignored.
 */
package cz.dorvezo.wizard.fragment;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * A wizard page that asks for a permission; when the user refuses it, the wizard explains why it is needed.
 */
public abstract class PermissionFragment extends WizardFragment {
    private final Permission mPermission;
    private final String mName;

    protected PermissionFragment(Permission permission, String name) {
        mPermission = permission;
        mName = name;
    }

    public Permission getPermission() {
        return mPermission;
    }

    @Override
    public boolean shouldBeShown() {
        return !mPermission.isGranted();
    }

    @Override
    public boolean onAgree() {
        // When the permission is already granted the wizard may move on at once; otherwise false
        // keeps the page until onRequestPermissionsResult decides.
        if (mPermission.isGranted()) {
            return true;
        }
        requestPermissions(mPermission.getPermissionStrings(), getRequestCode());
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != getRequestCode() || getListener() == null) {
            return;
        }
        // The outcome comes from mPermission.checkCurrentStatus rather than grantResults. A
        // permanent denial makes the dialog offer the settings button instead of going back.
        final Permission.Status status = mPermission.checkCurrentStatus();
        if (status.isGranted()) {
            getListener().onFragmentFlowFinished(this);
        } else {
            getListener().showClarificationDialog(this,
                    AndroidUtil.getResources().getString(R.string.wizard_permission_denied, mName),
                    status == Permission.Status.DeniedPermanently);
        }
    }
}
