/*
 * Inflates the given call layout and forwards each shared call-control click to every registered
 * listener. The public on* methods are the entry points: each loops over getListeners and calls
 * the listener method of the same name. When no listener is registered, a click does nothing.
 */
package cz.dorvezo.softphone.call.mvxview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;

/**
 * Inflates the call screen layout and passes the controls shared by all call screens to the listeners.
 * Subclasses implement a {@link BaseCallViewMvx} sub-interface.
 */
public abstract class BaseCallViewMvxImpl<L extends BaseCallViewMvx.Listener> extends BaseObservableViewMvx<L> {

    protected BaseCallViewMvxImpl(LayoutInflater inflater, ViewGroup container, @LayoutRes int layout) {
        // attachToRoot is false, so the view is not added to the container here; the container
        // only supplies the layout parameters used for inflating.
        setRootView(inflater.inflate(layout, container, false));
    }

    public void onRejectClicked() {
        for (L listener : getListeners()) {
            listener.onRejectClicked();
        }
    }

    public void onAnswerClicked() {
        for (L listener : getListeners()) {
            listener.onAnswerClicked();
        }
    }

    public void onAnswerVideoClicked() {
        for (L listener : getListeners()) {
            listener.onAnswerVideoClicked();
        }
    }

    public void onHangupClicked() {
        for (L listener : getListeners()) {
            listener.onHangupClicked();
        }
    }

    public void onMuteClicked() {
        for (L listener : getListeners()) {
            listener.onMuteClicked();
        }
    }

    public void onCameraClicked() {
        for (L listener : getListeners()) {
            listener.onCameraClicked();
        }
    }
}
