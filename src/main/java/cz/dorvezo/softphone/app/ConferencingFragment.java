/*
 * Shows the conferencing landing page by handing the ConferenceWebViewManager service an empty
 * full-size container when the view is created and taking it back when the view is destroyed.
 * While that container exists, back presses go to the manager first.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.jitsi.ConferenceWebViewManager;

/**
 * The conferencing tab. By itself it shows the landing page of the Together conferencing; Chime
 * meetings specialize it.
 */
public class ConferencingFragment extends HomeFragment {
    private FrameLayout mLandingPage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new container is made for each created view, so a recreated view gives the manager a
        // fresh one.
        mLandingPage = new FrameLayout(inflater.getContext());
        mLandingPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getService(ConferenceWebViewManager.class).addLandingPageView(mLandingPage);
        return mLandingPage;
    }

    @Override
    public void onDestroyView() {
        // The field is null if the view was never created or was already released, so the manager
        // is never asked to remove a container it did not get.
        if (mLandingPage != null) {
            getService(ConferenceWebViewManager.class).removeLandingPageView(mLandingPage);
            mLandingPage = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Once the view is gone the back press is not consumed, and the manager is not asked.
        return mLandingPage != null && getService(ConferenceWebViewManager.class).onBackPressed();
    }
}
