package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ParsingUtil;
import cz.dorvezo.util.ToastUtil;

import java.util.List;
import java.util.Objects;

/**
 * Provides single entry point for everything URI-based.
 *
 * Handles intents with actions Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL
 * and ACTION_CALL_PRIVILEGED.
 *
 * HTTP-links gateway:
 *  URI: http://... or https://... - the two path segments carry the underlying scheme and its content
 *
 *  It will resolve deep-link uri scheme with corresponding supported scheme (based on value attribute) and then
 *  dispatch the uri to the router according to its use case (see {@link SupportedScheme.Type}).
 */
public class RouterActivity extends Activity {

    protected static final String ACTION_CALL_SOFTPHONE = "cz.dorvezo.softphone.ACTION_CALL";
    protected static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    protected static final String EXTRA_INTENT_PROCESSED = "cz.dorvezo.softphone.INTENT_PROCESSED";

    private static final Log LOG = new Log(RouterActivity.class);
    protected RouterBase mDispatcher = new RouterBase();
    private DeeplinkService mDeeplinkService;

    /**
     * Must be called before onCreate, because onCreate hands this activity to the dispatcher and
     * dispatches immediately.
     */
    public void setDispatcher(RouterBase dispatcher) {
        mDispatcher = dispatcher;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeeplinkService = getService(DeeplinkService.class);
        mDispatcher.onCreate(this);

        // call onNewIntent() if intent is not null as onNewIntent() will not be called by system
        // if there is no previous intent
        Intent intent = getIntent();
        if (intent != null)
            this.onNewIntent(intent);

        // The activity finishes right after dispatching. All further work happens in the
        // dispatcher.
        finish();
    }

    /**
     * Processes incoming intent on the activity.
     * @param intent that should be processed
     * <p>The function determines which intention by incoming action, if supported, forward it to right function,
     * else logs about it.
     * But firs of all , the function determines if the intend was already processed
     * in order to prevent from proceeding it again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getBooleanExtra(EXTRA_INTENT_PROCESSED, false))
            return;

        // The flag is written onto the intent object itself, so if the same intent is delivered
        // again (for example through onCreate's getIntent()), the check above returns early and it
        // is never dispatched twice.
        intent.putExtra(EXTRA_INTENT_PROCESSED, true);

        // A null action maps to "", so it reaches the default branch instead of throwing in the
        // string switch.
        switch (Objects.toString(intent.getAction(), "")) {
            case Intent.ACTION_CALL:
            case Intent.ACTION_DIAL:
            case RouterActivity.ACTION_CALL_PRIVILEGED:
                onDial(intent);
                break;
            case Intent.ACTION_VIEW:
                onView(intent);
                break;
            default:
                LOG.warning("Router received unsupported intent " + Objects.toString(intent.getAction(), ""));
                break;
        }
    }


    // If uri is happily parsable return it, otherwise return null
    protected Uri sanitizeUri(Uri uri){
        // Returns null for a missing URI or a missing scheme-specific part. Callers then drop the
        // intent silently.
        if (uri == null) return null;

        if (uri.getSchemeSpecificPart()==null) return null;

        uri = ParsingUtil.convertToRFC2396(uri);

        return uri;
    }

    // Deals with intent Intent.ACTION_VIEW
    protected void onView(Intent intent) {
        Uri uri = sanitizeUri(intent.getData());
        if (uri == null) return;

        // check if URL opens app, if so, dispatch
        if (Objects.equals(uri.getScheme(), getApplicationContext().getPackageName())) {
            dispatchPhoneNumber(uri);
            return;
        } else if (Objects.equals(uri.getScheme(), "http") || Objects.equals(uri.getScheme(), "https")){
            List<String> segments = uri.getPathSegments();
            // The gateway form needs exactly two path segments. Anything else is reported as
            // malformed and not resolved.
            if(segments.size() != 2){ mDispatcher.onMalformedInput(uri); return; }

            uri = new Uri.Builder()
                    .scheme(Uri.decode(segments.get(0)))
                    .encodedAuthority(segments.get(1))
                    .build();
        }

        parseViewUri(uri);
    }


    // Deals with intents Intent.ACTION_DIAL, Intent.ACTION_CALL, and  ACTION_CALL_PRIVILEGED.
    protected void onDial(Intent intent) {
        Uri uri = sanitizeUri(intent.getData());
        if (uri == null) return;

        dispatchPhoneNumber(uri);
    }


    private void dispatchPhoneNumber(Uri uri) {
        TelecomNumber number = TelecomNumber.parse(uri);
        if (number == null) {
            mDispatcher.onMalformedInput(uri);
            return;
        }

        DialAction dialAction = parseDialAction(uri);
        if (dialAction == null) {
            LOG.info("Router dispatching phoneNumber: %s", number.toString());
        } else {
            LOG.info("Router dispatching phoneNumber: %s, dialAction: %s",
                    number.toString(), dialAction.toString());
        }

        mDispatcher.onPhoneNumber(number, dialAction);
    }

    private void dispatchCSC(Uri uri) {
        CloudAccount cloudAccount = CloudAccount.parse(uri);
        if ( cloudAccount == null ){
            mDispatcher.onMalformedInput(uri);
            return;
        }

        LOG.info("Router dispatching csc: %s", cloudAccount.toSafeString());
        mDispatcher.onCloudAccount(cloudAccount);
    }

    private void dispatchProvisioning(Uri uri) {
        // A scheme ending in "s" marks the provisioning request as secure.
        boolean isSecure = uri.getScheme().endsWith("s");
        // The scheme-specific part is parsed as a URI of its own, and that nested URI is what gets
        // dispatched.
        Uri sanitizedUri = sanitizeUri(Uri.parse(uri.getSchemeSpecificPart()));
        if ( sanitizedUri == null ){
            mDispatcher.onMalformedInput(uri);
            return;
        }

        LOG.info("Router dispatching provisioning: %s", uri.toString());
        mDispatcher.onProvisioning(sanitizedUri, isSecure);
    }

    private void dispatchCommand(Uri uri) {
        LOG.info("Router dispatching command: %s", uri.toString());
        mDispatcher.onCommand(uri);
    }

    // URI parsing

    /**
     * Parses URI for the dial action
     * @param uri methods takes URI for parsing
     * @return DialAction that should be performed, null when it fails to parse.
     * */
    protected DialAction parseDialAction(Uri uri) {
        try {
            UrlQuerySanitizer sanitizedUri = new UrlQuerySanitizer(uri.getSchemeSpecificPart());

            // Precedence is: an explicit dialAction query parameter, then the configured default
            // (only when provisioned), then VOICE_CALL for call actions. ACTION_DIAL and
            // ACTION_VIEW fall through to null.
            DialAction action = sanitizedUri.hasParameter("dialAction") ?
                    DialAction.from(sanitizedUri.getValue("dialAction")) : null;
            if (!DialAction.isEmpty(action))
                return action;

            if (isProvisioned()) {
                // The app is started first because the default action is read from the GUI
                // context.
                ensureAppRunning();
                String defaultAction = SoftphoneGuiContext.instance().defaultUriDialAction.get();
                if (!TextUtils.isEmpty(defaultAction)) {
                    return DialAction.from(defaultAction);
                }
            }

            // This reads the activity's own intent, not the one passed to onNewIntent.
            String intentAction = getIntent().getAction();
            if (Intent.ACTION_CALL.equals(intentAction) || RouterActivity.ACTION_CALL_PRIVILEGED.equals(intentAction) ||
                    RouterActivity.ACTION_CALL_SOFTPHONE.equals(intentAction)) {
                return DialAction.VOICE_CALL;
            }
        } catch (Throwable t) {
            LOG.warning("Dial action parsing failed, reason: %s", t.toString());
        }

        return null;
    }

    protected void parseViewUri(Uri uri) {
        SupportedScheme correspondingScheme = mDeeplinkService.tryResolveUri(uri);
        if (correspondingScheme == null) {
            // Unresolvable links only show a toast. Nothing is dispatched.
            ToastUtil.longToast(R.string.link_uri_operation_error);
            return;
        }

        switch (correspondingScheme.getType()) {
            case Call:
                dispatchPhoneNumber(uri);
                break;
            case Provisioning:
                dispatchCSC(uri);
                break;
            case ProvLink:
                dispatchProvisioning(uri);
                break;
            case Command:
                dispatchCommand(uri);
                break;
            // Types without a branch here are ignored.
            default:
                break;
        }
    }

    protected void ensureAppRunning() {
        if (!Application.isRunning())
            Application.start();
    }

    private boolean isProvisioned() {
        return Application.instance().isProvisioned();
    }
}
