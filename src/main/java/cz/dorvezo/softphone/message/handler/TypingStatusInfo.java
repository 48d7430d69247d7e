package cz.dorvezo.softphone.message.handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TypingStatusInfo {
    private final Map<String, Boolean> mTypingStatusMap;

    public TypingStatusInfo() {
        mTypingStatusMap = new HashMap<>();
    }

    /**
     * Stores the typing state for the given key.
     * @param materialId target key
     * @param active true if typing, false otherwise
     */
    void setTyping(String materialId, boolean active) {
        mTypingStatusMap.put(materialId, active);
    }

    /**
     * Returns the stored typing state for the given key.
     * @param materialId target key
     * @return stored typing state, or null if none is stored
     */
    public Boolean getTyping(String materialId) {
        return mTypingStatusMap.get(materialId);
    }

    /**
     * Checks if given key is present in internal storage
     * @param materialId target key
     * @return true if given key is present in internal storage
     */
    public boolean isActive(String materialId) {
        return mTypingStatusMap.containsKey(materialId);
    }

    /**
     * Marks all stored entries as not typing
     */
    void reset() {
        for (String materialId : mTypingStatusMap.keySet()) {
            mTypingStatusMap.put(materialId, false);
        }
    }

    /**
     * Removes all entries which are not typing right now
     */
    void clearInactive() {
        for (Iterator<Boolean> iterator = mTypingStatusMap.values().iterator(); iterator.hasNext(); ) {
            if (!iterator.next()) {
                iterator.remove();
            }
        }
    }
}
