/*
 * Keeps an in-memory list of message events, with lookup by event id, insert-or-replace, bulk
 * loading of reversed arrays, removal and timestamp sorting. Identity is by event id:
 * insertOrUpdate, contains and both remove overloads go through indexOfEventWithId. insertOrUpdate
 * appends without reordering, so sortByTimeStamp is needed to restore timestamp order.
 */
package cz.dorvezo.softphone.message.data;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Data storage holding {@link MessageEvent} objects with additional logic for inserting,
 * updating and deleting the events.
 */
public class MessageEventList {

    /**
     * Backing list; getItems returns this same instance, so changes made through it change this
     * list.
     */
    private final ArrayList<MessageEvent> mItems = new ArrayList<>();

    /**
     * Sorts oldest first by millisecond timestamp; signum turns the long difference into -1, 0 or
     * 1 so it fits an int, e.g. 1500 vs 1200 gives 1.
     */
    private final Comparator<MessageEvent> mComparator = (one, other) -> (int) Long.signum(one.getTimestamp().toMilliseconds() - other.getTimestamp().toMilliseconds());

    /**
     * A matching id is replaced at its current index and UPDATE is returned; otherwise the event
     * is appended at the end and INSERT is returned.
     */
    public @Result int insertOrUpdate(MessageEvent event) {
        int index = indexOfEvent(event);
        if (index >= 0) {
            mItems.set(index, event);
            return UPDATE;
        } else {
            mItems.add(event);
            return INSERT;
        }
    }

    /**
     * Replaces all content with the array in reverse order, e.g. [c, b, a] becomes [a, b, c]; a
     * non-MessageEvent element makes the cast throw ClassCastException.
     */
    public void reloadFromDescending(Event[] messageEvents) {
        mItems.clear();
        for (int i = messageEvents.length - 1; i >= 0; i--) {
            mItems.add((MessageEvent) messageEvents[i]);
        }
    }

    /**
     * Inserts the reversed array ahead of the current items, e.g. list [d, e] with array [c, b, a]
     * becomes [a, b, c, d, e].
     */
    public void prependReversed(Event[] messageEvents) {
        mItems.addAll(0, reverseEventList(messageEvents));
    }

    public void appendReversed(Event[] messageEvents) {
        mItems.addAll(size(), reverseEventList(messageEvents));
    }

    public void remove(int index) {
        mItems.remove(index);
    }

    public int indexOfEventWithId(Long eventId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getEventId() == eventId) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfEvent(MessageEvent me) {
        return indexOfEventWithId(me.getEventId());
    }

    public boolean removeEventWithId(Long eventId) {
        int index = indexOfEventWithId(eventId);
        if (index != -1) {
            mItems.remove(index);
            return true;
        } else {
            return false;
        }
    }

    public boolean remove(MessageEvent event) {
        return removeEventWithId(event.getEventId());
    }

    public MessageEvent get(int index) {
        return mItems.get(index);
    }


    public ArrayList<MessageEvent> getItems() {
        return mItems;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, since the index becomes -1.
     */
    public MessageEvent getLast() {
        return mItems.get(size() - 1);
    }

    public boolean contains(MessageEvent event) {
        return indexOfEvent(event) != -1;
    }

    public int size() {
        return mItems.size();
    }

    public void sortByTimeStamp() {
        Collections.sort(mItems, mComparator);
    }

    public void clear() {
        mItems.clear();
    }

    private ArrayList<MessageEvent> reverseEventList(Event[] messageEvents) {
        ArrayList<MessageEvent> arrayList = new ArrayList<>();
        for (int i = messageEvents.length - 1; i >= 0; i--) {
            arrayList.add((MessageEvent) messageEvents[i]);
        }
        return arrayList;
    }

    /**
     * Source-only marker for int results that are INSERT or UPDATE; it is dropped at compile time
     * and checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {}
    public static final int INSERT = 0;
    public static final int UPDATE = 1;
}
