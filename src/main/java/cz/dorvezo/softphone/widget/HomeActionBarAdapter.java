/*
 * Drives the home toolbar controls for the selected tab: a search button, a history filter and a
 * contact filter inside the toolbar, plus a SearchView that it creates and layers in the toolbar's
 * parent frame. onFragmentSelected first tears down the previous tab's controls and then shows the
 * new tab's, making the history or contacts fragment the SearchView's query listener. Opening
 * search swaps the toolbar for the SearchView. The SearchView's back icon is routed here and swaps
 * them back, clearing the text, while mSearchViewShowing records which of the two is up.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.fragment.BaseHistoryFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.util.CheatSheet;

/**
 * A class that implements behavior of HomeActionBar controls (filter buttons, searchview, back button).
 *
 * Different actionbar controls are shown based on which tab is shown.
 */
public class HomeActionBarAdapter implements SearchView.BackPressListener, GuiContext.OnKeyChanged {

    private SearchView mSearchView;
    private View mSearchButton;

    private final Toolbar mToolbar;
    private final FrameLayout mToolbarFrame;
    private final TextView mHistoryFilter;
    private final TextView mContactFilter;

    private Fragment mFragment;

    /**
     * Mirrors the last showSearchView call; starts false because the SearchView is added hidden.
     */
    private boolean mSearchViewShowing = false;

    public HomeActionBarAdapter(Context context, Toolbar toolbar) {
        mToolbar = toolbar;

        // The toolbar's parent must be a FrameLayout or this cast throws ClassCastException; the
        // SearchView is stacked over the toolbar in that frame.
        mToolbarFrame = (FrameLayout) mToolbar.getParent();

        mSearchButton = mToolbar.findViewById(R.id.search_icon);
        mSearchButton.setOnClickListener(view -> {
            showSearchView(true);
        });

        // Built in code to fill the frame and kept GONE until search is opened; this adapter
        // becomes its back press listener so the back icon closes search.
        mSearchView = new SearchView(context);
        mSearchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSearchView.setVisibility(View.GONE);
        mToolbarFrame.addView(mSearchView);
        mSearchView.setBackPressListener(this);

        mHistoryFilter = mToolbar.findViewById(R.id.button_history_filter);
        mContactFilter = mToolbar.findViewById(R.id.button_contact_filter);

        CheatSheet.setup(mContactFilter);
        CheatSheet.setup(mHistoryFilter);
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }

    public TextView getHistoryFilterTextView() {
        return mHistoryFilter;
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        GuiContext.instance();
    }

    @Override
    public void onBackPressed() {
        showSearchView(false);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * Showing hides the toolbar and posts a request for focus and the keyboard; hiding brings the
     * toolbar back and empties the query text.
     */
    public void showSearchView(boolean shouldShow) {
        mSearchView.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);
        mToolbar.setVisibility(shouldShow ? View.INVISIBLE : View.VISIBLE);
        if (shouldShow) {
            mSearchView.startInput();
        } else {
            mSearchView.clear();
        }
        mSearchViewShowing = shouldShow;
    }

    public boolean isSearchViewShowing() {
        return mSearchViewShowing;
    }

    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    /**
     * Selecting the fragment already shown does nothing. On the first selection there is no
     * previous tab, so teardown is skipped.
     */
    public void onFragmentSelected(Fragment selectedFragment) {
        if (mFragment == selectedFragment) {
            return;
        }
        if (mFragment != null) {
            clearLastTabControls(selectedFragment);
        }
        mFragment = selectedFragment;
        showTabControls();
    }

    /**
     * Closes search and detaches the old fragment as query listener. The search button is hidden
     * only when the next tab is not the other searchable kind, and showTabControls shows it again
     * for a history or contacts fragment anyway.
     */
    private void clearLastTabControls(Fragment selectedFragment) {
        if (mFragment instanceof BaseHistoryFragment) {
            // clear action bar controls for history fragment
            showSearchView(false);
            mSearchView.setSearchViewListener(null);
            mHistoryFilter.setVisibility(View.GONE);
            if (!(selectedFragment instanceof ContactsFragment)) {
                mSearchButton.setVisibility(View.GONE);
            }
        } else if (mFragment instanceof ContactsFragment) {
            // clear action bar controls for contact fragment
            showSearchView(false);
            mSearchView.setSearchViewListener(null);
            if (!(selectedFragment instanceof HistoryFragment)) {
                mSearchButton.setVisibility(View.GONE);
            }
            mContactFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Fragments of any other type get no controls. The contact filter appears only when there are
     * multiple contact sources. The fragment becomes the SearchView listener and receives delayed
     * query updates and voice search requests.
     */
    private void showTabControls() {
        if (mFragment instanceof BaseHistoryFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            mHistoryFilter.setVisibility(View.VISIBLE);
            mSearchView.setSearchViewListener((BaseHistoryFragment) mFragment);
        } else if (mFragment instanceof ContactsFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            if (ContactFilterHelper.isMultipleContactSources()) {
                mContactFilter.setVisibility(View.VISIBLE);
            }

            mSearchView.setSearchViewListener((ContactsFragment) mFragment);
        }
    }
}
