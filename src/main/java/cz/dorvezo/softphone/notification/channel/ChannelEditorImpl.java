/*
 * Records channel changes for ChannelManager to apply later. Each intent is either to be updated
 * or to be removed, never both, and the last call for it wins: update then remove leaves it only
 * among the removals. The linked collections keep the changes in call order.
 */
package cz.dorvezo.softphone.notification.channel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class ChannelEditorImpl implements ChannelEditor {
    private final Map<ChannelIntent<?>, ChannelInfo> mUpdatedChannels = new LinkedHashMap<>();
    private final Set<ChannelIntent<?>> mRemovedChannels = new LinkedHashSet<>();

    @Override
    public <T extends ChannelInfo> void updateChannel(ChannelIntent<T> intent, T channelInfo) {
        mRemovedChannels.remove(intent);
        mUpdatedChannels.put(intent, channelInfo);
    }

    @Override
    public void removeChannel(ChannelIntent<?> intent) {
        mUpdatedChannels.remove(intent);
        mRemovedChannels.add(intent);
    }

    Map<ChannelIntent<?>, ChannelInfo> getUpdatedChannels() {
        return mUpdatedChannels;
    }

    Set<ChannelIntent<?>> getRemovedChannels() {
        return mRemovedChannels;
    }
}
