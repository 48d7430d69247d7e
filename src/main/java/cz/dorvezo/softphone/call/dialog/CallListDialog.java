/*
 * init passes in the controlled call, the pick type and the listener and must come before the
 * dialog is shown; they are plain fields, so a recreated fragment has null and AnotherCall. A row
 * click reports the pick type with the chosen call or conference to the listener and closes the
 * dialog. As an OnCallStateChanged listener it refreshes the list on each state change and closes
 * when the controlled call ends or no rows are left.
 */
package cz.dorvezo.softphone.call.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.adapter.CallAdapter;

/**
 * Lists the other calls and conferences to pick one for joining, attended transfer, switching or showing it.
 */
public class CallListDialog extends BaseDialogFragment implements Listeners.OnCallStateChanged {

    private CallEvent mControlledCall;
    /**
     * Default when init is not called: list the other calls.
     */
    private CallDialogManager.PickType mPickType = CallDialogManager.PickType.AnotherCall;
    private CallDialogManager.CallListItemClickListener mListener;
    private CallAdapter mAdapter;

    public void init(CallEvent controlledCall, CallDialogManager.PickType pickType,
                     CallDialogManager.CallListItemClickListener listener) {
        mControlledCall = controlledCall;
        mPickType = pickType;
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The adapter exists only once the dialog is built, so state callbacks that come earlier
        // are ignored.
        mAdapter = new CallAdapter(requireActivity(), new ImageLoader(Glide.with(this)));
        // Any type besides Conference, AttendedTransfer and Switch, such as AnotherCall, maps to
        // PICK_TYPE_ANOTHER_CALL.
        switch (mPickType) {
            case Conference:
                mAdapter.setPickType(CallAdapter.PICK_TYPE_CONFERENCE);
                break;
            case AttendedTransfer:
                mAdapter.setPickType(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
                break;
            case Switch:
                mAdapter.setPickType(CallAdapter.PICK_TYPE_SWITCH);
                break;
            default:
                mAdapter.setPickType(CallAdapter.PICK_TYPE_ANOTHER_CALL);
                break;
        }
        // Refreshes after the pick type is set, so the rows reflect it.
        mAdapter.notifyDataSetChanged();

        ListView listView = new ListView(requireContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CallAdapter.Item item = mAdapter.getItem(position);
            if (mListener != null) {
                // A conference row has no single call event, so null is passed; picking a
                // conference in the plain call list turns AnotherCall into AnotherCallConference,
                // and other types pass unchanged.
                if (item.isConference()) {
                    CallDialogManager.PickType pickType = mPickType == CallDialogManager.PickType.AnotherCall
                            ? CallDialogManager.PickType.AnotherCallConference : mPickType;
                    mListener.onCallListItemClick(pickType, null, item.mConference);
                } else {
                    // Any row that is not a conference is cast to CallItem, and its conference
                    // field is passed along too.
                    mListener.onCallListItemClick(mPickType, ((CallAdapter.CallItem) item).mEvent, item.mConference);
                }
            }
            // Closes even when no listener is set.
            dismissAllowingStateLoss();
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitle())
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Switch and the other-call types share the generic all_calls title.
     */
    private int getTitle() {
        switch (mPickType) {
            case Conference:
                return R.string.call_control_join;
            case AttendedTransfer:
                return R.string.call_control_att_transfer;
            default:
                return R.string.all_calls;
        }
    }

    @Override
    public void onCallStateChanged(CallEvent call, Call.State state) {
        // Callbacks can arrive before onCreateDialog has built the adapter.
        if (mAdapter == null) {
            return;
        }
        // A terminal state of the controlled call closes the list, since there is no longer a call
        // to act on.
        if (mControlledCall != null && call.isSameAs(mControlledCall) && state.isTerminal()) {
            dismissAllowingStateLoss();
            return;
        }
        mAdapter.notifyDataSetChanged();
        // Closes once nothing is left to pick.
        if (mAdapter.getCount() == 0) {
            dismissAllowingStateLoss();
        }
    }
}
