/*
 * Resolves which tone an account, a contact or the app uses, and plays tones bundled in the
 * assets. The getCurrent methods read the account's setting through Instance.Registration, fall
 * back as each one describes, and wrap the result with toItem. getMediaPlayer and getRingtoneFd
 * open assets through openAsset. The singleton keeps the last player, so creating a new one
 * releases the previous one first.
 */
package cz.dorvezo.ringtone;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.io.File;
import java.io.IOException;

/**
 * The ringtones and notification tones of the accounts and contacts, and the sounds bundled in the assets.
 * A tone is "default" (the system tone), "silent", the name of a tone in the assets directory "ringtones", or a uri.
 */
public final class RingtoneHandler {
    private static final Log LOG = new Log(RingtoneHandler.class);
    private static final File RINGTONES_DIRECTORY = new File("ringtones");
    private static final String DEFAULT = "default";
    private static final String SILENT = "silent";

    /**
     * Created eagerly. The one instance owns mPlayer, which only the synchronized methods touch.
     */
    private static final RingtoneHandler sInstance = new RingtoneHandler();

    private MediaPlayer mPlayer;

    private RingtoneHandler() {
    }

    public static RingtoneHandler getInstance() {
        return sInstance;
    }

    public RingtoneItem getCurrentCallTone(String accountId) {
        String tone = getAccountTone(accountId, "ringtone");
        // An unset or "default" ringtone becomes the system's default ringtone uri, not the
        // "default" name item.
        if (TextUtils.isEmpty(tone) || DEFAULT.equals(tone)) {
            return new RingtoneItem(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        return toItem(tone);
    }

    public RingtoneItem getCurrentTextTone(String accountId) {
        String tone = getAccountTone(accountId, "notificationTone");
        // Without an account tone, the app-wide notification tone setting is used, read only when
        // preferences are loaded. If that is empty too, the item is the "default" name.
        if (TextUtils.isEmpty(tone) && Instance.preferences != null) {
            tone = GuiContext.instance().notificationTone.get();
        }
        return TextUtils.isEmpty(tone) ? new RingtoneItem(DEFAULT) : toItem(tone);
    }

    public RingtoneItem getContactRingtone(String uri) {
        return TextUtils.isEmpty(uri) ? null : toItem(uri);
    }

    public AssetFileDescriptor getRingtoneFd(String name) {
        return openAsset(AndroidUtil.getContext(), RINGTONES_DIRECTORY, name);
    }

    /**
     * Releases the previous player before creating a new one. If the sound is not found in the
     * directory, the player is returned without a data source and unprepared, so callers get a
     * player either way.
     */
    public synchronized MediaPlayer getMediaPlayer(Context context, File directory, String sound, int streamType) {
        reset();
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
        try (AssetFileDescriptor fd = openAsset(context, directory, sound)) {
            if (fd != null) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                player.prepare();
            }
        } catch (IOException e) {
            LOG.error("Cannot play %s: %s", sound, e);
        }
        player.setOnCompletionListener(MediaPlayer::release);
        mPlayer = player;
        return player;
    }

    public synchronized void reset() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (IllegalStateException ignored) {
                // already released when it completed
            }
            mPlayer = null;
        }
    }

    private static RingtoneItem toItem(String tone) {
        // E.g. "silent" and "bell" (which has no colon) become name items, while "content:x"
        // becomes a uri item.
        if (DEFAULT.equals(tone) || SILENT.equals(tone) || !tone.contains(":")) return new RingtoneItem(tone);
        return new RingtoneItem(Uri.parse(tone));
    }

    private static String getAccountTone(String accountId, String key) {
        // No account lookup happens before preferences exist or for an empty id; either case gives
        // null. The try-with-resources closes the account after the read.
        if (Instance.preferences == null || TextUtils.isEmpty(accountId)) return null;
        try (AccountXml account = Instance.Registration.getAccount(accountId)) {
            return account != null ? account.getString(key) : null;
        }
    }

    private static AssetFileDescriptor openAsset(Context context, File directory, String name) {
        if (TextUtils.isEmpty(name)) return null;
        try {
            String[] files = context.getAssets().list(directory.getPath());
            if (files != null) {
                for (String file : files) {
                    // Matches the exact name or the name plus an extension: "bell" matches
                    // "bell.ogg" but not "bells.ogg", and the first match in the listing wins. The
                    // method returns null on an empty name, no match or an IO error.
                    if (file.equals(name) || file.startsWith(name + ".")) {
                        return context.getAssets().openFd(new File(directory, file).getPath());
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Cannot open %s: %s", name, e);
        }
        return null;
    }
}
