/*
 * Keeps the latest rendered content for each document uri in a static map and publishes a fresh
 * copy of that map through live data after each store.
 */
package cz.dorvezo.util.pdf_viewer;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rendered pages of the PDF documents, by document uri; {@link RenderWorker} publishes here, {@link PdfViewer}
 * observes.
 */
public final class RenderResults {

    public static final class Content<T> {
        private final List<T> mContent;

        public Content(List<T> content) {
            mContent = content;
        }

        public List<T> getContent() {
            return mContent;
        }
    }

    private static final MutableLiveData<Map<Uri, Content<?>>> sResults = new MutableLiveData<>(Collections.emptyMap());

    private static final Map<Uri, Content<?>> sLatest = new HashMap<>();

    private RenderResults() {
    }

    public static LiveData<Map<Uri, Content<?>>> get() {
        return sResults;
    }

    static synchronized void put(Uri uri, Content<?> content) {
        // A later put for the same uri replaces its entry, and entries are never removed;
        // postValue lets put run off the main thread.
        sLatest.put(uri, content);
        // Observers get a copy, so later puts never change a map already delivered.
        Map<Uri, Content<?>> results = new HashMap<>(sLatest);
        sResults.postValue(results);
    }
}
