// Stand-in for the libsoftphone engine: its contact index, read from Android's ContactsContract.
package cz.dorvezo.libsoftphone;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

/**
 * The address book as the engine indexes it: each contact a Json.Dict with "contactId", "source", "displayName",
 * "firstName", "lastName", "company", "avatar" and "contactEntries" (an array of dicts with "entryId", "type" "tel",
 * "email" or "url", "label" and "uri"), sorted by display name.
 */
final class ContactsStore {
    private static final Map<String, Json.Dict> sAddressBook = new LinkedHashMap<>();
    private static boolean sLoaded;

    private ContactsStore() {
    }

    static synchronized void reload(ContactSource source) {
        if (source != ContactSource.ADDRESS_BOOK) return;
        sAddressBook.clear();
        sLoaded = true;
        if (Instance.context().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        final Map<String, List<String[]>> phones = new LinkedHashMap<>();
        try (Cursor c = Instance.context().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                phones.computeIfAbsent(c.getString(0), k -> new ArrayList<>()).add(new String[]{c.getString(1), c.getString(2),
                        ContactsContract.CommonDataKinds.Phone.getTypeLabel(Instance.context().getResources(), c.getInt(3), "").toString()});
            }
        }
        final Map<String, List<String[]>> others = new LinkedHashMap<>();
        readEntries(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "email", others);
        readEntries(ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "url", others);
        try (Cursor c = Instance.context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_URI},
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC")) {
            while (c != null && c.moveToNext()) {
                final String id = c.getString(0);
                final String name = c.getString(1) == null ? "" : c.getString(1);
                final Json.Dict contact = new Json.Dict();
                contact.put("contactId", id);
                contact.put("source", ContactSource.ADDRESS_BOOK.value);
                contact.put("displayName", name);
                final int space = name.lastIndexOf(' ');
                contact.put("firstName", space < 0 ? name : name.substring(0, space));
                contact.put("lastName", space < 0 ? "" : name.substring(space + 1));
                contact.put("company", "");
                if (c.getString(2) != null) contact.put("avatar", c.getString(2));
                final Json.Array entries = new Json.Array();
                for (String[] phone : phones.getOrDefault(id, Collections.emptyList())) {
                    final Json.Dict entry = new Json.Dict();
                    entry.put("entryId", phone[0]);
                    entry.put("type", "tel");
                    entry.put("uri", phone[1]);
                    entry.put("label", phone[2]);
                    entries.add(entry);
                }
                for (String[] other : others.getOrDefault(id, Collections.emptyList())) {
                    final Json.Dict entry = new Json.Dict();
                    entry.put("entryId", other[0]);
                    entry.put("type", other[1]);
                    entry.put("uri", other[2]);
                    entry.put("label", "");
                    entries.add(entry);
                }
                contact.put("contactEntries", entries);
                sAddressBook.put(id, contact);
            }
        }
        Instance.fire(l -> l.onContactsChanged(ContactSource.ADDRESS_BOOK));
        Instance.fire(l -> l.onContactSourceIndexChanged(ContactSource.ADDRESS_BOOK));
    }

    /** Reads the e-mails or web addresses (the rows of the mime type, all rows of the uri if null) by contact id. */
    private static void readEntries(android.net.Uri uri, String mimeType, String type, Map<String, List<String[]>> into) {
        try (Cursor c = Instance.context().getContentResolver().query(uri, new String[]{ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data._ID, ContactsContract.Data.DATA1}, mimeType == null ? null : ContactsContract.Data.MIMETYPE + "=?",
                mimeType == null ? null : new String[]{mimeType}, null)) {
            while (c != null && c.moveToNext()) {
                into.computeIfAbsent(c.getString(0), k -> new ArrayList<>()).add(new String[]{c.getString(1), type, c.getString(2)});
            }
        }
    }

    private static synchronized Map<String, Json.Dict> book() {
        if (!sLoaded) reload(ContactSource.ADDRESS_BOOK);
        return sAddressBook;
    }

    static ContactSource[] sources() {
        return new ContactSource[]{ContactSource.ADDRESS_BOOK};
    }

    static Json.Dict get(ContactId id) {
        return id == null || id.source != ContactSource.ADDRESS_BOOK ? null : book().get(id.id);
    }

    static List<Json.Dict> list(ContactSource source, ContactQuery query) {
        final List<Json.Dict> result = new ArrayList<>();
        if (source != ContactSource.ADDRESS_BOOK) return result;
        for (Map.Entry<String, Json.Dict> e : book().entrySet()) {
            if (query != null && query.ids != null && !Arrays.asList(query.ids).contains(e.getKey())) continue;
            if (query != null && query.onlyWithPhoneNumbers && e.getValue().get("contactEntries").asArray().size() == 0) continue;
            result.add(e.getValue());
        }
        return result;
    }

    private static String initial(Json.Dict contact) {
        final String name = contact.get("displayName").asString();
        return name.isEmpty() ? "#" : Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.ROOT) : "#";
    }

    static ContactSection[] sections(ContactSource source, ContactQuery query) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (Json.Dict contact : list(source, query)) counts.merge(initial(contact), 1, Integer::sum);
        final List<ContactSection> sections = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            sections.add(new ContactSection(e.getKey(), e.getValue()));
        }
        return sections.toArray(new ContactSection[0]);
    }

    static ContactIterator iterate(ContactSource source, ContactQuery query, int offset, int count) {
        final List<Json.Dict> all = list(source, query);
        final int from = Math.max(0, Math.min(offset, all.size()));
        return new ContactIterator(all.subList(from, Math.min(all.size(), from + count)).iterator());
    }

    /** The address-book contacts with a phone number of a user of the provider's service, in the book's order. */
    static List<ContactId> smart() {
        final List<ContactId> smart = new ArrayList<>();
        for (Map.Entry<String, Json.Dict> e : book().entrySet()) {
            for (Json entry : e.getValue().get("contactEntries").asArray()) {
                if (entry.asDict().get("type").asString().equals("tel") && isUser(entry.asDict().get("uri").asString())) {
                    smart.add(new ContactId(ContactSource.ADDRESS_BOOK, e.getKey()));
                    break;
                }
            }
        }
        return smart;
    }

    /** Whether the number belongs to a user of the provider's service. */
    static boolean isUser(String number) {
        return Instance.Contacts.Smart.sUsers.contains(digits(number));
    }

    static boolean hasNumber(ContactId id, String number) {
        final Json.Dict contact = get(id);
        if (contact == null) return false;
        for (Json entry : contact.get("contactEntries").asArray()) {
            if (digits(entry.asDict().get("uri").asString()).equals(digits(number))) return true;
        }
        return false;
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9+*#]", "");
    }

    /** The fields a contact is indexed by. */
    private static Map<String, String> fields(Json.Dict contact) {
        final Map<String, String> fields = new LinkedHashMap<>();
        final String name = contact.get("displayName").asString();
        fields.put("source", contact.get("source").asString());
        fields.put("displayName", name);
        fields.put("displayNameWithoutDiacritics", Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
        fields.put("company", contact.get("company").asString());
        final StringBuilder entries = new StringBuilder();
        for (Json entry : contact.get("contactEntries").asArray()) entries.append(entry.asDict().get("uri").asString()).append(' ');
        fields.put("contactEntries", entries.toString().trim());
        fields.put("t9", t9(name));
        return fields;
    }

    private static String t9(String name) {
        final String keys = "22233344455566677778889999";
        final StringBuilder sb = new StringBuilder();
        for (char ch : Normalizer.normalize(name.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toCharArray()) {
            if (ch >= 'a' && ch <= 'z') sb.append(keys.charAt(ch - 'a'));
            else if (Character.isDigit(ch)) sb.append(ch);
            else if (ch == ' ') sb.append(' ');
        }
        return sb.toString();
    }

    static IndexMatch[] search(IndexQuery query, int maxResults) {
        final List<IndexMatch> matches = new ArrayList<>();
        for (Map.Entry<String, Json.Dict> e : book().entrySet()) {
            final Map<String, String> fields = fields(e.getValue());
            if (!query.matches(fields)) continue;
            matches.add(new IndexMatch(new IndexDocument(e.getKey(), fields)));
            if (maxResults > 0 && matches.size() >= maxResults) break;
        }
        return matches.toArray(new IndexMatch[0]);
    }
}
