/*
 * Static helpers for the app's screens: building and launching a share chooser from a
 * ShareFileRequest, and opening app settings or URLs. They also query WebView, TalkBack, emulator
 * and system-feature status, enable manifest components, apply the default font or a tint, and
 * turn call, audio-route, theme and account data into display values. Several reach the platform
 * through AndroidUtil's context, resources and services rather than a passed context. The helpers
 * share no state beyond the logger.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import androidx.annotation.ColorInt;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.settings.ListData;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Miscellaneous helpers of the app: sharing, system settings, components, fonts.
 */
public final class Util {
    private static final Log LOG = new Log(Util.class);

    private Util() {
    }

    /**
     * Carries the builder's values as package-private fields read by shareFile; the lists are kept
     * by reference, not copied.
     */
    public static final class ShareFileRequest {
        final Uri uri;
        final String title;
        final String mimeType;
        final String subject;
        final List<String> emails;
        final List<LabeledIntent> intents;
        final String extra;

        ShareFileRequest(Builder builder) {
            uri = builder.mUri;
            title = builder.mTitle;
            mimeType = builder.mMimeType;
            subject = builder.mSubject;
            emails = builder.mEmails;
            intents = builder.mIntents;
            extra = builder.mExtra;
        }

        public static final class Builder {
            private Uri mUri;
            private String mTitle;
            /**
             * Text is the default MIME type. Both lists default to empty, so shareFile can call
             * isEmpty on them without null checks.
             */
            private String mMimeType = "text/plain";
            private String mSubject;
            private List<String> mEmails = Collections.emptyList();
            private List<LabeledIntent> mIntents = Collections.emptyList();
            private String mExtra;

            /** the file to share */
            public Builder setUri(Uri uri) {
                mUri = uri;
                return this;
            }

            /** the title of the chooser */
            public Builder setTitle(String title) {
                mTitle = title;
                return this;
            }

            public Builder setMimeType(String mimeType) {
                mMimeType = mimeType;
                return this;
            }

            public Builder setSubject(String subject) {
                mSubject = subject;
                return this;
            }

            /** the recipients, for e-mail apps */
            public Builder setEmails(List<String> emails) {
                // Null resets the recipients to an empty list, keeping the non-null rule that
                // shareFile relies on.
                mEmails = emails != null ? emails : Collections.emptyList();
                return this;
            }

            /** the app's own targets, offered in the chooser with the other apps */
            public Builder setIntents(List<LabeledIntent> intents) {
                // Null resets the targets to an empty list, for the same reason as the recipients.
                mIntents = intents != null ? intents : Collections.emptyList();
                return this;
            }

            /** the text to share */
            public Builder setExtra(String extra) {
                mExtra = extra;
                return this;
            }

            public ShareFileRequest build() {
                return new ShareFileRequest(this);
            }
        }
    }

    public static void shareFile(Activity activity, ShareFileRequest request) {
        shareFile(activity, request, 0);
    }

    /**
     * The flags go on the chooser intent, not on the inner ACTION_SEND intent.
     */
    public static void shareFile(Activity activity, ShareFileRequest request, int flags) {
        if (activity == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(request.mimeType);
        if (request.uri != null) {
            share.putExtra(Intent.EXTRA_STREAM, request.uri);
            // The read grant lets the chosen app open a content URI it would otherwise be refused.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (request.subject != null) share.putExtra(Intent.EXTRA_SUBJECT, request.subject);
        if (request.extra != null) share.putExtra(Intent.EXTRA_TEXT, request.extra);
        // Recipients are added only when there are any, so non-mail apps get no empty address
        // array.
        if (!request.emails.isEmpty()) share.putExtra(Intent.EXTRA_EMAIL, request.emails.toArray(new String[0]));

        Intent chooser = Intent.createChooser(share, request.title);
        if (!request.intents.isEmpty()) {
            // The app's own labeled intents are offered as extra entries alongside the apps that
            // resolve the share intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, request.intents.toArray(new LabeledIntent[0]));
        }
        chooser.addFlags(flags);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the chooser, the error is only logged; the caller gets
            // no signal.
            LOG.error(e);
        }
    }

    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike openUrl, an ActivityNotFoundException here reaches the caller.
        context.startActivity(intent);
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can be passed as a method
     * reference; both arguments are ignored.
     */
    public static void showAppSettings(DialogInterface dialog, int which) {
        showAppSettings();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any string is accepted. A URL that no installed app handles is only logged as a
            // warning.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.warning("No app for %s", url);
        }
    }

    public static boolean isWebViewAvailable() {
        // The device must declare the WebView feature. From Android O a current WebView package
        // must also exist; older versions assume one does.
        if (!checkSystemFeature(PackageManager.FEATURE_WEBVIEW)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage() != null;
        }
        return true;
    }

    public static boolean isTalkBackEnabled() {
        AccessibilityManager manager = AndroidUtil.getSystemService(AccessibilityManager.class);
        // TalkBack is inferred from accessibility being on together with touch exploration, so any
        // touch-exploring service counts.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static boolean checkSystemFeature(String feature) {
        return AndroidUtil.getContext().getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isEmulator() {
        // Compares build properties with typical emulator values; the Robolectric test fingerprint
        // counts as an emulator too.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk") || "robolectric".equals(Build.FINGERPRINT);
    }

    public static void enableComponent(String className, boolean enable) {
        Context context = AndroidUtil.getApplicationContext();
        // DONT_KILL_APP keeps the process running while the component's enabled state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), className),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static SpannableString getFontSpannableString(String text) {
        // Null text becomes an empty string, and the font span covers the whole text.
        SpannableString string = new SpannableString(text != null ? text : "");
        string.setSpan(new TypefaceSpan(getDefaultFont()), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    static Typeface getDefaultFont() {
        try {
            // Falls back to Typeface.DEFAULT when the application has no font, or when looking up
            // the application instance throws.
            Typeface font = Application.instance().getDefaultFont();
            return font != null ? font : Typeface.DEFAULT;
        } catch (IllegalStateException | ClassCastException e) {
            return Typeface.DEFAULT;
        }
    }

    public static void setDrawableColor(Drawable drawable, @ColorInt int color) {
        if (drawable == null) return;
        // mutate keeps the tint from reaching other drawables that share the same state. SRC_IN
        // paints the given color over the drawable's shape, keeping its alpha.
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public static String getUserName(RemoteUser remoteUser) {
        if (remoteUser == null) return "";
        String name = remoteUser.getDisplayName();
        // The display name is preferred; a null or empty name falls back to the transport URI, and
        // a null user gives "".
        return TextUtils.isEmpty(name) ? remoteUser.getTransportUri() : name;
    }

    public static String getAudioRouteName(AudioRoute route) {
        // A null route throws NullPointerException at the switch. Any route other than the three
        // listed gets the earphone string.
        switch (route) {
            case Speaker:
                return AndroidUtil.getResources().getString(R.string.speaker);
            case Headset:
                return AndroidUtil.getResources().getString(R.string.headset);
            case BluetoothSCO:
                return AndroidUtil.getResources().getString(R.string.bluetooth);
            default:
                return AndroidUtil.getResources().getString(R.string.chime_meeting_audio_route_earphone);
        }
    }

    public static String getEulaFromTheme() {
        // Reads the "@eula" theme entry; a missing value becomes "" so callers never get null.
        String eula = Theme.getString(new Json("@eula"));
        return eula != null ? eula : "";
    }

    public static List<ItemData<String>> convertToKeyValue(List<ListData> accounts) {
        List<ItemData<String>> items = new ArrayList<>(accounts.size());
        for (ListData account : accounts) {
            // Each account becomes one item built from its title and id, with false as the third
            // argument, keeping the input order.
            items.add(new ItemData<>(account.getTitle(), account.getId(), false));
        }
        return items;
    }
}
