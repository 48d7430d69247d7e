// Stand-in for the libsoftphone engine's Java API: which page of the fetched events to return.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Skip offset events, then return at most limit of them (0 for all).
 */
public class EventPaging {
    public int offset;
    public int limit;
}
