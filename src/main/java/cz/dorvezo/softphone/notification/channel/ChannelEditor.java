package cz.dorvezo.softphone.notification.channel;

/**
 * Changes of the managed channels, applied together by {@link ChannelManager#edit}.
 */
public interface ChannelEditor {
    <T extends ChannelInfo> void updateChannel(ChannelIntent<T> intent, T channelInfo);

    void removeChannel(ChannelIntent<?> intent);
}
