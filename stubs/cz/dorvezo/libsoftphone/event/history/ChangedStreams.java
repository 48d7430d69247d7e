// Stand-in for the libsoftphone engine's Java API: which streams of the history changed.
package cz.dorvezo.libsoftphone.event.history;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys of the streams that were added, changed or removed, and the streams whose key changed (old key to new
 * key); many means too many changed to list them, so everything should be reloaded.
 */
public class ChangedStreams {
    public String[] streamKeys = new String[0];
    public Map<String, String> streamKeyChanges = new HashMap<>();
    public boolean many;
}
