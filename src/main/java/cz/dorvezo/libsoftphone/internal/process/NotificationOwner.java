/*
 * Keeps the notification currently owned by the process, exposed as LiveData, and keeps the
 * default notification channel in step with it. setNotification validates the input, replacing a
 * null or iconless notification with a placeholder, then syncs the channel and publishes the
 * result. notify posts a notification without touching the published value. The id always comes
 * from the defaults provider, so every notification handled here shares one id.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.libsoftphone.R;

import java.util.Objects;

final class NotificationOwner {
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final NotificationDefaultsProvider mNotificationDefaultsProvider;
    private final MutableLiveData<NotificationInfo> mNotification = new MutableLiveData<>();

    public interface NotificationInfo {
        Integer getId();
        Notification getNotification();

        /**
         * Rejects null arguments with a NullPointerException and returns an immutable pair.
         */
        static NotificationInfo of(Integer id, Notification notification) {
            Objects.requireNonNull(id, "id is null");
            Objects.requireNonNull(notification, "notification is null");
            return new NotificationInfo() {
                @Override
                public Integer getId() { return id; }

                @Override
                public Notification getNotification() { return notification; }
            };
        }
    }

    public NotificationOwner(Context context, NotificationManager notificationManager, NotificationDefaultsProvider notificationDefaultsProvider) {
        mContext = context;
        mNotificationManager = notificationManager;
        mNotificationDefaultsProvider = notificationDefaultsProvider;
    }

    public NotificationInfo setNotification(Notification notification) {
        @NonNull NotificationInfo info = getValidNotification(notification);
        // The channel is synced before the value is published, so an observer that posts the
        // notification finds its default channel already created. setValue is the main-thread
        // LiveData setter, so this method must run on the main thread.
        syncChannel(info.getNotification());
        mNotification.setValue(info);
        return info;
    }

    public LiveData<NotificationInfo> getNotification() {
        return mNotification;
    }

    public void notify(Notification notification) {
        mNotificationManager.notify(mNotificationDefaultsProvider.getNotificationId(), notification);
    }

    private @NonNull NotificationInfo getValidNotification(Notification notification) {
        if (notification == null) {
            return createInfo(buildEmptyNotification());
        }
        // Checked only from API 23, where getSmallIcon exists; below that an iconless notification
        // passes through unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getSmallIcon() == null) {
            PrivilegedManager.LOG.error("Cannot fire notification without a small icon");
            return createInfo(buildEmptyNotification());
        }

        return createInfo(notification);
    }

    private void syncChannel(Notification notification) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Nothing to do
            return;
        }

        // A notification on another channel, or with a null channel id, causes the default channel
        // to be deleted.
        if (mNotificationDefaultsProvider.getChannelId().equals(notification.getChannelId())) {
            createDefaultNotificationChannel();
        } else {
            removeDefaultNotificationChannel();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDefaultNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                mNotificationDefaultsProvider.getChannelId(),
                mNotificationDefaultsProvider.getChannelName(),
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void removeDefaultNotificationChannel() {
        mNotificationManager.deleteNotificationChannel(mNotificationDefaultsProvider.getChannelId());
    }

    private NotificationInfo createInfo(Notification notification) {
        return NotificationInfo.of(mNotificationDefaultsProvider.getNotificationId(), notification);
    }

    private Notification buildEmptyNotification() {
        final Notification.Builder builder;
        // On API 26 and later the placeholder uses the default channel, so syncChannel creates
        // that channel for it. For example, setNotification(null) there ends with the default
        // channel present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext, mNotificationDefaultsProvider.getChannelId());
        } else {
            builder = new Notification.Builder(mContext);
        }
        // The dummy icon gives the placeholder a small icon, so it would pass the same check
        // getValidNotification applies.
        builder.setSmallIcon(R.drawable.small_icon_dummy);
        return builder.build();
    }
}
