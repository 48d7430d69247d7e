/*
 * Each cell is a CallControlButton styled by ActionButtonStyler and wired to report its item's
 * Action to the listener. Count and items are read from the shared ActionButtonStorage on each
 * adapter call, so the grid shows the storage as it is whenever the grid redraws.
 */
package cz.dorvezo.softphone.call.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.call.widget.CallControlButton;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The configured in-call actions as a grid of call control buttons.
 */
public class InCallDtmfGridAdapter extends BaseAdapter {

    public interface OnActionClickListener {
        void onActionClicked(Action action);
    }

    private final LayoutInflater mInflater;
    private final ActionButtonStyler mStyler;
    private final OnActionClickListener mListener;
    private final ActionButtonStorage mStorage;

    public InCallDtmfGridAdapter(LayoutInflater inflater, ImageLoader imageLoader, OnActionClickListener listener) {
        mInflater = inflater;
        mStyler = new ActionButtonStyler(imageLoader);
        mListener = listener;
        // Fetched once here; after the storage changes, the grid updates only once
        // notifyDataSetChanged is called.
        mStorage = SoftphoneGuiContext.instance().getActionButtonStorage();
    }

    @Override
    public int getCount() {
        return mStorage.getItemCount();
    }

    @Override
    public ActionButtonStorage.Item getItem(int position) {
        return mStorage.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item if the storage order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses only views that are already CallControlButtons; otherwise it inflates
        // in_call_dtmf_item, whose root must be a CallControlButton or the cast fails.
        CallControlButton button = convertView instanceof CallControlButton ? (CallControlButton) convertView
                : (CallControlButton) mInflater.inflate(R.layout.in_call_dtmf_item, parent, false);
        final ActionButtonStorage.Item item = getItem(position);
        mStyler.apply(button, item);
        // The click listener is replaced on each bind, so a recycled button reports the item it
        // shows now, not the one it showed before.
        button.setOnClickListener(v -> mListener.onActionClicked(item.getAction()));
        return button;
    }
}
