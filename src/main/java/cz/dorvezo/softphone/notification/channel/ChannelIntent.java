package cz.dorvezo.softphone.notification.channel;

/**
 * The purpose of a notification channel (messages, incoming calls...); the {@link ChannelManager}
 * keeps the current {@link ChannelInfo} of each of them.
 *
 * @param <T> the type of the channel's settings
 */
public interface ChannelIntent<T extends ChannelInfo> {
    String getName();
}
