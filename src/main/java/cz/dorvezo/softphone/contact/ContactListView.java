/*
 * A RecyclerView for contacts that always lays out its rows vertically with a LinearLayoutManager.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list of contacts, filled by a {@link ContactAdapter}.
 */
public class ContactListView extends RecyclerView {
    public ContactListView(@NonNull Context context) {
        // Delegating to the two-argument constructor gives both constructors the same layout
        // manager.
        this(context, null);
    }

    public ContactListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }
}
