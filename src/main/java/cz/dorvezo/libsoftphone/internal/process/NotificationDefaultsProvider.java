/*
 * Holds three suppliers: one for the notification id of the privileged services and two for the id
 * and name of the channel it is posted to. They are assembled through the nested Builder, whose
 * build() requires all three to have been set. The getters call their supplier on every call, so
 * the values are computed lazily and may differ from one call to the next.
 */
package cz.dorvezo.libsoftphone.internal.process;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Supplies the notification id and the channel used for the privileged services' notification.
 */
final class NotificationDefaultsProvider {
    private final Supplier<Integer> mNotificationId;
    private final Supplier<String> mChannelId;
    private final Supplier<String> mChannelName;

    private NotificationDefaultsProvider(Supplier<Integer> notificationId, Supplier<String> channelId, Supplier<String> channelName) {
        mNotificationId = notificationId;
        mChannelId = channelId;
        mChannelName = channelName;
    }

    public Integer getNotificationId() {
        return mNotificationId.get();
    }

    public String getChannelId() {
        return mChannelId.get();
    }

    public String getChannelName() {
        return mChannelName.get();
    }

    static final class Builder {
        private Supplier<Integer> mNotificationId;
        private Supplier<String> mChannelId;
        private Supplier<String> mChannelName;

        public Builder setNotificationId(Supplier<Integer> notificationId) {
            mNotificationId = notificationId;
            return this;
        }

        public Builder setChannelId(Supplier<String> channelId) {
            mChannelId = channelId;
            return this;
        }

        public Builder setChannelName(Supplier<String> channelName) {
            mChannelName = channelName;
            return this;
        }

        /**
         * Arguments are evaluated left to right, so the NullPointerException names the first unset
         * supplier in the order notification id, channel id, channel name.
         */
        public NotificationDefaultsProvider build() {
            return new NotificationDefaultsProvider(
                    Objects.requireNonNull(mNotificationId, "notificationId is null"),
                    Objects.requireNonNull(mChannelId, "channelId is null"),
                    Objects.requireNonNull(mChannelName, "channelName is null"));
        }
    }
}
