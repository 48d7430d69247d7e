/*
 * Wraps one contact dictionary and reads typed values from it on each call, with no parsing up
 * front. Every read goes through string(), which turns a missing key or a non-string value into
 * null. List getters filter the "contactEntries" or "addresses" arrays. create() builds a minimal
 * dictionary with one phone entry and marks the contact as fake, so callers can tell it from an
 * engine contact.
 */
package cz.dorvezo.contact;

import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A contact as the engine gives it (a {@link Json.Dict} with "contactId", "source", "displayName", "company",
 * "avatar", "contactEntries" of dicts with "entryId", "type" ("tel", "email", "url"), "label", "uri" and the
 * optional "jobTitle", "department", "nickName", "birthday", "notes", "addresses", "largeAvatar", "ringtone",
 * "appRingtone"), or a fake contact made from a number with {@link #create}.
 */
public class Contact {

    /**
     * These values are compared with each entry's "type" string in getEntries; create() writes
     * TYPE_PHONE.
     */
    public static final String TYPE_PHONE = "tel";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_URL = "url";

    /**
     * One typed address of a contact, built only by getEntries; any field may be null when the
     * document lacks it or holds a non-string there.
     */
    public static class Entry {
        public final String entryId;
        public final String type;
        public final String label;
        /** the address as stored in the contact */
        public final String uri;
        /** the address to dial or open */
        public final String cUri;

        public Entry(String entryId, String type, String label, String uri, String cUri) {
            this.entryId = entryId;
            this.type = type;
            this.label = label;
            this.uri = uri;
            this.cUri = cUri;
        }
    }

    /**
     * One item of the "addresses" array; label and address are null when missing or not strings.
     */
    public static class AddressEntry {
        public final String label;
        public final String address;

        public AddressEntry(String label, String address) {
            this.label = label;
            this.address = address;
        }
    }

    /**
     * Never null, because the constructor substitutes an empty dictionary, so the getters need no
     * null check on it.
     */
    private final Json.Dict mDocument;
    /**
     * True only for contacts made by create().
     */
    private final boolean mFake;

    public Contact(Json.Dict document) {
        this(document, false);
    }

    private Contact(Json.Dict document, boolean fake) {
        mDocument = document != null ? document : new Json.Dict();
        mFake = fake;
    }

    /**
     * The display name falls back to the number. For example, create(null, "", "123") gives
     * displayName "123" and one "tel" entry with entryId "0" and uri "123". With an empty number,
     * "contactEntries" is an empty array, so getPhones() returns an empty list.
     */
    public static Contact create(ContactId contactId, String name, String number) {
        Json.Dict dict = new Json.Dict();
        if (contactId != null) {
            dict.put("contactId", contactId.id);
            // "source" is written only when known, so getContactId() reads it back as a null
            // source.
            if (contactId.source != null) dict.put("source", contactId.source.value);
        }
        dict.put("displayName", TextUtils.isEmpty(name) ? number : name);
        Json.Array entries = new Json.Array();
        if (!TextUtils.isEmpty(number)) {
            Json.Dict entry = new Json.Dict();
            entry.put("entryId", "0");
            entry.put("type", TYPE_PHONE);
            entry.put("uri", number);
            entries.add(entry);
        }
        dict.put("contactEntries", entries);
        return new Contact(dict, true);
    }

    public static Contact create(String number) {
        // The number serves as both the name and the only phone entry.
        return create(null, number, number);
    }

    public boolean isFake() {
        return mFake;
    }

    public ContactId getContactId() {
        // Returns null unless "contactId" holds a string. The source is mapped through
        // ContactSource.from only when present.
        String id = getString("contactId");
        if (id == null) return null;
        String source = getString("source");
        return new ContactId(source != null ? ContactSource.from(source) : null, id);
    }

    public String getDisplayName() {
        String name = getString("displayName");
        // Falls back to the non-empty parts of firstName and lastName joined by one space. First
        // "Ann" with no last name gives "Ann", and neither part gives an empty string.
        if (TextUtils.isEmpty(name)) {
            String first = getString("firstName"), last = getString("lastName");
            name = TextUtils.join(" ", filterEmpty(first, last));
        }
        return name;
    }

    public String getCompany() {
        return getString("company");
    }

    public String getJobTitle() {
        return getString("jobTitle");
    }

    public String getDepartment() {
        return getString("department");
    }

    public String getNickName() {
        return getString("nickName");
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public String getNotes() {
        return getString("notes");
    }

    /** @return the ringtone uri chosen for the contact in this app */
    public String getAppRingtone() {
        return getString("appRingtone");
    }

    /** @return the ringtone uri of the contact in the address book */
    public String getRingtone() {
        return getString("ringtone");
    }

    public File getPhotoPath() {
        return toFile(getString("avatar"));
    }

    public File getLargePhotoPath() {
        // Falls back to the small avatar when "largeAvatar" is missing or not usable as a path.
        File large = toFile(getString("largeAvatar"));
        return large != null ? large : getPhotoPath();
    }

    public List<Entry> getPhones() {
        return getEntries(TYPE_PHONE);
    }

    public List<Entry> getEmails() {
        return getEntries(TYPE_EMAIL);
    }

    public List<Entry> getUrls() {
        return getEntries(TYPE_URL);
    }

    public List<AddressEntry> getAddress() {
        Json addresses = mDocument.get("addresses");
        // A missing or non-array value gives an immutable empty list. Items for which asDict()
        // yields null are skipped.
        if (addresses == null || !addresses.isArray()) return Collections.emptyList();
        List<AddressEntry> list = new ArrayList<>();
        for (Json item : addresses.asArray()) {
            Json.Dict dict = item.asDict();
            if (dict == null) continue;
            list.add(new AddressEntry(string(dict.get("label")), string(dict.get("address"))));
        }
        return list;
    }

    /**
     * Keeps the document's order and returns a new list of the entries whose "type" equals the
     * given one; entries with a missing or different type are skipped.
     */
    private List<Entry> getEntries(String type) {
        Json entries = mDocument.get("contactEntries");
        if (entries == null || !entries.isArray()) return Collections.emptyList();
        List<Entry> list = new ArrayList<>();
        for (Json item : entries.asArray()) {
            Json.Dict dict = item.asDict();
            // Calling equals on the non-null type argument keeps a missing "type" from throwing.
            if (dict == null || !type.equals(string(dict.get("type")))) continue;
            String uri = string(dict.get("uri"));
            String cUri = string(dict.get("cUri"));
            list.add(new Entry(string(dict.get("entryId")), type, string(dict.get("label")), uri,
                    cUri != null ? cUri : uri));
        }
        return list;
    }

    private String getString(String key) {
        return string(mDocument.get(key));
    }

    private static String string(Json json) {
        return json != null && json.isString() ? json.asString() : null;
    }

    private static List<String> filterEmpty(String... values) {
        List<String> list = new ArrayList<>();
        // Drops null and empty strings, keeping the order of the rest.
        for (String value : values) if (!TextUtils.isEmpty(value)) list.add(value);
        return list;
    }

    private static File toFile(String path) {
        if (TextUtils.isEmpty(path)) return null;
        if (path.startsWith("file:")) return new File(Uri.parse(path).getPath());
        return path.startsWith("/") ? new File(path) : null;
    }
}
