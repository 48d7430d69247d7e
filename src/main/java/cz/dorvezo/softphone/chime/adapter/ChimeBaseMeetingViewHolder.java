package cz.dorvezo.softphone.chime.adapter;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public class ChimeBaseMeetingViewHolder extends RecyclerView.ViewHolder {

    private final ViewBinding viewBinding;

    public ChimeBaseMeetingViewHolder(ViewBinding viewBinding) {
        super(viewBinding.getRoot());
        this.viewBinding = viewBinding;
    }

    public ViewBinding getViewBinding() {
        return viewBinding;
    }
}
