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

    /**
     * The tab of the fragment became the selected one.
     */
    protected void onSelected() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(getSoftInputMode());
        }
    }

    protected void onDeselected() {
    }

    /**
     * @return true if the fragment handled the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return the soft input mode of the window while the fragment is selected
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
    }
}
