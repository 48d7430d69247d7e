package cz.dorvezo.settings;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * A {@link DraggableAdapter} with the section of the enabled items, titled {@code titleEnabled}, followed by the
 * section of the disabled ones, titled {@code titleDisabled}.
 */
public class ItemAdapter<T> extends DraggableAdapter<T> {

    public ItemAdapter(Context context, @Nullable OnStartDragListener dragStartListener,
            @Nullable String titleEnabled, @Nullable String titleDisabled,
            @Nullable ItemClickedListener itemClickedListener) {
        super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
    }
}
