/*
 * Lets the user pick an archive date within a given range and then hands off to the time picker.
 * onCreateDialog builds a date picker that starts on today, limits it with the "range" argument
 * and, if a date is stored in DataManager, moves to that date instead. OK sends archiveIp,
 * cameraId and the chosen date to a TimePickerDialogFragment and also stores the date in
 * DataManager. If the range cannot be parsed, the picker is hidden as soon as it shows and a
 * "dates not found" alert appears instead.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.manager.DataManager;

public class DatePickerDialogFragment extends DialogFragment {
    private DatePickerWithTitle mDialog;
    /**
     * Set from setDatesRange before the dialog is returned and read by the show listener.
     */
    private boolean mIsDatesValid;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The listener is null because the OK button below is set explicitly and reads the picker
        // itself.
        mDialog = new DatePickerWithTitle(getActivity(), null, year, month, day);
        mDialog.getDatePicker().setCalendarViewShown(false);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimePickerDialogFragment timePicker = new TimePickerDialogFragment();

                // The arguments must hold "archiveIp" and "cameraId", which are only passed
                // through to the time picker.
                Bundle args = getArguments();
                String archiveIp = args.getString("archiveIp");
                int cameraId = args.getInt("cameraId");

                Bundle timeArgs = new Bundle();
                timeArgs.putString("archiveIp", archiveIp);
                timeArgs.putInt("cameraId", cameraId);
                timeArgs.putInt("year", mDialog.getDatePicker().getYear());
                // The time picker gets a 1-based month, while DataManager stores the picker's
                // 0-based month; for March that is 3 here and 2 below.
                timeArgs.putInt("month", mDialog.getDatePicker().getMonth()+1);
                timeArgs.putInt("day", mDialog.getDatePicker().getDayOfMonth());
                timePicker.setArguments(timeArgs);

                DataManager dataManager = DataManager.getInstance(getActivity());
                Map<String,Integer> date = new HashMap<>();
                date.put("year", mDialog.getDatePicker().getYear());
                date.put("month", mDialog.getDatePicker().getMonth());
                date.put("day", mDialog.getDatePicker().getDayOfMonth());
                // Stored with the 0-based month so that updateDate can reuse it directly the next
                // time this dialog opens.
                dataManager.setCurrentDate(date);

                timePicker.show(getActivity().getFragmentManager(), "time_picker_fragment");
            }
        });
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // "Dates not found" message
                        if (!mIsDatesValid) {
                            // The date picker is hidden, and the alert offers only a cancel
                            // button, so no date can be chosen from this state.
                            mDialog.hide();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.message))
                                    .setMessage(getString(R.string.dates_not_found))
                                    .setNegativeButton(getString(R.string.cancel),
                                            null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        );

        /* Negative button */
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        // Runs before the dialog is returned, so the show listener above already sees the result.
        mIsDatesValid = setDatesRange();
        mDialog.setPermanentTitle(getString(R.string.set_date));

        DataManager dataManager = DataManager.getInstance(getActivity());
        Map<String,Integer> date = dataManager.getCurrentDate();
        // A previously chosen date replaces today as the starting date.
        if (date != null) {
            int curYear = date.get("year");
            int curMonth = date.get("month");
            int curDay = date.get("day");
            mDialog.getDatePicker().updateDate(curYear, curMonth, curDay);
        }
        return mDialog;
    }

    private boolean setDatesRange() {
        boolean result = true;
        // "range" must hold at least two dd.MM.yyyy strings: index 0 is the earliest and index 1
        // the latest allowed date.
        String[] dates = getArguments().getStringArray("range");

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date minDate = null,maxDate = null;
        try {
            minDate = format.parse(dates[0]);
            maxDate = format.parse(dates[1]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = new GregorianCalendar();
        // Limits are applied only when both dates parsed, so a single bad string leaves the picker
        // without any range.
        if ((minDate != null) && (maxDate != null)) {
            calendar.setTime(minDate);
            mDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            calendar.setTime(maxDate);
            mDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        } else {
            result = false;
        }
        return result;
    }
}
