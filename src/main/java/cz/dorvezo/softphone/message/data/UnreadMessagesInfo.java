/*
 * Keeps the given list of unread messages as it is and counts, once at construction, how many
 * distinct stream keys they belong to. For example, messages in streams a, a and b give a count of
 * 2. An empty list gives 0, for which isOnlyOneConversationUnread is false.
 */
package cz.dorvezo.softphone.message.data;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * The unread incoming messages and in how many conversations they are.
 */
public class UnreadMessagesInfo {
    private final List<MessageEvent> mUnreadMessageList;
    private final int mConversationCount;

    public UnreadMessagesInfo(List<MessageEvent> unreadMessageList) {
        mUnreadMessageList = unreadMessageList;
        Set<String> streamKeys = new HashSet<>();
        for (MessageEvent event : unreadMessageList) {
            streamKeys.add(event.getStreamKey());
        }
        mConversationCount = streamKeys.size();
    }

    public List<MessageEvent> getUnreadMessageList() {
        return mUnreadMessageList;
    }

    public int getConversationCount() {
        return mConversationCount;
    }

    public boolean isOnlyOneConversationUnread() {
        return mConversationCount == 1;
    }
}
