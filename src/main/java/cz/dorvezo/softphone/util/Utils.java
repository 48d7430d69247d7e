/*
 * Static helpers for the softphone screens. performCallAction turns a party and a dial action set
 * into either a cellular dial or a CallEvent posted to the library with source, dial action and
 * caller transients. Other helpers build message streams per number, hash strings to ids, and
 * derive account state labels, icons and colors. They also build dial action buttons whose clicks
 * come back to performCallAction. The rest are small view and text helpers.
 */
package cz.dorvezo.softphone.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

/**
 * Helpers of the softphone GUI: placing calls by dial actions, account states, streams and small view helpers.
 */
public final class Utils {

    /**
     * Dial action names compared with DialAction.toString: the cellular call and the video call.
     */
    private static final String GSM_CALL = "gsmCall";
    private static final String VIDEO_CALL = "videoCall";

    private Utils() {
    }

    public static void performCallAction(@NonNull StreamParty party, @NonNull DialActionSet actionSet, String source,
                                         @Nullable Map<String, String> transients) {
        // These overloads use the default account; the URI form wraps the URI in a new
        // StreamParty.
        performCallAction(party, actionSet, source, transients, Instance.Registration.getDefaultAccountId());
    }

    public static void performCallAction(@NonNull String uri, @NonNull DialActionSet actionSet, String source,
                                         @Nullable Map<String, String> transients) {
        performCallAction(new StreamParty(uri), actionSet, source, transients, Instance.Registration.getDefaultAccountId());
    }

    /**
     * Calls the party through the account the way the dial action set picks for the account's type.
     *
     * @param source     where the call was started from, kept in the call's "source" transient
     * @param transients more transients for the call
     */
    public static void performCallAction(@NonNull StreamParty party, @NonNull DialActionSet actionSet, String source,
                                         @Nullable Map<String, String> transients, @Nullable String accountId) {
        // An empty or null id skips the lookup, so the action is chosen for a null account type.
        final AccountXml account = TextUtils.isEmpty(accountId) ? null : Instance.Registration.getAccount(accountId);
        final DialAction action = actionSet.dialActionForAccountType(account == null ? null : account.getTypeId());
        // A cellular action needs no account and is handled before the account check, dialing the
        // party's current transport URI.
        if (GSM_CALL.equals(action.toString())) {
            GsmCallUtil.dialGsm(party.getCurrentTransportUri());
            return;
        }
        if (account == null) {
            displayNoAccountToast();
            return;
        }
        final CallEvent call = new CallEvent();
        call.setAccount(accountId);
        call.addRemoteUser(party.toRemoteUser());
        // source and dialAction are put first, so entries in transients with the same keys replace
        // them.
        call.transients.put("source", source);
        call.transients.put("dialAction", action.toString());
        if (VIDEO_CALL.equals(action.toString())) {
            call.transients.put("desiredMedia", "video");
        }
        if (transients != null) {
            for (Map.Entry<String, String> entry : transients.entrySet()) {
                call.transients.put(entry.getKey(), entry.getValue());
            }
        }
        // A non-zero result from post is treated as failure and shown with the same no-account
        // toast.
        if (Instance.Events.post(call) != 0) {
            displayNoAccountToast();
        }
    }

    public static void displayNoAccountToast() {
        ToastUtil.longToast(R.string.registration_state_no_account);
    }

    /**
     * @return the stream of the messages with the party, through the default account
     */
    public static EventStream getEventStream(@NonNull StreamParty party) {
        // The stream is saved before returning, so every call persists it.
        final EventStream stream = EventStream.forParties(party);
        stream.save();
        return stream;
    }

    /**
     * Fills the streams with those of the numbers (one per number) and the streams of the keys.
     */
    public static void setupEventStreams(@NonNull List<EventStream> streams, @Nullable List<String> numbers,
                                         @Nullable List<String> streamKeys, @Nullable String accountId) {
        if (numbers != null) {
            for (String number : numbers) {
                // Empty numbers are skipped; each other number is matched against the account
                // before its stream is built, and keys that do not load are left out.
                if (TextUtils.isEmpty(number)) continue;
                final StreamParty party = new StreamParty(number);
                party.match(accountId);
                streams.add(getEventStream(party));
            }
        }
        if (streamKeys != null) {
            for (String key : streamKeys) {
                final EventStream stream = EventStream.load(key);
                if (stream != null) streams.add(stream);
            }
        }
    }

    public static String getSHA1(byte[] data) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // With a byte argument %02x prints its unsigned value as two lowercase digits, so
                // the 20-byte digest gives 40 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this is reached only on a platform
            // without it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a stable positive id of the string
     */
    public static int getUniqueIdFromString(@NonNull String value) {
        // Masking with 0x7FFFFFFF clears the sign bit of the hex string's hashCode, giving a value
        // from 0 to Integer.MAX_VALUE that is the same for equal input on every run.
        return getSHA1(value.getBytes(StandardCharsets.UTF_8)).hashCode() & 0x7FFFFFFF;
    }

    /**
     * @return whether the account title is worth showing: more than one account is enabled
     */
    public static boolean showAccountTitle() {
        return Instance.Registration.getEnabledAccounts().length > 1;
    }

    public static boolean isAppInBackground() {
        // Background here means the process lifecycle is below STARTED, that is, no activity of
        // the app is started.
        return !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public static boolean isTalkBackEnabled() {
        return Util.isTalkBackEnabled();
    }

    public static boolean canSendSms() {
        return AndroidUtil.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING);
    }

    public static void setExcludeFromRecents(@NonNull Activity activity, boolean exclude) {
        final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the task matching the activity's task id changes; other tasks of the app keep their
        // setting.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            if (task.getTaskInfo().taskId == activity.getTaskId()) {
                task.setExcludeFromRecents(exclude);
            }
        }
    }

    public static int getStatusBarHeight(@NonNull Resources resources) {
        final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Identifier 0 means the platform has no such dimension, and 0 is returned.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getTextWidth(@NonNull Paint paint, String text, float textSize) {
        // Measuring on a copy leaves the caller's paint at its own text size.
        final Paint measure = new Paint(paint);
        measure.setTextSize(textSize);
        return (int) measure.measureText(text);
    }

    /**
     * @return the text with the occurrences of the search string (ignoring case) in bold
     */
    public static CharSequence highlightSearchString(String search, String text) {
        if (TextUtils.isEmpty(search) || TextUtils.isEmpty(text)) return text;
        final SpannableString result = new SpannableString(text);
        final String lowerText = text.toLowerCase(Locale.getDefault());
        final String lowerSearch = search.toLowerCase(Locale.getDefault());
        // Search runs on copies lowercased in the default locale and resumes after the end of each
        // match, so matches never overlap: "aa" in "aaaa" bolds 0 to 2 and 2 to 4.
        int start = lowerText.indexOf(lowerSearch);
        while (start >= 0) {
            result.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerSearch.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerSearch, start + lowerSearch.length());
        }
        return result;
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    /**
     * @return the number without the characters that are not dialed (spaces, dashes, brackets, dots), or the
     * fallback when nothing is left
     */
    public static String stripNumber(String number, String fallback) {
        if (number == null) return fallback;
        // Removes whitespace, dashes, brackets and dots: "(12) 34-5.6" becomes "123456"; plus
        // signs and letters stay, and a number made only of separators gives the fallback.
        final String stripped = number.replaceAll("[\\s\\-().]", "");
        return stripped.isEmpty() ? fallback : stripped;
    }

    public static void setupTooltipForCloseIcon(@NonNull Toolbar toolbar) {
        final CharSequence description = toolbar.getNavigationContentDescription();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            // The navigation button is taken to be the ImageView child whose content description
            // equals the navigation description; with no navigation description, every ImageView
            // child without one matches.
            if (child instanceof ImageView && TextUtils.equals(child.getContentDescription(), description)) {
                CheatSheet.setup(child, description);
            }
        }
    }

    public static Intent getIntentToInsertContact(String name) {
        final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        return intent;
    }

    public static String getTabUrl() {
        return SoftphoneGuiContext.instance().customTabUrl.get();
    }

    /**
     * @return the dial actions of the comma separated ids of the preference
     */
    public static ArrayList<DialAction> loadDialActions(@NonNull Preferences.Key<String> key) {
        final ArrayList<DialAction> actions = new ArrayList<>();
        final String value = key.get();
        if (TextUtils.isEmpty(value)) return actions;
        // Ids are split on commas without trimming, and ids that give an empty action are dropped,
        // so "a,,b" gives at most two actions.
        for (String id : value.split(",")) {
            final DialAction action = DialAction.from(id);
            if (!DialAction.isEmpty(action)) actions.add(action);
        }
        return actions;
    }

    /**
     * Fills the view with a button per dial action that dials the number that way.
     */
    public static void addActionViews(@NonNull ViewGroup actionsView, String number, boolean isSmartContact,
                                      @NonNull List<DialAction> actions, @NonNull LayoutInflater inflater,
                                      @LayoutRes int layout, int color, String source) {
        // Old buttons are removed first so repeated calls do not pile them up.
        actionsView.removeAllViews();
        for (DialAction action : actions) {
            final View view = inflater.inflate(layout, actionsView, false);
            // The inflated layout is either an ImageView itself or holds one with id
            // android.R.id.icon; without it the button still dials but shows no icon.
            final ImageView icon = view instanceof ImageView ? (ImageView) view : view.findViewById(android.R.id.icon);
            if (icon != null) {
                final Drawable drawable = AndroidUtil.getDrawable(getDialActionIcon(action, isSmartContact));
                DrawableUtil.setDrawableColor(drawable, color);
                icon.setImageDrawable(drawable);
                icon.setContentDescription(action.toString());
                CheatSheet.setup(icon);
            }
            // Each button dials the number through a set holding only its action, on the default
            // account, with no extra transients.
            view.setOnClickListener(v -> performCallAction(number,
                    DialActionSet.dialActionSetForDialAction(action), source, null));
            actionsView.addView(view);
        }
        // GONE rather than INVISIBLE, so an empty row takes no space.
        actionsView.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @DrawableRes
    private static int getDialActionIcon(DialAction action, boolean isSmartContact) {
        // Chosen by action name: videoCall and message have their own icons, every other action
        // the call icon.
        switch (action.toString()) {
            case VIDEO_CALL:
                return R.drawable.ic_videocam_36dp;
            case "message":
                return R.drawable.ic_notification_message;
            default:
                return R.drawable.ic_notification_call;
        }
    }

    /**
     * @return the flag of the country, null if there is none
     */
    @Nullable
    public static Drawable getSmartContactDrawable(String countryOlympicCode) {
        if (TextUtils.isEmpty(countryOlympicCode)) return null;
        // The code is lowercased into a drawable name, so "ABC" looks up "flag_abc".
        return Resourceflector.getDrawable(String.format(Locale.ROOT, "flag_%s", countryOlympicCode.toLowerCase(Locale.ROOT)));
    }

    public static String getRegistrationStateLabel(@Nullable AccountXml account, @NonNull RegistrationState state) {
        // A missing account and the None state share the no-account label; other states use their
        // own label.
        if (account == null || state == RegistrationState.None) {
            return AndroidUtil.getResources().getString(R.string.registration_state_no_account);
        }
        return state.getLabel();
    }

    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        // Every state except None uses the same notification icon.
        return state == RegistrationState.None ? R.drawable.account_status_none : R.drawable.icon_notification;
    }

    /**
     * @return the color of the state, or the two colors it pulses between while it is changing
     */
    public static List<Integer> getRegistrationStateColorArray(@NonNull RegistrationState state) {
        // Registering returns two colors, registering then unregistered, to pulse between; every
        // other state returns one, and states without a case get the unregistered color.
        switch (state) {
            case Registered:
                return Collections.singletonList(Theme.getColorInt("@status_registered"));
            case Registering:
                List<Integer> colors = new ArrayList<>();
                colors.add(Theme.getColorInt("@status_registering"));
                colors.add(Theme.getColorInt("@status_unregistered"));
                return colors;
            case Error:
                return Collections.singletonList(Theme.getColorInt("@status_error"));
            default:
                return Collections.singletonList(Theme.getColorInt("@status_unregistered"));
        }
    }
}
