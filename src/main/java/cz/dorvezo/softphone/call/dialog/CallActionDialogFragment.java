/*
 * Subclasses supply the adapter and the click handling; onCreateDialog wraps them in a ListView
 * inside an AlertDialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;

/**
 * A dialog picking one of a few call options (audio route, camera); picking closes it.
 */
public abstract class CallActionDialogFragment extends BaseDialogFragment {

    protected abstract CallActionItemAdapter getAdapter();

    protected abstract void onItemClick(AdapterView<?> adapterView, View view, int position, long id);

    /**
     * Transparent by default, so the AlertDialog background shows through; override to tint the
     * list.
     */
    protected int getViewBgColor() {
        return Color.TRANSPARENT;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        listView.setBackgroundColor(getViewBgColor());
        // getAdapter is called once for each dialog creation.
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
            // The subclass handler runs first; dismissAllowingStateLoss closes the dialog even
            // after the host state has been saved.
            dismissAllowingStateLoss();
        });
        return new AlertDialog.Builder(requireContext()).setView(listView).create();
    }
}
