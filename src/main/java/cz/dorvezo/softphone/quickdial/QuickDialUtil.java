/*
 * Keeps the quick dial records in memory as a map from record id to item, filled once from a JSON
 * array in the app's files directory when the Storage is first requested. getItem looks records up
 * by id. reset removes every record's photo file and the JSON file, then drops the Storage so the
 * next getStorage loads again.
 */
package cz.dorvezo.softphone.quickdial;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access to the quick dial records, kept as a JSON array of records in {@value #FILE_NAME}.
 */
public final class QuickDialUtil {
    private static final Log LOG = new Log(QuickDialUtil.class);
    private static final String FILE_NAME = "quickdial.json";

    /**
     * Created lazily under the class lock by getStorage, and null again after reset.
     */
    private static Storage sStorage;

    private QuickDialUtil() {
    }

    public static synchronized Storage getStorage() {
        if (sStorage == null) {
            sStorage = new Storage(new File(AndroidUtil.getApplicationContext().getFilesDir(), FILE_NAME));
        }
        return sStorage;
    }

    public static synchronized void reset() {
        // getStorage is called even when no Storage exists yet, so a reset in a fresh process
        // first loads the file and then deletes it with its photos.
        getStorage().clear();
        sStorage = null;
    }

    public static final class Storage {
        private final File mFile;
        /**
         * LinkedHashMap keeps the file order; a later record whose id is already present replaces
         * the item but keeps the first one's position.
         */
        private final Map<String, QuickDialItem> mItems = new LinkedHashMap<>();

        Storage(File file) {
            mFile = file;
            load();
        }

        private void load() {
            if (!mFile.exists()) {
                return;
            }
            try {
                final Json json = Json.parse(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8));
                if (json == null || !json.isArray()) {
                    return;
                }
                for (Json record : json.asArray()) {
                    final QuickDialItem item = new QuickDialItem(record.asDict());
                    // Records without a string id are skipped, so every stored item has a
                    // non-empty key.
                    if (!TextUtils.isEmpty(item.getId())) {
                        mItems.put(item.getId(), item);
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOG.warning("Failed to load the quick dial records: %s", e);
            }
        }

        @Nullable
        public synchronized QuickDialItem getItem(@Nullable String id) {
            return id == null ? null : mItems.get(id);
        }

        synchronized void clear() {
            for (QuickDialItem item : mItems.values()) {
                if (!TextUtils.isEmpty(item.getFileId())) {
                    SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt()).delete();
                }
            }
            mItems.clear();
            mFile.delete();
        }
    }
}
