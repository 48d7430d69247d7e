/*
 * Reads the server root and credentials from the account Xml once, then builds each request URI
 * from them. The URI points at the user's CallLogs directory, optionally narrowed to a list type
 * and an entry id. Every request runs on one single-thread executor shared by all instances, so
 * requests run one at a time in the order they were submitted. After catching I/O errors and a
 * missing server or user, each request posts its result to the main-thread handler, with empty
 * entries and false on failure. Fetched XML becomes CallLogEntry objects sorted newest first.
 */
package cz.dorvezo.softphone.history.broadsoft;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.history.broadsoft.data.CallLogEntry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the BroadSoft XSI CallLogs directory of the account's user: lists the placed, received and missed
 * calls and deletes entries. The XSI actions root (e.g. https://xsp.example.com/com.broadsoft.xsi-actions) and the
 * credentials come from the account settings "xsiUrl", "xsiUsername" and "xsiPassword"; the SIP "username" and
 * "password" stand in for missing credentials. Requests run on a background thread, callbacks on the main thread.
 */
public class BroadsoftCallLogsHandler {
    private static final Log LOG = new Log(BroadsoftCallLogsHandler.class);
    private static final int TIMEOUT_MS = 20000;
    /**
     * Shared by all instances, so requests never overlap and run in the order they were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String mXsiUrl;
    private final String mUsername;
    private final String mPassword;

    /**
     * The settings are read once here, so later changes to the account need a new handler.
     */
    public BroadsoftCallLogsHandler(Xml account) {
        mXsiUrl = value(account, "xsiUrl", null);
        mUsername = value(account, "xsiUsername", "username");
        mPassword = value(account, "xsiPassword", "password");
    }

    public void getCallLogs(CallLogEntry.Type type, BroadsoftCallLogsCallback callback) {
        EXECUTOR.execute(() -> {
            // Defaults reported when the request fails: no entries and false.
            CallLogEntry[] entries = new CallLogEntry[0];
            boolean success = false;
            try {
                final HttpURLConnection connection = open(callLogsUri(type, null), "GET");
                try {
                    final int code = connection.getResponseCode();
                    // Only HTTP 200 is read. A body that does not parse also leaves success false.
                    if (code == HttpURLConnection.HTTP_OK) {
                        final Xml xml = Xml.parse(connection.getInputStream());
                        if (xml != null) {
                            entries = parse(xml, type);
                            success = true;
                        }
                    } else {
                        LOG.error("Fetching call logs failed: HTTP %d", code);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | IllegalStateException e) {
                LOG.error("Fetching call logs failed: %s", e);
            }
            // Effectively final copies that the lambda posted to the main thread can capture.
            final CallLogEntry[] result = entries;
            final boolean ok = success;
            AndroidUtil.handler.post(() -> callback.onGetCallLogs(result, ok));
        });
    }

    public void deleteCallLog(String id, CallLogEntry.Type type, BroadsoftCallLogsCallback callback) {
        EXECUTOR.execute(() -> {
            boolean success = false;
            try {
                final HttpURLConnection connection = open(callLogsUri(type, id), "DELETE");
                try {
                    final int code = connection.getResponseCode();
                    // Any 2xx status counts as deleted, for example 200 or 204.
                    success = code >= 200 && code < 300;
                    if (!success) LOG.error("Deleting call log %s failed: HTTP %d", id, code);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | IllegalStateException e) {
                LOG.error("Deleting call log %s failed: %s", id, e);
            }
            final boolean ok = success;
            AndroidUtil.handler.post(() -> callback.onDeleteCallLogs(ok));
        });
    }

    /**
     * With root R, user u, a type path p and id i, the result is
     * R/v2.0/user/u/directories/CallLogs/p/i. An empty type path or a null id leaves out that
     * segment. The user, type path and id are percent-encoded, while the fixed segments are added
     * as written.
     */
    private Uri callLogsUri(CallLogEntry.Type type, String id) {
        if (TextUtils.isEmpty(mXsiUrl) || TextUtils.isEmpty(mUsername)) {
            throw new IllegalStateException("The account has no XSI server or user");
        }
        final Uri.Builder builder = Uri.parse(mXsiUrl).buildUpon()
                .appendEncodedPath("v2.0/user")
                .appendPath(mUsername)
                .appendEncodedPath("directories/CallLogs");
        if (!type.getPath().isEmpty()) builder.appendPath(type.getPath());
        if (id != null) builder.appendPath(id);
        return builder.build();
    }

    private HttpURLConnection open(Uri uri, String method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Basic authentication takes user:password in UTF-8, Base64-encoded without line breaks so
        // the header stays on one line. A null password is sent as an empty one.
        final String credentials = mUsername + ":" + (mPassword == null ? "" : mPassword);
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        connection.setRequestProperty("Accept", "application/xml");
        return connection;
    }

    /**
     * For type Any the root holds one child list per type; children named placed, received or
     * missed, in any letter case, are read with that type, and others are skipped. For any other
     * type the root itself is the list. Entries are then sorted newest first, and entries whose
     * time could not be read sort last with time 0.
     */
    private static CallLogEntry[] parse(Xml root, CallLogEntry.Type type) {
        final List<CallLogEntry> entries = new ArrayList<>();
        if (type == CallLogEntry.Type.Any) {
            for (Xml list : root.getChildren()) {
                final CallLogEntry.Type listType = typeOf(list.getName());
                if (listType != null) addEntries(list, listType, entries);
            }
        } else {
            addEntries(root, type, entries);
        }
        entries.sort(Comparator.comparingLong((CallLogEntry e) -> e.getTimestamp().toMilliseconds()).reversed());
        return entries.toArray(new CallLogEntry[0]);
    }

    /**
     * Only children named callLogsEntry count. A missing id or number becomes an empty string, and
     * an empty name falls back to the number.
     */
    private static void addEntries(Xml list, CallLogEntry.Type type, List<CallLogEntry> entries) {
        for (Xml entry : list.getChildren()) {
            if (!"callLogsEntry".equals(entry.getName())) continue;
            final String id = entry.getChildValue("callLogId");
            final String number = entry.getChildValue("phoneNumber");
            final String name = entry.getChildValue("name");
            entries.add(new CallLogEntry(id == null ? "" : id, type,
                    TextUtils.isEmpty(name) ? (number == null ? "" : number) : name,
                    number == null ? "" : number,
                    parseTime(entry.getChildValue("time"))));
        }
    }

    private static CallLogEntry.Type typeOf(String listName) {
        switch (listName.toLowerCase(Locale.ROOT)) {
            case "placed":
                return CallLogEntry.Type.Placed;
            case "received":
                return CallLogEntry.Type.Received;
            case "missed":
                return CallLogEntry.Type.Missed;
            default:
                return null;
        }
    }

    /**
     * Expects date-time text with a zone offset. Missing or unreadable text yields 0 milliseconds,
     * the epoch; only unreadable text logs a warning.
     */
    private static Timestamp parseTime(String time) {
        if (!TextUtils.isEmpty(time)) {
            try {
                return Timestamp.fromMilliseconds(OffsetDateTime.parse(time.trim()).toInstant().toEpochMilli());
            } catch (DateTimeParseException e) {
                LOG.warning("Unreadable call log time %s", time);
            }
        }
        return Timestamp.fromMilliseconds(0);
    }

    private static String value(Xml account, String key, String fallbackKey) {
        final String value = account.getChildValue(key);
        // Uses the key's value when it is not empty. Otherwise it returns the fallback key's
        // value, or, when there is no fallback key, the primary value as it is, even if null or
        // empty.
        if (!TextUtils.isEmpty(value) || fallbackKey == null) return value;
        return account.getChildValue(fallbackKey);
    }
}
