// Stand-in for the libsoftphone engine's Java API: which events of the history changed.
package cz.dorvezo.libsoftphone.event.history;

/**
 * Ids of the events that were added, changed or removed; many means too many changed to list them, so
 * everything should be reloaded.
 */
public class ChangedEvents {
    public long[] eventIds = new long[0];
    public boolean many;
}
