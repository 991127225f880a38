/*
 * DatePickerDialog that keeps the title given to setPermanentTitle by setting it again after every
 * date change.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * DatePickerDialog whose title, once set by setPermanentTitle, stays when the date changes.
 */
public class DatePickerWithTitle extends DatePickerDialog {
    /**
     * Null until setPermanentTitle is called; while it is null, date changes leave the dialog's
     * title handling as DatePickerDialog has it.
     */
    private CharSequence mPermanentTitle;

    public DatePickerWithTitle(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }

    public void setPermanentTitle(CharSequence title) {
        mPermanentTitle = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // The title is set after super so that it wins over any title super applies for the new
        // date.
        super.onDateChanged(view, year, month, dayOfMonth);
        if (mPermanentTitle != null) {
            setTitle(mPermanentTitle);
        }
    }
}
