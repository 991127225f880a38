/*
 * A compound view that inflates a spinner and a progress bar into itself and shows the bar while
 * data loads. While loading, the spinner gets an empty adapter so old items disappear, and callers
 * pass the real items back through setAdapter. Most other methods forward to the inner spinner.
 */
package ru.pelvanex.cam.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.pelvanex.cam.app.R;

public class SpinnerWithLoader extends RelativeLayout {
    private SpinnerWidget mSpinner;
    private ProgressBar mProgressBar;
    private ArrayAdapter<String> mEmptyAdapter;

    public SpinnerWithLoader(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater	= LayoutInflater.from(context);
        // Inflated with this view as the attached root, so the children become findable; initViews
        // depends on this running first.
        inflater.inflate(R.layout.spinner_widget, this, true);

        mEmptyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new ArrayList<String>());

        initViews();
    }

    public void loading(boolean flag) {
        if (flag) {
            // Only the true case swaps adapters; false just hides the bar and leaves the empty
            // adapter until setAdapter is called.
            mSpinner.setAdapter(mEmptyAdapter);
        }
        mProgressBar.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
    }

    public void setAdapter(ArrayAdapter<String> adapter) {
        mSpinner.setAdapter(adapter);
    }

    public SpinnerWidget getSpinner() {
        return mSpinner;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // Tags the spinner with this view's id, so a listener handed the spinner can read getTag()
        // to see which widget it belongs to.
        mSpinner.setTag(getId());
        mSpinner.setOnItemSelectedListener(listener);
    }

    public void setSpinnerEventsListener(SpinnerWidget.OnSpinnerEventsListener listener) {
        mSpinner.setSpinnerEventsListener(listener);
    }

    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }

    public ArrayAdapter<String> getAdapter() {
        // Null if the spinner's adapter is not an ArrayAdapter; the String element type is not
        // checked.
        return mSpinner.getAdapter() instanceof ArrayAdapter ? (ArrayAdapter<String>) mSpinner.getAdapter() : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enables only the inner spinner; super is not called, so this container's own enabled
        // state stays unchanged.
        mSpinner.setEnabled(enabled);
    }

    private void initViews() {
        mSpinner = findViewById(R.id.spinner);
        mProgressBar = findViewById(R.id.progress);
    }
}
