package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

/**
 * Lives as long as the application's task so that it learns when the user swipes the application away
 * from the recent tasks and lets the {@link Application} react.
 */
public class ExitService extends Service {
    private static final Log LOG = new Log(ExitService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LOG.info("Task removed");
        Application.instance().onTaskRemoved();
        super.onTaskRemoved(rootIntent);
    }
}
