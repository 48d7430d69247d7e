/*
 * Parses an "app:" URL into a command name and a map of decoded query parameters, then runs the
 * matching command through processCommand. processCommand returns false for names it does not
 * know, so a subclass can handle its own names first and pass the rest to super. Activities are
 * started from AndroidUtil.getContext with FLAG_ACTIVITY_NEW_TASK, which Android requires when the
 * context is not an activity.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.SipLogActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the commands that web pages give the application as "app:" URLs: {@code app:command?name=value&...}
 * (or {@code app://command?...}). The commands:
 * <ul>
 * <li>{@code call?number=...[&video=1]} dials the number from the default account;</li>
 * <li>{@code openUrl?url=...} opens the URL in the app that handles it (e.g. the web browser);</li>
 * <li>{@code showSipLog} opens the log viewer ({@link SipLogActivity}), which shares the log.</li>
 * </ul>
 */
public class AndroidUrlCommandProcessor {
    protected static final Log LOG = new Log(AndroidUrlCommandProcessor.class);

    public void processCommandUrl(@NonNull String url) {
        final Uri uri = Uri.parse(url);
        String command = uri.isHierarchical() ? uri.getHost() : null;
        String query = uri.getEncodedQuery();
        // Also reached for "app:/call", which is hierarchical but has no host; the scheme-specific
        // part is then "/call", and the slash is stripped below.
        if (command == null) {
            // app:command?query
            final String rest = uri.getEncodedSchemeSpecificPart() == null ? "" : uri.getEncodedSchemeSpecificPart();
            final int mark = rest.indexOf('?');
            command = mark < 0 ? rest : rest.substring(0, mark);
            query = mark < 0 ? null : rest.substring(mark + 1);
        }
        // Removes leading and trailing slashes, so "/call/" and "call" name the same command.
        command = command.replaceAll("^/+|/+$", "");
        final Map<String, String> params = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(query)) {
            for (String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                // Names and values are percent-decoded. A pair without '=' gets an empty value,
                // and a repeated name keeps its last value.
                params.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
            }
        }
        LOG.info("URL command %s", command);
        if (!processCommand(command, params)) {
            LOG.warning("Unknown URL command %s", command);
        }
    }

    protected boolean processCommand(@NonNull String command, @NonNull Map<String, String> params) {
        switch (command) {
            case "call":
                // Only "1" and "true" turn video on; any other value, or none, makes a voice call.
                call(params.get("number"), "1".equals(params.get("video")) || "true".equals(params.get("video")));
                return true;
            case "openUrl":
                openUrl(params.get("url"));
                return true;
            case "showSipLog":
                AndroidUtil.getContext().startActivity(new Intent(AndroidUtil.getContext(), SipLogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            default:
                return false;
        }
    }

    private void call(String number, boolean video) {
        // Does nothing when there is no number or no Instance.preferences, which is the same test
        // CloudphoneContext.isInitialized uses.
        if (TextUtils.isEmpty(number) || Instance.preferences == null) {
            return;
        }
        final CallEvent call = new CallEvent();
        call.addRemoteUser(new RemoteUser(number));
        GuiContext.instance().getCallHandler().call(call, Instance.Registration.getDefaultAccountId(),
                video ? DialAction.from("videoCall") : DialAction.VOICE_CALL);
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            AndroidUtil.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            LOG.warning("No application opens %s", url);
        }
    }
}
