/*
 * A settings-form widget that shows a grant button row for one or more permissions named in its
 * JSON attributes, and hides itself when the permission already holds unless showIfGranted is set.
 * The constructor normalises the permission attribute into mPermissions, and createView builds the
 * row from it. A click either requests the permission or opens a settings screen. Before a
 * settings screen is launched, a one-shot activity lifecycle callback is registered, so the next
 * activity resume triggers a delayed recheck through valueChanged. Only the first permission is
 * compared against the overlay key.
 */
package cz.dorvezo.forms.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

public class PermissionOemWidget extends ButtonWidget
{
    /**
     * Permission key that switches to the vendor-specific overlay path; it only counts when it is
     * the first entry of mPermissions.
     */
    public static final String XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS = "permission.draw_overlay_xiaomi";
    private static final Log LOG = Widget.createLog(PermissionOemWidget.class);
    private Button mButton;

    /**
     * Never null after construction; when it is empty, createView returns null and the check and
     * launch methods treat the permission as granted or do nothing.
     */
    protected String[] mPermissions;
    private boolean mShowIfGranted;
    
    public static class Attributes extends KeyedWidget.Attributes
    {
        public static final String PERMISSION = "permission";
        public static final String SHOW_IF_GRANTED ="showIfGranted";
    }

    /**
     * Accepts the permission attribute as a single string or as a JSON array; "a" yields {"a"} and
     * ["a","b"] yields {"a","b"} in order. Any other JSON type logs a failure and leaves the array
     * empty, as do null attributes or a missing key.
     */
    public PermissionOemWidget(Json.Dict attributes)
    {
        super(attributes);
        if (attributes == null) {
            mPermissions = new String[0];
        } else if (attributes.containsKey(Attributes.PERMISSION)) {
            final Json permission = attributes.get(Attributes.PERMISSION);
            if (permission.isString()) {
                mPermissions = new String[]{Types.getString(attributes.get(Attributes.PERMISSION))};
            } else if (permission .isArray())
            {
                Json.Array array = permission .asArray();
                // Sized from the array, so the loop below fills each slot exactly once and index
                // ends at array.size().
                mPermissions = new String[array.size()];
                int index = 0;
                for (Json val : array) {
                    mPermissions[index] = Types.getString(val);
                    index++;
                }
            } else {
                mPermissions = new String[0];
                LOG.fail("Unsupported permission json %s", permission);
            }
        } else {
            mPermissions = new String[0];
        }
        // Defaults to false when attributes are null, the key is absent, or its value reads as
        // false.
        mShowIfGranted = (attributes != null && attributes.containsKey(Attributes.SHOW_IF_GRANTED) && Types.getBool(attributes.get(Attributes.SHOW_IF_GRANTED)) )? true: false;
    }

    /**
     * When the permission already holds and showIfGranted is false, the bare LinearLayout is
     * returned with visibility GONE instead of the frame, and no button is created.
     */
    @Override protected View createView(cz.dorvezo.app.Activity activity)
    {
        if (mPermissions.length == 0) {
            LOG.error("No permission provided");
            return null;
        }
        // The inner FrameLayout subclass below re-runs setupButton whenever the frame or its
        // window becomes visible.
        FrameLayout parent = new FrameLayout(activity);

        LinearLayout layout = createParentLayout(activity);
        if (checkPermission() && !mShowIfGranted) {
            layout.setVisibility(View.GONE);
            return layout;
        }
        layout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout titleLayout = new RelativeLayout(activity);
        int paddingTopBottom = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
        titleLayout.setPadding(0, paddingTopBottom, 0, paddingTopBottom);
        titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        mButton = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        mButton.setId(R.id.permission_widget_button);

        //initialize button text
        mButton.setText(AndroidUtil.getResources().getString(R.string.grant));
        mButton.setTag(this);

        mButton.setElevation(AndroidUtil.getDimension(R.dimen.permission_button_elevation));
        mButton.setOnClickListener(v -> onButtonClick());
        // setupButton sets the same grant string again, so the initial text and later refreshes
        // agree.
        setupButton();

        RelativeLayout.LayoutParams buttonLayoutParams   = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        titleLayout.addView(mButton, buttonLayoutParams);

        View titleView = createTitleView(activity);
        if (titleView != null) {
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            titleLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
            // LEFT_OF keeps the start-aligned title from running under the end-aligned button; it
            // relies on the button id set above.
            titleLayoutParams.addRule(RelativeLayout.LEFT_OF, mButton.getId());
            titleLayout.addView(titleView, titleLayoutParams);
        }

        layout.addView(titleLayout);

        View descriptionView = createDescriptionView(activity);
        if (descriptionView != null) {
            RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            if (titleView != null) {
                descriptionParams.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            layout.addView(descriptionView, descriptionParams);
        }



        parent.addView(layout);
        return parent;
    }

    /**
     * Reached on a Granted result and, after a delay, when an activity resumes after a settings
     * screen. It hides the widget once the permission holds, and otherwise makes an already
     * created view visible again.
     */
    @Override
    protected void valueChanged(Object value)
    {
        super.valueChanged(value);
        setupButton();
        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        } else if (viewCreated()) {
            getView(null).setVisibility(View.VISIBLE);
        }
    }

    private void setupButton()
    {
        if (mPermissions.length == 0 ) {
            return;
        }

        if (mButton != null) {
            mButton.setText(R.string.grant);
        }
    }

    /**
     * When checkPermission is true, which includes every key other than the overlay key, the click
     * opens the app's settings screen instead of requesting.
     */
    private void onButtonClick()
    {
        if (checkPermission()) {
            showManagePermissionScreen();
        } else {
            requestPermission();
        }
    }

    /**
     * For the overlay key on a modified vendor build this targets the vendor permission editor.
     * Whenever no vendor intent was built, it falls back to the platform app-details settings page
     * for this package.
     */
    private void showManagePermissionScreen()
    {
        if (mPermissions.length == 0) {
            return;
        }

        Intent intent = null;
        if (XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0]) && checkOEMMod("xiaomi")) {
            try
            {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
            }
            catch (Exception e)
            {
                //fall through
            }
        }

        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null);
            intent.setData(uri);
        }

        launchActivityIntent(intent, null);
    }

    /**
     * The overlay key on a modified vendor build opens a settings screen, with the platform
     * app-details page as the fallback if building the vendor intent throws. Every other key goes
     * through Permission.request.
     */
    private void requestPermission()
    {
        if (mPermissions.length == 0) {
            return;
        }

        if (XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0]) && checkOEMMod("xiaomi")) {
            Intent intent = null;
            try
            {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
            }
            catch (Exception e)
            {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null);
                intent.setData(uri);
            }
            launchActivityIntent(intent, null);
        } else {
            // Only a Granted status refreshes the widget; any other status leaves the button
            // showing.
            Permission.fromStrings(mPermissions).request((context, status) -> {
                if (status == Permission.Status.Granted) {
                    valueChanged(true);
                }
            });
        }
    }

    /**
     * Formats the given string resource with the app name as its argument and passes the result
     * on, so it is shown as a long toast after the launch.
     */
    private void launchPermissionRequest(Intent intent, int permissionMessageResource)
    {
        String appName = AndroidUtil.getResources().getString(R.string.app_name);
        launchActivityIntent(intent, AndroidUtil.getResources().getString(permissionMessageResource, appName));
    }

    /**
     * Launches only when the last app activity exists and is resumed; otherwise the intent is
     * dropped, no toast is shown and no lifecycle callback is registered. The callback is
     * registered before startActivity, so it is in place when an activity resumes after the
     * launched screen.
     */
    private void launchActivityIntent(Intent intent, String permissionMessage)
    {
        cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
        if ((activity != null) && activity.isActivityResumed()) {
            registerAppLifecycleCallback();
            activity.startActivity(intent);
            if (permissionMessage != null) {
                ToastUtil.longToast(permissionMessage);
            }
        }
    }

    /**
     * Returns false only for the overlay key on a modified vendor build when
     * Settings.canDrawOverlays is false. An empty array and every other key report true.
     */
    private boolean checkPermission()
    {
        if (mPermissions.length == 0) {
            return true;
        }

        if (XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS.equals(mPermissions[0]) && checkOEMMod("xiaomi")) {
            return android.provider.Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
        }

        return true;
    }

    /**
     * Both OEMUtil conditions must hold: the platform mod must match the given name and the device
     * must report modifications.
     */
    private boolean checkOEMMod(String oem)
    {
        return OEMUtil.hasPlatformModOEM(oem) && OEMUtil.isDeviceWithModifications();
    }

    /**
     * One-shot callback: it reacts only to the first activity resume after registration and then
     * unregisters itself.
     */
    private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // The recheck runs 500 ms after the resume on AndroidUtil.handler; the fresh Object
            // only serves to trigger valueChanged.
            AndroidUtil.handler.postDelayed(() -> valueChanged(new Object()), 500);

            Application application = cz.dorvezo.app.Application.instance();
            application.unregisterActivityLifecycleCallbacks(this);
        }

        @Override public void onActivityPaused(Activity activity) { }

        @Override public void onActivityStopped(Activity activity) { }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override public void onActivityDestroyed(Activity activity) { }
    };

    private void registerAppLifecycleCallback() {
        Application application = cz.dorvezo.app.Application.instance();
        application.registerActivityLifecycleCallbacks(mLifecycleCallback);
    }

    /**
     * Unlike valueChanged, this can only hide the view and never makes it visible again.
     */
    @Override public void refreshWidget()
    {
        setupButton();
        if(checkPermission() && !mShowIfGranted) {
            showView(false);
        }
    }

    /**
     * Declared as an inner, non-static class so its visibility hooks can call the enclosing
     * widget's setupButton.
     */
    class FrameLayout extends android.widget.FrameLayout {

        public FrameLayout(Context context)
        {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility)
        {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE) {
                setupButton();
            }
        }

        @Override protected void onWindowVisibilityChanged(int visibility)
        {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                setupButton();
            }
        }
    }
}
