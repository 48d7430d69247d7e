/*
 * Sorts clicks on a view into single, double and long clicks. A first click posts a delayed
 * single-click runnable on AndroidUtil.handler. A second click within the double-tap timeout
 * removes that runnable and reports a double click. A long click cancels any pending click. The
 * pending runnable is the only mutable state; the listeners and the runnable all read and clear
 * it.
 */
package cz.dorvezo.util;

import android.view.View;
import android.view.ViewConfiguration;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Tells a click, a double click and a long click on a view apart: a click is reported once the double tap
 * timeout passes without a second click.
 */
public class GestureDetector {

    public interface GestureListener {
        void onClick(View view);

        void onDoubleClick(View view);

        boolean onLongClick(View view);
    }

    private static final Log LOG = new Log(GestureDetector.class);

    private final String mName;
    private final GestureListener mListener;
    private Runnable mPendingClick;

    public GestureDetector(String name, GestureListener listener) {
        mName = name;
        mListener = listener;
    }

    /**
     * Replaces any click listeners already on the view; several views given to one detector share
     * one pending click.
     */
    public void setToView(View view) {
        view.setOnClickListener(this::onClick);
        view.setOnLongClickListener(v -> {
            // Drops a click queued just before the long press, so it is not also reported as a
            // single click.
            cancelPendingClick();
            LOG.debug("%s: long click", mName);
            return mListener.onLongClick(v);
        });
    }

    private void onClick(View view) {
        // A pending runnable means the previous click came less than the double-tap timeout ago.
        if (mPendingClick != null) {
            cancelPendingClick();
            LOG.debug("%s: double click", mName);
            mListener.onDoubleClick(view);
            return;
        }
        mPendingClick = () -> {
            // Cleared first, so the next click starts a new sequence instead of counting as a
            // double click.
            mPendingClick = null;
            LOG.debug("%s: click", mName);
            mListener.onClick(view);
        };
        AndroidUtil.handler.postDelayed(mPendingClick, ViewConfiguration.getDoubleTapTimeout());
    }

    private void cancelPendingClick() {
        if (mPendingClick != null) {
            AndroidUtil.handler.removeCallbacks(mPendingClick);
            mPendingClick = null;
        }
    }
}
