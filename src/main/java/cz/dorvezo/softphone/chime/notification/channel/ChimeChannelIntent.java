package cz.dorvezo.softphone.chime.notification.channel;

import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;

/**
 * The notification channels of the Chime meetings; their settings come from {@link ChimeChannelFactory}.
 */
public enum ChimeChannelIntent implements ChannelIntent<ChannelInfo> {
    Message;

    @Override
    public String getName() {
        return name();
    }
}
