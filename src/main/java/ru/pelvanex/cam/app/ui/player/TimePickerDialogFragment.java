/*
 * Shows a 24-hour time picker for a day chosen earlier, then asks the server for archive video at
 * that date and time and opens it in a PlayerFragment. onCreateDialog builds the dialog and
 * inflates the view that onStart, saveTimeState and setTimeRange later read, so it must run before
 * them. The chosen hour and minute are kept in the DataManager singleton by saveTimeState and read
 * back the next time the dialog is created, so the picker reopens at the last time set. The Back
 * button re-shows the date picker dialog, and on the current day setTimeRange caps the selectable
 * time.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.model.archive.ArchiveUrl;
import ru.pelvanex.cam.app.data.model.archive.MetaData;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.CommonUtils;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Expects the arguments year, month (1-based), day, archiveIp and cameraId.
 */
public class TimePickerDialogFragment extends DialogFragment {
    private final static String TAG = LogUtils.makeLogTag(TimePickerDialogFragment.class);

    /**
     * Set in onCreateDialog when the arguments name today's date; setTimeRange reads it to cap the
     * hour and minute spinners.
     */
    private boolean mIsCurrentDay = false;

    private Dialog mDialog;

    /**
     * Inflated in onCreateDialog; every TimePicker lookup in this class goes through this view.
     */
    View mTimePickerDialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final int year = args.getInt("year");
        final int month = args.getInt("month");
        final int day = args.getInt("day");

        final Calendar c = new GregorianCalendar();
        // The argument month is compared with Calendar.MONTH + 1, so it is 1-based: for today in
        // March the arguments must carry 3, while Calendar reports 2.
        if ((year == c.get(Calendar.YEAR)) && (month == (c.get(Calendar.MONTH) + 1)) &&
                (day == c.get(Calendar.DAY_OF_MONTH))) {
            mIsCurrentDay = true;
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        mTimePickerDialogView = inflater.inflate(R.layout.fragment_time_picker, null);

        // Looked up before the dialog is built so the Back button can show the same date picker
        // again; it relies on a fragment with this tag being present.
        final DialogFragment datePicker = (DialogFragment) getActivity().
                getFragmentManager().findFragmentByTag("date_picker_fragment");

        mDialog = new AlertDialog.Builder(getActivity())
                .setView(mTimePickerDialogView)
                .setTitle(getString(R.string.set_time))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        TimePicker tp = mTimePickerDialogView.findViewById(R.id.timePicker);
                        int hour = tp.getCurrentHour();
                        int minute = tp.getCurrentMinute();

                        // The same dateTime string goes both to the archive request and to the
                        // player's arguments.
                        final String dateTime = CommonUtils.dateToStr(year, day, month, hour, minute);
                        Bundle args = getArguments();

                        final String archiveIp = args.getString("archiveIp");
                        final int cameraId = args.getInt("cameraId");

                        final Context context = getActivity();
                        String apiToken = AuthUtils.getApiToken(getActivity());
                        ApiService.Api api = new ApiService().getApi();

                        DataManager dataManager = DataManager.getInstance(getActivity());
                        final String title = dataManager.getCameraTitleById(cameraId);

                        Observable<ArchiveUrl> getArchiveUrlsObsv;

                        // A "standalone" user type selects the per-user archive endpoint; every
                        // other type uses the organisation endpoint.
                        if (AuthUtils.getUserType(getActivity()).equals("standalone")) {
                            getArchiveUrlsObsv = api.getArchiveUrlsForUser(cameraId, archiveIp, dateTime, apiToken);
                        } else {
                            getArchiveUrlsObsv = api.getArchiveUrlsForOrgUser(cameraId, archiveIp, dateTime, apiToken);
                        }

                        // Created before the request starts and committed only in the success
                        // callback.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        // The request runs on the io scheduler and its results are handled on the
                        // main thread. saveTimeState below runs right away, without waiting for
                        // the response. On error a toast says so.
                        getArchiveUrlsObsv.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        archiveUrl -> {
                                            dialogInterface.dismiss();
                                            Bundle arguments = new Bundle();
                                            arguments.putBoolean("isArchiveVideo", true);
                                            arguments.putString("title", title);
                                            arguments.putInt("cameraId", cameraId);

                                            arguments.putString("archiveIp", archiveIp);
                                            arguments.putString("dateTime", dateTime);

                                            // The previous and next entries are read with no
                                            // checks, so the response is expected to carry both.
                                            MetaData metaData = archiveUrl.getMetadata();

                                            // One protocol is chosen for all three paths: with
                                            // HTTP, current, previous and next all use HTTP links,
                                            // otherwise all three use RTSP.
                                            if (archiveUrl.isHttp()) {
                                                arguments.putString("path", archiveUrl.getHttp());
                                                arguments.putString("prevPath", metaData.getPrevious().getHttp());
                                                arguments.putString("nextPath", metaData.getNext().getHttp());
                                            } else {
                                                arguments.putString("path", archiveUrl.getRtsp());
                                                arguments.putString("prevPath", metaData.getPrevious().getRtsp());
                                                arguments.putString("nextPath", metaData.getNext().getRtsp());
                                            }

                                            // Replaces whatever is in fragment_container with the
                                            // player for the chosen time.
                                            transaction.replace(R.id.fragment_container, PlayerFragment.newInstance(arguments)).commit();
                                        },
                                        e -> {
                                            LogUtils.LOGE(TAG, e.getMessage());
                                            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
                                        }
                                );

                        //Save time state in DataManager
                        saveTimeState();
                    }
                })
                .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Saved before returning so that, when this dialog is created again,
                        // onCreateDialog restores the time the user had dialled.
                        saveTimeState();
                        //Return to DatePicker
                        datePicker.show(getActivity().getFragmentManager(), "date_picker_fragment");
                    }
                })
                .create();

        DataManager dataManager = DataManager.getInstance(getActivity());
        // Holds the "hour" and "minute" keys written by saveTimeState.
        final Map<String, Integer> time = dataManager.getCurrentTime();
        TimePicker tp = mTimePickerDialogView.findViewById(R.id.timePicker);

        // If no time was saved before, the picker keeps its default. The stored minute is the
        // 10-minute index that the minute spinner shows.
        if (time != null) {
            tp.setCurrentHour(time.get("hour"));
            tp.setCurrentMinute(time.get("minute"));
        }

        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        TimePicker tp = mTimePickerDialogView.findViewById(R.id.timePicker);
        tp.setIs24HourView(true);
        // Runs on every start, so the current-day cap is worked out again from the clock each time
        // the dialog is shown.
        setTimeRange();
    }


    /**
     * Reads the picker's current values and replaces the time stored in DataManager with a fresh
     * map; onCreateDialog reads that map back.
     */
    final void saveTimeState() {
        TimePicker tp = mTimePickerDialogView.findViewById(R.id.timePicker);
        int hour = tp.getCurrentHour();
        int minute = tp.getCurrentMinute();
        DataManager dataManager = DataManager.getInstance(getActivity());
        Map<String, Integer> map = new HashMap<>();
        map.put("hour", hour);
        map.put("minute", minute);
        dataManager.setCurrentTime(map);
    }

    /*
    It set valid time range.
     */
    private void setTimeRange() {
        // Limits the spinners so only 10-minute steps can be picked and, on the current day,
        // nothing later than the cap.
        TimePicker tp = mTimePickerDialogView.findViewById(R.id.timePicker);

        Class<?> classForId = null;
        NumberPicker minutePicker = null;
        NumberPicker hourPicker = null;

        try {
            // The hour and minute spinners are reached through the platform's internal id class.
            // Any lookup failure is printed, and the range is left as it is.
            classForId = Class.forName("com.android.internal.R$id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            minutePicker = tp.findViewById(classForId.getField("minute").getInt(null));
            hourPicker = tp.findViewById(classForId.getField("hour").getInt(null));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Spinners not found (a picker not in spinner mode) leave the range as it is too.
        if (minutePicker == null || hourPicker == null) {
            return;
        }

        // Label at index i stands for i * 10 minutes, so the minute spinner's value ranges over 0
        // to 5, not 0 to 59.
        String[] minutes = {"00", "10", "20", "30", "40", "50"};

        // Outside the current day the hour spinner keeps the maximum the picker gave it; only its
        // minimum and the minute labels change.
        hourPicker.setMinValue(0);
        minutePicker.setMinValue(0);

        // On the current day the latest selectable time is 30 minutes ago. For example, 14:47
        // becomes 14:17, so the hour max is 14 and i = 1, giving the labels "00" and "10". The
        // minute cap applies to every hour. Near midnight the subtraction rolls back a day, and
        // then 00:00 is the latest time.
        if (mIsCurrentDay) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MINUTE, -30);
            // Both sides read DAY_OF_YEAR, so a step back across midnight is caught: at 00:10 the
            // subtraction gives 23:40 of the day before.
            boolean isYesterday = c.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int hour = isYesterday ? 0 : c.get(Calendar.HOUR_OF_DAY);
            int minute = isYesterday ? 0 : c.get(Calendar.MINUTE);
            int i = minute / 10;
            // The end index is exclusive, so the copy holds i + 1 labels, one for each value from
            // 0 to i; at i = 5 it is all six.
            String[] currMinutes = Arrays.copyOfRange(minutes, 0, i + 1);
            hourPicker.setMaxValue(hour);
            minutePicker.setMaxValue(i);
            minutePicker.setDisplayedValues(currMinutes);
        } else {
            // Max 5 matches the six labels, for 00 to 50.
            minutePicker.setMaxValue(5);
            minutePicker.setDisplayedValues(minutes);
        }
    }
}
