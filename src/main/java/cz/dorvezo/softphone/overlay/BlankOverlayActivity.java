package cz.dorvezo.softphone.overlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;

/**
 * An invisible activity that only brings the application to the foreground and finishes at once. On Android 11
 * with call integration, starting it first lets the call screen be started from the background.
 */
public class BlankOverlayActivity extends android.app.Activity {
    private static final long FINISH_DELAY_MS = 500;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BlankOverlayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtil.handler.postDelayed(this::finish, FINISH_DELAY_MS);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
