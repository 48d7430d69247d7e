/*
 * Turns each resolved link into an explicit intent aimed at an activity alias in the app's own
 * package. The intent carries a router action, the link's uri as data and the resolved entity as
 * an extra. onCreate must run before any handler, because route() reads mActivity. A missing
 * target only gets logged.
 */
package cz.dorvezo.deeplink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.util.ToastUtil;

/**
 * Dispatcher of the links {@link RouterActivity} resolved: starts the activity alias of the link's use case
 * ({@link Routes}) with the matching router action; the resolved entity goes along as an extra.
 */
public class RouterBase implements Routes {

    /**
     * Extra keys under which the handlers attach the resolved number, dial action, cloud account
     * and secure flag.
     */
    public static final String EXTRA_NUMBER = "cz.dorvezo.softphone.ROUTER_NUMBER";
    public static final String EXTRA_DIAL_ACTION = "cz.dorvezo.softphone.ROUTER_DIAL_ACTION";
    public static final String EXTRA_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";
    public static final String EXTRA_SECURE = "cz.dorvezo.softphone.ROUTER_SECURE";

    private static final Log LOG = new Log(RouterBase.class);

    protected Activity mActivity;

    public void onCreate(@NonNull Activity activity) {
        mActivity = activity;
    }

    public void onPhoneNumber(@NonNull TelecomNumber number, @Nullable DialAction dialAction) {
        // The number's contact uri becomes the intent data, and the whole number object is
        // attached under EXTRA_NUMBER.
        final Intent intent = route(ALIAS_ROUTE_CALLS, ROUTER_ACTION_PHONE, number.getContactUri())
                .putExtra(EXTRA_NUMBER, number);
        if (dialAction != null) {
            // The dial action is sent only by name, and only when one was given.
            intent.putExtra(EXTRA_DIAL_ACTION, dialAction.toString());
        }
        start(intent);
    }

    public void onCloudAccount(@NonNull CloudAccount cloudAccount) {
        // The data uri is "csc:" followed by the account's encoded string; the account object
        // itself also goes along as an extra.
        start(route(ALIAS_ROUTE_CLOUDPHONE_PROV, ROUTER_ACTION_CLOUD_ACCOUNT, Uri.parse("csc:" + cloudAccount.toEncodedString()))
                .putExtra(EXTRA_CLOUD_ACCOUNT, cloudAccount));
    }

    public void onProvisioning(@NonNull Uri uri, boolean isSecure) {
        start(route(ALIAS_ROUTE_GROUNDWIRE_PROV, ROUTER_ACTION_PROVISIONING, uri).putExtra(EXTRA_SECURE, isSecure));
    }

    public void onCommand(@NonNull Uri uri) {
        start(route(ALIAS_ROUTE_CSCOMMAND, ROUTER_ACTION_COMMAND, uri));
    }

    public void onMalformedInput(@Nullable Uri uri) {
        // Nothing is started; the user only sees an error toast.
        LOG.warning("Router received malformed input: %s", uri);
        ToastUtil.longToast(R.string.link_uri_operation_error);
    }

    private Intent route(String alias, String action, @Nullable Uri data) {
        // Setting the class name makes the intent explicit for the alias in this package.
        return new Intent(action, data).setClassName(mActivity.getPackageName(), alias);
    }

    private void start(Intent intent) {
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.error("No activity handles %s: %s", intent.getAction(), e);
        }
    }
}
