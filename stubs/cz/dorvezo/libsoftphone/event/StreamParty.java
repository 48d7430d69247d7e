// Stand-in for the libsoftphone engine's Java API: a party of an event stream (conversation).
package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * A party of a stream: its address and what it has been matched with (a contact, a quick dial record).
 * {@link #match} looks the address up in the contacts, then in the quick dial records.
 */
public class StreamParty {
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9 ()./-]+");
    private static final String DEFAULT_CONTACT_PRIORITY = "smartContacts,contacts,qd";

    /** The contact the party was matched with, null if none. */
    public ContactId contactId;
    /** Name of the party (of the matched contact), null if unknown. */
    public String displayName;
    /** Label of the matched contact's entry (e.g. "mobile"), null if none. */
    public String contactLabel;
    /** Id of the matched quick dial record, null if none. */
    public String quickDialRecordId;

    private String mCurrentTransportUri;
    private String mOriginalTransportUri;
    private final Map<String, String> mAttributes = new HashMap<>();

    public StreamParty() {
    }

    public StreamParty(@Nullable String transportUri) {
        setCurrentTransportUri(transportUri);
    }

    @Nullable
    public String getCurrentTransportUri() {
        return mCurrentTransportUri;
    }

    public void setCurrentTransportUri(@Nullable String transportUri) {
        mCurrentTransportUri = transportUri;
        if (mOriginalTransportUri == null) mOriginalTransportUri = transportUri;
    }

    @Nullable
    public String getCurrentOriginalTransportUri() {
        return mOriginalTransportUri;
    }

    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public boolean hasAttribute(@NonNull String name) {
        return mAttributes.containsKey(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name);
        else mAttributes.put(name, value);
    }

    public void match(@Nullable String accountId) {
        final String address = mCurrentTransportUri;
        if (TextUtils.isEmpty(address) || !AndroidUtil.hasContext()) return;
        for (ContactSource source : Instance.Contacts.getSources()) {
            final ContactIterator contacts = Instance.Contacts.iterateAlphabetically(source, null, 0, Instance.Contacts.getCount(source));
            while (contacts.hasNext()) {
                final Json.Dict contact = contacts.next();
                final Json entries = contact.get("contactEntries");
                if (entries == null || !entries.isArray()) continue;
                for (Json entry : entries.asArray()) {
                    final Json.Dict fields = entry.asDict();
                    if (fields == null || !sameAddress(string(fields, "uri"), address)) continue;
                    contactId = new ContactId(ContactSource.from(string(contact, "source")), string(contact, "contactId"));
                    displayName = string(contact, "displayName");
                    contactLabel = string(fields, "label");
                    return;
                }
            }
        }
        // then the quick dial records (the app's quickdial.json: records with "id", "displayName" and "uri")
        final File records = new File(AndroidUtil.getApplicationContext().getFilesDir(), "quickdial.json");
        try {
            final Json json = records.exists() ? Json.parse(new String(Files.readAllBytes(records.toPath()), StandardCharsets.UTF_8)) : null;
            for (Json record : json == null || !json.isArray() ? new Json.Array() : json.asArray()) {
                if (!sameAddress(string(record.asDict(), "uri"), address)) continue;
                quickDialRecordId = string(record.asDict(), "id");
                displayName = string(record.asDict(), "displayName");
                return;
            }
        } catch (IOException e) {
            // no records to match
        }
    }

    @NonNull
    public String resolveContactPriority(@Nullable String priority) {
        final String order = TextUtils.isEmpty(priority) ? DEFAULT_CONTACT_PRIORITY : priority;
        for (String type : order.split(",")) {
            switch (type.trim()) {
                case "smartContacts":
                    if (contactId != null && AndroidUtil.hasContext()
                            && Arrays.asList(Instance.Contacts.Smart.list()).contains(contactId)) return "smartContacts";
                    break;
                case "contacts":
                    if (contactId != null) return "contacts";
                    break;
                case "qd":
                    if (!TextUtils.isEmpty(quickDialRecordId)) return "qd";
                    break;
                default:
                    break;
            }
        }
        return "";
    }

    @NonNull
    public RemoteUser toRemoteUser() {
        final RemoteUser user = new RemoteUser(mOriginalTransportUri);
        user.setTransportUri(mCurrentTransportUri);
        user.setDisplayName(displayName);
        user.setContactId(contactId);
        user.setContactLabel(contactLabel);
        return user;
    }

    static boolean sameAddress(@Nullable String first, @Nullable String second) {
        final String a = new PeerAddress(first).get();
        final String b = new PeerAddress(second).get();
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equalsIgnoreCase(b)) return true;
        if (!PHONE_NUMBER.matcher(a).matches() || !PHONE_NUMBER.matcher(b).matches()) return false;
        final String da = significantDigits(a);
        final String db = significantDigits(b);
        if (da.equals(db)) return !da.isEmpty();
        final String shorter = da.length() < db.length() ? da : db;
        final String longer = da.length() < db.length() ? db : da;
        return shorter.length() >= 6 && longer.endsWith(shorter);
    }

    /** Key of the address in a stream key: the user, phone numbers without their formatting. */
    @NonNull
    static String addressKey(@Nullable String transportUri) {
        final String address = new PeerAddress(transportUri).get();
        if (PHONE_NUMBER.matcher(address).matches()) {
            return (address.startsWith("+") ? "+" : "") + address.replaceAll("[^0-9]", "");
        }
        return address.toLowerCase(Locale.ROOT);
    }

    /** The digits without the formatting and the trunk or international prefix zeros. */
    private static String significantDigits(String number) {
        return number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    private static String string(Json.Dict dict, String key) {
        final Json value = dict.get(key);
        return value == null ? null : value.asString();
    }
}
