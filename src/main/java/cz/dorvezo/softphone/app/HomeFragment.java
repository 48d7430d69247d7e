package cz.dorvezo.softphone.app;

import android.view.WindowManager;

import cz.dorvezo.app.Fragment;

/**
 * A tab of the {@link HomeActivity}. The activity tells the fragment when its tab gets selected or
 * deselected and gives it the back presses first.
 */
public class HomeFragment extends Fragment {
    private boolean mSelected;

    public boolean isSelected() {
        return mSelected;
    }

    void setSelected(boolean selected) {
        if (mSelected == selected) {
            return;
        }
        mSelected = selected;
        if (selected) {
            onSelected();
        } else {
            onDeselected();
        }
    }

    protected void onSelected() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(getSoftInputMode());
        }
    }

    protected void onDeselected() {
    }

    public boolean onBackPressed() {
        return false;
    }

    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }
}
