package cz.dorvezo.softphone.notification.channel.impl;

import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;

/**
 * The notification channels of the softphone; their settings come from {@link SoftphoneChannelFactory}.
 */
public enum SoftphoneChannelIntent implements ChannelIntent<ChannelInfo> {
    Message,
    Info,
    CallIncoming,
    CallInProgress,
    CallMissed,
    CallPush,
    VoiceMail;

    @Override
    public String getName() {
        return name();
    }
}
