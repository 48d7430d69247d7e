/*
 * Presents the contacts matching the GUI filter and an optional search as one scrollable list,
 * optionally with an alphabetic header item before each non-empty section, and serves Android
 * fast-scroll through SectionIndexer. The setGuiFilter, searchContacts and reloadContacts methods
 * build a QueryWrapper. The reload method then clears every cache, computes the item count and
 * header layout, and notifies the listener. The getItem method later fills a window of up to
 * PREFETCH_SIZE contacts around the requested position on demand. With the smart contact filter,
 * the list is the smart contact id list instead of an alphabetical walk of one contact source, and
 * it never has headers.
 */
package cz.dorvezo.softphone.contact;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSection;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.index.IndexDocument;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * An adapter for browsing contacts.<BR/>
 *
 * NOTE: in case of performance problems when loading contacts probably the PREFETCH_SIZE should be checked first.
 * It specifies how many contacts are loaded with each request.
 *
 */
public class ContactLoader implements SectionIndexer {
    
    /**
     * Upper bound on contacts fetched by one loadContacts call; with sections on, the window
     * additionally contains the headers interleaved between those contacts.
     */
    private static final int PREFETCH_SIZE = 100;
    
    /**
     * Windows start this far before the requested position so that scrolling in either direction
     * stays in the cache, e.g. a request for position 120 loads from position 70, and a request
     * for position 30 loads from 0.
     */
    private static final int PREFETCH_SIZE_HALF = PREFETCH_SIZE / 2;
    
    private static final Log LOG = new Log(ContactLoader.class);
    
    /**
     * Cached window of loaded items; replaced whenever getItem asks for a position outside it, and
     * dropped on every reload.
     */
    private Items mLoadedItems;
    
    private boolean mShowContactsWithoutNumber;
    
    /**
     * Fixed at construction; when true, list positions count one header per non-empty section in
     * addition to the contacts.
     */
    private final boolean mLoadSections;
    
    private QueryWrapper mQuery;
    
    private ContactFilter mGuiFilter;
    
    /**
     * Keyed by the list position of each header, so a non-null lookup means that position is a
     * header.
     */
    private @Nullable SparseArray<ContactSection> mItemIndexToSection;
    
    /**
     * Maps a section's index among non-empty sections to the list position of its header.
     */
    private @Nullable SparseIntArray mSectionIndexToItemIndex;
    
    private @Nullable ArrayList<ContactSection> mContactSections;
    
    private @Nullable ArrayList<String> mAlphabetSections;
    
    private String mSearchString;
    
    /**
     * Contacts plus headers for the current query; stays 0 when the search matched nothing.
     */
    private int mItemCount = 0;
    
    /**
     * Orders smart contacts by display name, with null names first.
     */
    private final Comparator<Item> mSmartContactComparator = (lhs, rhs) -> compare(lhs.contact.getDisplayName(), rhs.contact.getDisplayName());
    
    private @Nullable Listener mListener;
    
    public ContactLoader(final boolean showContactsWithoutNumbers, final boolean loadSections,
                         final ContactFilter filter) {
        mShowContactsWithoutNumber = showContactsWithoutNumbers;
        mLoadSections = loadSections;
        // The first call always sees mGuiFilter as null, so a non-null filter loads immediately,
        // while a null filter returns early and leaves the loader empty.
        setGuiFilter(filter);
    }

    public ContactLoader(final boolean showContactsWithoutNumbers, final ContactFilter filter) {
        this(showContactsWithoutNumbers, true, filter);
    }

    /** Sets if contacts without any phone numbers should be shown. You need to reload contacts manually in order for this to take effect.
     */
    public void setShowContactsWithoutNumber(final boolean showContactsWithoutNumbers) {
        mShowContactsWithoutNumber = showContactsWithoutNumbers;
    }
    
    /**
     * Null when there is no filter or it fails validation; reload and loadContacts then do nothing
     * outside the smart filter path.
     */
    private @Nullable ContactSource getContactSource() {
        if (mGuiFilter != null && ContactFilterHelper.isFilterValid(mGuiFilter))
            return mGuiFilter.getUnderlyingContactSource();
        return null;
    }
    
    private boolean isSmartContactFilter() {
        return mGuiFilter != null && mGuiFilter.isSmartContactFilter();
    }

    /** Searches the contacts for given query and reloads the items.
     */
    public void searchContacts(String searchQuery, Integer maxResults) {
        mSearchString = searchQuery;
        final QueryWrapper query = buildQuery(searchQuery, maxResults);
        reload(query);
    }
    
    /**
     * Returns null when neither a source nor the smart filter is available. An empty query selects
     * everything. Otherwise, each space-separated word must prefix-match the display name, the
     * name without diacritics or the company, or else occur anywhere in the contact entries. A
     * null maxResults is passed to the search as 0.
     */
    private QueryWrapper buildQuery(String searchQuery, Integer maxResults) {
        final ContactSource source = getContactSource();
        boolean isSmartContactFilter = isSmartContactFilter();
        if (source == null && !isSmartContactFilter) return null;
        if (TextUtils.isEmpty(searchQuery)) {
            if (isSmartContactFilter) {
                return QueryWrapper.fromSmartContactIds(Instance.Contacts.Smart.list());
            } else {
                ContactQuery query = new ContactQuery();
                query.onlyWithPhoneNumbers = !mShowContactsWithoutNumber;
                query.ids = null;
                return QueryWrapper.fromContactQuery(query);
            }
        } else {
            final String[] split = searchQuery.split(" ");
            final IndexQuery.And and = new IndexQuery.And();
            if (!isSmartContactFilter) {
                // Non-smart searches are restricted to the filter's source; smart searches span
                // all sources and are narrowed by the intersection below.
                and.add(new IndexQuery.Exact("source", source.value));
            }
            for (String fuzzy : split) {
                final IndexQuery.Or or = new IndexQuery.Or();
                or.add(new IndexQuery.Prefix("displayName", fuzzy));
                or.add(new IndexQuery.Prefix("displayNameWithoutDiacritics", fuzzy));
                or.add(new IndexQuery.Prefix("company", fuzzy));
                or.add(new IndexQuery.Wildcard("contactEntries", '*' + fuzzy + '*'));
                and.add(or);
            }
            IndexMatch[] results = Instance.Contacts.search(and, maxResults == null ? 0 : maxResults, true, searchQuery);
            
            if (isSmartContactFilter) {
                final ContactId[] searchContacts = new ContactId[results.length];
                for (int i = 0; i < results.length; i++) {
                    IndexMatch result = results[i];
                    String lowLevelId = result.document.id;
                    // The source field is needed to rebuild a full ContactId; when it is missing,
                    // that slot of searchContacts stays null.
                    IndexDocument.Field sourceField = result.document.fields.get("source");
                    if (sourceField == null) {
                        LOG.error("Got null source field in search results!");
                    } else {
                        String sourceString = sourceField.value;
                        final ContactSource contactSource = ContactSource.from(sourceString);
                        searchContacts[i] = new ContactId(contactSource, lowLevelId);
                    }
                }
                // Now we have search results and smart contact filter. We need to intersect them by hand,
                // keeping the order of the smart ones
                final ContactId[] smartIds = Instance.Contacts.Smart.list();
                // Intersection by nested loops, so it costs smart ids times results comparisons,
                // but the output follows the smart list's order.
                final ArrayList<ContactId> filteredIds = new ArrayList<>();
                for (ContactId smartId : smartIds) {
                    for (ContactId searchId : searchContacts) {
                        if (smartId.equals(searchId)) {
                            filteredIds.add(smartId);
                        }
                    }
                }
                return QueryWrapper.fromSmartContactIds(filteredIds.toArray(new ContactId[0]));
            } else {
                // With zero results, this yields an empty id array, which reload treats as an
                // empty list rather than as no id restriction.
                final String[] resultLowLevelIds = new String[results.length];
                for (int i = 0; i < results.length; i++) {
                    resultLowLevelIds[i] = results[i].document.id;
                }
                ContactQuery query = new ContactQuery();
                query.onlyWithPhoneNumbers = !mShowContactsWithoutNumber;
                query.ids = resultLowLevelIds;
                return QueryWrapper.fromContactQuery(query);
            }
        }
    }

    public void setGuiFilter(ContactFilter filter) {
        // Identity comparison, so passing the current filter again does not trigger a reload.
        if (mGuiFilter == filter) return;
        mGuiFilter = filter;
        reload(buildQuery(null, null));
    }

    /** Clears the search query and reloads all contacts for the current filter. */
    public void reloadContacts() {
        mSearchString = null;
        reload(buildQuery(null, null));
    }
    
    /** Returns item instance at given position. 
     * See also {@link #isItemHeader(int)}.
     */
    public Item getItem(int pi) {
        // Loads a new window only on a cache miss. The loadContacts method returns null when there
        // is no source, and that case ends in the dummy item below.
        if (mLoadedItems == null || !mLoadedItems.hasItem(pi)) {
            mLoadedItems = loadContacts(pi);
        }
        final Item item = mLoadedItems == null ? null : mLoadedItems.getItem(pi);
        if (item == null) {
            LOG.error("Returning dummy item!");
            // The fallback is a header item titled "#" in section 0, so callers never receive
            // null.
            return new Item("#", 0);
        }
        return item;
    }
    
    /** Returns number of items = number of contacts + number of sections. */
    public int getCount() {
        return mItemCount;
    }
    
    /**
     * Builds the window around list position pi. Smart filter: the whole smart list is built and
     * sorted, starting at position 0. With sections: list positions are translated into contact
     * offsets by subtracting the headers before them. Without sections: list positions equal
     * contact offsets.
     */
    private Items loadContacts(int pi) {
        final ArrayList<Item> items = new ArrayList<>();
        int firstIndex = 0;
        
        if (isSmartContactFilter()) {
            final ContactId[] smartIds = mQuery.getSmartContactIds();
            for (ContactId id : smartIds) {
                items.add(new Item(new Contact(Instance.Contacts.get(id)), 0));
            }
            Collections.sort(items, mSmartContactComparator);
        } else {
            if (mLoadSections) {
                final ContactSource source = getContactSource();
                if (source == null) {
                    return null;
                }
                
                final int iteratorOffset = Math.max(0, pi - PREFETCH_SIZE_HALF);
                int itemCounter = 0;
                // A window that starts exactly on a header must not count that header as a contact
                // preceding the window.
                if (mItemIndexToSection.get(iteratorOffset) != null) // we are exactly on header
                    itemCounter++;
                // The section index containing the window start, either from the old window or
                // from the binary search over header positions.
                int countFrom = getSectionForPosition(iteratorOffset);
                // The contact offset is the start position minus the headers before it. With
                // section A of 3 contacts and B of 2, headers sit at 0 and 4. Starting at 5 gives
                // countFrom 1 and itemCounter 0, so 5 - 2 = 3 contacts skipped. Starting at 4
                // gives 4 - (1 + 0) = 3.
                final ContactIterator iterator = Instance.Contacts.iterateAlphabetically(source, mQuery.getContactQuery(), iteratorOffset - (countFrom + (1 - itemCounter)), PREFETCH_SIZE);
                // When starting on a header, this begins one lower because that header's own
                // increment below brings it to the right index.
                int sectionIndex = countFrom - itemCounter;
                // Walks list positions, emitting a header wherever one is keyed and otherwise the
                // next contact, until the iterator (capped at PREFETCH_SIZE contacts) runs dry on
                // a non-header position.
                for (int i = iteratorOffset; ; i++) {
                    final ContactSection section = mItemIndexToSection.get(i);
                    if (section != null) {
                        sectionIndex++;
                        items.add(new Item(section.title, sectionIndex));
                    } else if (iterator.hasNext()) {

                        items.add(new Item(new Contact(iterator.next()), sectionIndex));
                    } else {
                        // No more items.
                        break;
                    }
                }
                firstIndex = iteratorOffset;
            } else {
                final ContactSource source = getContactSource();
                if (source == null) {
                    return null;
                }
                
                final int iteratorOffset = Math.max(0, pi - PREFETCH_SIZE_HALF);
                final ContactIterator iterator = Instance.Contacts.iterateAlphabetically(source, mQuery.getContactQuery(), iteratorOffset, PREFETCH_SIZE);
                while (iterator.hasNext()) {
                    items.add(new Item(new Contact(iterator.next()), 0));
                }
                firstIndex = iteratorOffset;    
            }
            
        }
        
        // The smart path keeps firstIndex 0 because it holds the entire list.
        return new Items(firstIndex, items);
    }
    
    /**
     * When not under the smart filter and the query or the source is null, this returns before
     * touching anything, so the previous list and count stay in place.
     */
    private void reload(QueryWrapper query) {
        final ContactSource source = getContactSource();
        boolean isSmartContactFilter = isSmartContactFilter();
        if (!isSmartContactFilter && (query == null || source == null)) return;

        // All caches derive from the old query, so each of them is dropped before the new one is
        // installed.
        mItemIndexToSection = null;
        mSectionIndexToItemIndex = null;
        mContactSections = null;
        mAlphabetSections = null;
        mLoadedItems = null;
        mQuery = query;
        if (!isSmartContactFilter) {
            mItemCount = 0;
            final ContactQuery contactQuery = query.getContactQuery();
            // an empty id list means the search found nothing
            if (contactQuery.ids == null || contactQuery.ids.length > 0) {
                if (mLoadSections) {
                    mItemIndexToSection = new SparseArray<>();
                    mSectionIndexToItemIndex = new SparseIntArray();
                    mContactSections = new ArrayList<>();
                    mAlphabetSections = new ArrayList<>();
                    
                    final ContactSection[] sections = Instance.Contacts.getSections(source, contactQuery);
                    for (ContactSection section : sections) {
                        // Empty sections get no header and no fast-scroll entry.
                        if (section.count <= 0) continue;
                        mContactSections.add(section);
                        mAlphabetSections.add(section.title);
                        // Headers are laid out at the running count, and each section takes its
                        // count plus one positions. With A=3 and B=2, headers land at 0 and 4, and
                        // the total is 7.
                        mItemIndexToSection.put(mItemCount, section);
                        mSectionIndexToItemIndex.put(mContactSections.size() - 1, mItemCount);
                        mItemCount += section.count + 1;
                    }
                } else {
                    for (ContactSection section : Instance.Contacts.getSections(source, contactQuery)) {
                        if (section.count > 0) mItemCount += section.count;
                    }
                }
            }
        } else {
            mItemCount = mQuery.getSmartContactIds() != null ? mQuery.getSmartContactIds().length : 0;
        }
        
        // Runs only after the count and maps are rebuilt, so the listener reads a consistent
        // state.
        notifyItemsChanged();
    }
    
    // SectionIndexer methods

    /** Returns all alphabetic category names.<br/>
     * Can be used for example with fast-scroll. */
    @Override
    public Object[] getSections() {
        // Null whenever sections were not built: under the smart filter, with sections disabled,
        // on an empty search or before any load.
        return mAlphabetSections != null ? mAlphabetSections.toArray() : null;
    }

    /** Returns a position in a list where given alphabetic section starts.
     * Can be used with fast-scroll. */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // SparseIntArray.get yields 0 for an unknown section index, so out-of-range indexes jump
        // to the top.
        return mSectionIndexToItemIndex != null ? mSectionIndexToItemIndex.get(sectionIndex) : 0;
    }

    /** Returns a category which given contact fits under. 
     * See also {@link #isItemHeader(int)}. */
    @Override
    public int getSectionForPosition(int position) {
        // Both of these lists are flat and have no headers, so everything belongs to section 0.
        if (isSmartContactFilter() || !mLoadSections) return 0;
        // If we have that item loaded, return cached load, capture section index from it
        final Item item = mLoadedItems == null ? null : mLoadedItems.getItem(position);
        if (item != null) {
            return item.section;
        }
        
        // otherwise do a binary search on section indexes

        int low = 0;
        // Finds the last header position not exceeding position, i.e. the section containing it.
        // With keys [0, 4], position 3 returns 0 and position 5 returns 1. A position before the
        // first key returns 0.
        int high = mItemIndexToSection.size() - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int midVal = mItemIndexToSection.keyAt(mid);

            if (midVal < position) {
                // Move right only if the next header still starts at or before position; otherwise
                // mid is the containing section and falls through to return it.
                if( mid != mItemIndexToSection.size() - 1 && mItemIndexToSection.keyAt(mid + 1) <= position) {
                    low = mid + 1;
                    continue;
                }
            }
            else if (midVal > position) {
                high = mid - 1;
                continue;
            }
            else
                return mid; // key found

            return mid;
        }
        return 0;
    }

    /** Returns true if given position is a header, e.g. a name of alphabetic category and not a contact. */
    public boolean isItemHeader(int position) {
        // A position is a header exactly when reload keyed a section at it.
        return mItemIndexToSection != null ? mItemIndexToSection.get(position) != null : false;
    }

    /** Returns current search query or null if no search is being executed. */
    public String getSearchString() {
        return mSearchString;
    }

    /** @return The filter selected in the GUI, or null for none selected. */
    public ContactFilter getGuiFilter() {
        return mGuiFilter;
    }

    /**
     * A contiguous run of list positions starting at mIndexOfFirst. An empty run makes
     * mIndexOfLast equal to mIndexOfFirst minus one, so hasItem is false for every position and
     * the next getItem loads again.
     */
    private static class Items {
        private final int mIndexOfFirst;
        private final int mIndexOfLast;
        private final ArrayList<Item> mItems;
        public Items(int indexOfFirst, ArrayList<Item> items) {
            mIndexOfFirst = indexOfFirst;
            mItems = items;
            mIndexOfLast = indexOfFirst + items.size() - 1;
        }
        
        public Item getItem(int pi) {
            if (!hasItem(pi)) return null;
            return mItems.get(pi - mIndexOfFirst);
        }
        
        public boolean hasItem(int pi) {
            return pi >= mIndexOfFirst && pi <= mIndexOfLast;
        }
        
        public int getSize() {
            return mItems.size();
        }
    }
    
    /**
     * One list row, either a header or a contact, plus the index of the section it falls under,
     * which getSectionForPosition reads back from the cached window.
     */
    public static class Item {

        /** When this item is header: contains name of header. When this item is not a header, contains empty string and the contact is in {@link #contact}. */
        public final String text;

        /** This is not null only when this item is not a header. */
        public Contact contact;

        /** True when this item is header, otherwise it's a contact. */
        boolean isHeader;

        /**
         * For headers built in loadContacts, this is the header's own section index after the
         * increment.
         */
        private final int section;

        public Item(String name, int section) {
            text = name;
            contact = null;
            isHeader = true;
            this.section = section;
        }
        
        public Item(Contact contact, int section) {
            this.text = "";
            this.contact = contact;
            // A null contact turns this constructor's result into a header as well, with empty
            // text.
            this.isHeader = contact == null;
            this.section = section;
        }
    }
    
    /**
     * Carries one kind of query: the factories set either the smart id array or the ContactQuery,
     * and the other stays null.
     */
    private static class QueryWrapper {
        private ContactId[] smartIds;
        private ContactQuery contactQuery;
        
        public static QueryWrapper fromSmartContactIds(ContactId[] ids) {
            QueryWrapper wrapper = new QueryWrapper();
            wrapper.smartIds = ids;
            return wrapper;
        }
        public static QueryWrapper fromContactQuery(ContactQuery query) {
            QueryWrapper wrapper = new QueryWrapper();
            wrapper.contactQuery = query;
            return wrapper;
        }
        public boolean isSmartContactQuery() {
            return getSmartContactIds() != null;
        }
        public ContactId[] getSmartContactIds() {
            return smartIds;
        }
        public ContactQuery getContactQuery() {
            return contactQuery;
        }
    }
    
    public interface Listener {
        void onLoaderItemsChanged();
    }
    
    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }
    
    /**
     * Reads the field once, so the null check and the call use the same listener.
     */
    public void notifyItemsChanged() {
        Listener listener = mListener;
        if (listener != null) {
            listener.onLoaderItemsChanged();
        }
    }

    /**
     * Same reference (including both null) is equal, and null sorts before any string. Otherwise
     * String.compareTo is used, which is case-sensitive by UTF-16 code unit, so "Zoe" sorts before
     * "adam".
     */
    private int compare(final String lhs, final String rhs) {
        if (lhs == rhs) return 0;
        if (lhs == null) return -1;
        if (rhs == null) return 1;
        return lhs.compareTo(rhs);
    }
}
