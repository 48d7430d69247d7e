/*
 * Rebuilds the filter list from the engine's configured sources on every call; nothing is cached.
 * Menu item ids are Menu.FIRST plus the filter's index, and filterFromMenuItemId maps an id back
 * by that same index. Both therefore depend on getFilters() returning the same order between the
 * two calls.
 */
package cz.dorvezo.contact;

import android.view.Menu;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contact filters offered in the contact lists: one per configured contact source, plus the smart contacts when
 * the address book is a source.
 */
public final class ContactFilterHelper {

    private ContactFilterHelper() {
    }

    public static List<ContactFilter> getFilters() {
        // Sources come in the engine's order, and the smart filter goes last. The address book can
        // appear twice, once plain and once smart; ContactFilter.equals tells the two apart by the
        // smart flag.
        List<ContactFilter> filters = new ArrayList<>();
        for (ContactSource source : Instance.Contacts.getSources()) {
            filters.add(new ContactFilter(source, false, getLabel(source)));
        }
        if (isAddressBookEnabled()) {
            filters.add(new ContactFilter(ContactSource.ADDRESS_BOOK, true,
                    AndroidUtil.getResources().getString(R.string.contact_filter_smart)));
        }
        return filters;
    }

    public static ContactFilter getCurrentContactFilter() {
        List<ContactFilter> filters = getFilters();
        // With no sources it returns a filter with a null source and an empty label, which
        // isFilterValid() rejects.
        return filters.isEmpty() ? new ContactFilter(null, false, "") : filters.get(0);
    }

    public static boolean isMultipleContactSources() {
        // An address book that is the only source already counts as multiple, because it yields
        // both a plain and a smart filter.
        return getFilters().size() > 1;
    }

    public static boolean isAddressBookEnabled() {
        return isValidContactSource(ContactSource.ADDRESS_BOOK);
    }

    public static boolean isValidContactSource(ContactSource source) {
        return source != null && Arrays.asList(Instance.Contacts.getSources()).contains(source);
    }

    public static boolean isFilterValid(ContactFilter filter) {
        return filter != null && isValidContactSource(filter.getUnderlyingContactSource());
    }

    public static void populateMenu(Menu menu) {
        List<ContactFilter> filters = getFilters();
        for (int i = 0; i < filters.size(); i++) {
            menu.add(Menu.NONE, Menu.FIRST + i, i, filters.get(i).getLabel());
        }
    }

    public static ContactFilter filterFromMenuItemId(int itemId) {
        List<ContactFilter> filters = getFilters();
        int index = itemId - Menu.FIRST;
        // Ids outside the list, such as ids of other menu items, fall back to the current filter
        // instead of returning null.
        return index >= 0 && index < filters.size() ? filters.get(index) : getCurrentContactFilter();
    }

    private static String getLabel(ContactSource source) {
        if (source == ContactSource.ADDRESS_BOOK) {
            return AndroidUtil.getResources().getString(R.string.contact_filter_address_book);
        }
        String value = source.value;
        // Capitalizes only the first character, so "sip" becomes "Sip"; an empty value is returned
        // as is.
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
