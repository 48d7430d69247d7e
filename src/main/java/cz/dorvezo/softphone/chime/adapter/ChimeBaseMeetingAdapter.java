package cz.dorvezo.softphone.chime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import cz.dorvezo.gui.softphone.databinding.ChimeItemProgressBinding;

/**
 * Base of the lists of meetings, join attempts and recordings; each row can join its meeting.
 */
public abstract class ChimeBaseMeetingAdapter<T> extends ChimeBaseAdapter<ChimeBaseMeetingViewHolder> {

    public interface Listener extends ChimeBaseAdapter.Listener {
        void onJoinMeetingClicked(long meetingId);
    }

    protected final List<T> items = new ArrayList<>();
    protected final DateFormat dateTimeFormat;

    private final Context context;
    private final Listener listener;

    public ChimeBaseMeetingAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    public ChimeBaseMeetingAdapter(Context context, Listener listener, String dateFormat) {
        this.context = context;
        this.listener = listener;
        dateTimeFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
    }

    protected abstract ChimeBaseMeetingViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(ChimeBaseMeetingViewHolder holder, int position);

    public void refreshData(Collection<T> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public boolean isNextPageAvailable() {
        return listener.isNextPageAvailable();
    }

    @NonNull
    @Override
    public ChimeBaseMeetingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_PROGRESS) {
            return new ChimeBaseMeetingViewHolder(ChimeItemProgressBinding.inflate(LayoutInflater.from(context), parent, false));
        }
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ChimeBaseMeetingViewHolder holder, int position) {
        if (!(holder.getViewBinding() instanceof ChimeItemProgressBinding)) {
            bindItemViewHolder(holder, position);
        }
    }
}
