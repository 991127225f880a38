/*
 * Spinner that reports when its drop-down opens and closes. performClick marks it open and tells
 * the listener before the popup appears. The next time the window regains focus while it is marked
 * open counts as the close.
 */
package ru.pelvanex.cam.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that tells its OnSpinnerEventsListener when its list opens and closes.
 */
public class SpinnerWidget extends Spinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);

        void onSpinnerClosed(Spinner spinner);
    }

    private OnSpinnerEventsListener mListener;
    /**
     * True from a click until window focus returns. Focus changes without a preceding click
     * therefore never fire onSpinnerClosed, and each open is reported as closed only once.
     */
    private boolean mOpened = false;

    public SpinnerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // Marked and reported before super.performClick shows the popup, so the listener hears of
        // the open before the list appears.
        mOpened = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The list's popup takes the window focus; getting it back means the list has closed.
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) {
                mListener.onSpinnerClosed(this);
            }
        }
        // super always runs, whether or not a close was reported.
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
