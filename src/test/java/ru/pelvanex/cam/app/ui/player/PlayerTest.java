/*
 * Robolectric tests of the player screen and its archive dialogs, run against the local API server
 * that the shared test base uses. Each test starts the app on the map and opens a camera's player
 * through the navigation drawer. It then checks the address given to the VideoView, the loading
 * and error layout, the quality setting, and the date and time dialogs that pick an archive
 * segment. The VideoView shadow never plays anything, so the tests call its prepared, completion
 * and error listeners by hand. Addresses and dialogs arrive asynchronously, so steps either wait
 * for a condition or idle the main looper before asserting.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import ru.pelvanex.cam.app.AppTestBase;
import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.settings.SettingsActivity;
import ru.pelvanex.cam.app.settings.SettingsUtils;
import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;
import ru.pelvanex.cam.app.util.AuthUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {
    /**
     * Application context for the settings and auth helpers, which read and write the stored
     * quality and API token through it.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Camera items in the drawer are tapped by camera id, so openPlayer(map, 101) opens camera
     * 101; the player is then built from the activity start that the tap requested.
     */
    private PlayerActivity openPlayer(GoogleMapActivity map, int cameraId) {
        tapDrawerItem(map, cameraId);
        return launchStarted(PlayerActivity.class);
    }

    /**
     * The shadow reports the URI last set on the VideoView; nothing is actually played.
     */
    private static ShadowVideoView video(PlayerActivity player) {
        return shadowOf((android.widget.VideoView) player.findViewById(R.id.video_view));
    }

    /** Waits until the player plays this address. */
    private static ShadowVideoView waitForVideo(PlayerActivity player, String uri) {
        // The null check runs first, so video() is never asked for a view that is not there yet.
        waitFor(() -> player.findViewById(R.id.video_view) != null && uri.equals(video(player).getVideoURIString()));
        return video(player);
    }

    /**
     * Signs in through the drawer's auth dialog and returns only once that dialog has gone away,
     * so later steps run with the stored session.
     */
    private void signIn(GoogleMapActivity map, String login, String password) {
        tapDrawerItem(map, R.id.settings_auth_item);
        // The fragment must already be added when tapDrawerItem returns; otherwise dialog is null
        // and the next line throws.
        DialogFragment dialog = (DialogFragment) map.getFragmentManager().findFragmentByTag("auth_dialog");
        ((EditText) dialog.getView().findViewById(R.id.login_field)).setText(login);
        ((EditText) dialog.getView().findViewById(R.id.password_field)).setText(password);
        dialog.getView().findViewById(R.id.enter_btn).performClick();
        // A DialogFragment's getDialog() becomes null once its dialog is dismissed and its view
        // torn down, which the test takes as the sign-in having finished.
        waitFor(() -> dialog.getDialog() == null);
    }

    /**
     * Camera 101 with no session gets a live address built from the host, app, camera id and
     * quality that the local server's streams reply holds, here sd. A playback error must end the
     * screen with a toast.
     */
    @Test
    public void liveVideoPlaysTheStreamAndClosesOnError() {
        PlayerActivity player = openPlayer(startApp(), 101);
        ShadowVideoView video = waitForVideo(player, "rtsp://stream11.cam.example/live/101_sd");
        View loading = player.findViewById(R.id.linear_layout_loading_video);
        // The loading layout stays visible until the prepared callback arrives.
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The shadow never prepares by itself, so the listener is called directly with null for
        // the MediaPlayer; this passes only while the listener does not use that argument.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.linear_layout_video).getVisibility());
        // A live stream that ends has no next segment to load.
        video.getOnCompletionListener().onCompletion(null);
        // Idling runs whatever the completion posted, so a reload would already show in the next
        // check; an unchanged address means a live stream is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rtsp://stream11.cam.example/live/101_sd", video(player).getVideoURIString());

        // The drawer is also on the player: picking camera 102 there changes the address in the
        // same activity, whose isFinishing is checked below.
        tapDrawerItem(player, 102);
        video = waitForVideo(player, "rtsp://stream12.cam.example/live/102_sd");
        // An unknown error with an IO extra is enough for the player to show the toast and finish
        // itself.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("The video cannot be played", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    /**
     * A stream address that arrives while the player is paused and stopped must not be lost: it is
     * played once the player starts and resumes again.
     */
    @Test
    public void streamThatComesWhileThePlayerIsStoppedPlaysOnReturn() {
        tapDrawerItem(startApp(), 101);
        ActivityController<PlayerActivity> player;
        // The stand-in answers nothing while the test holds it: the player is left before it does.
        synchronized (API) {
            // Built by hand rather than with openPlayer so its lifecycle can be driven step by
            // step; setup() runs create, start and resume while requests are held back.
            player = Robolectric.buildActivity(PlayerActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            player.pause().saveInstanceState(new Bundle()).stop();
        }
        // Once the lock is released the reply can arrive; settle gives it time to do so while the
        // player is still stopped.
        settle();
        player.start().resume();
        waitForVideo(player.get(), "rtsp://stream11.cam.example/live/101_sd");
        // The hand-built controller is taken through to destroy so the activity ends with the
        // test.
        player.pause().stop().destroy();
    }

    /**
     * Entry value 2 is stored as hd and selects the hd address for camera 103; value 1 is read
     * back as sd.
     */
    @Test
    public void videoQualityFromSettingsIsAskedFor() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.ListPreference quality =
                (android.preference.ListPreference) fragment.findPreference("video_quality_key");
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(quality.getEntryValues()));
        // Calling the listener directly bypasses the Preference's own saving, so the hd read back
        // below shows that the listener stores the choice itself.
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "2"));
        assertEquals("hd", SettingsUtils.getVideoQuality(mContext));

        // The player opened after the change asks for camera 103's stream with _hd at the end of
        // its address.
        waitForVideo(openPlayer(startApp(), 103), "rtsp://stream13.cam.example/live/103_hd");

        quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "1");
        assertEquals("sd", SettingsUtils.getVideoQuality(mContext));
    }

    @Test
    public void archiveSignedOutShowsItsDuration() {
        PlayerActivity player = openPlayer(startApp(), 102);
        shadowOf(player).clickMenuItem(R.id.action_archive);
        // The message is read from the latest dialog's standard message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This camera keeps its archive for 5 days. Sign in to watch it.", message.getText().toString());
    }

    @Test
    public void archiveSignedInPlaysAndStepsThroughSegments() throws Exception {
        GoogleMapActivity map = startApp();
        // Signs in with a plain user account, not as an org resident, before opening camera 301.
        signIn(map, "factory", "gate-302");
        PlayerActivity player = openPlayer(map, 301);
        waitForVideo(player, "rtsp://stream31.cam.example/office/301_sd");

        shadowOf(player).clickMenuItem(R.id.action_archive);
        // The date picker is added only after the dates reply has come back, hence the wait.
        waitFor(() -> player.getFragmentManager().findFragmentByTag("date_picker_fragment") != null);
        DatePickerWithTitle datePicker = datePicker(player);
        DatePicker dates = datePicker.getDatePicker();
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -10);
        // The local server lists dates from midnight archive_duration days ago, so this shows 10
        // days for camera 301; only the day is compared, because the picker's minimum also carries
        // a time of day.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(first.getTime()),
                new SimpleDateFormat("dd.MM.yyyy").format(dates.getMinDate()));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday is chosen so every segment of the chosen day has been recorded whole.
        dates.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button open the time dialog.
        shadowOf(Looper.getMainLooper()).idle();

        android.app.AlertDialog timeDialog = timeDialog(player);
        TimePicker time = timeDialog.findViewById(R.id.timePicker);
        NumberPicker minutes = time.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // Minutes come in steps of ten, so the minute picker's value is an index into these
        // labels: setCurrentMinute(3) below means 12:30.
        assertEquals(Arrays.asList("00", "10", "20", "30", "40", "50"), Arrays.asList(minutes.getDisplayedValues()));
        time.setCurrentHour(12);
        time.setCurrentMinute(3);

        // Back to the date picker and on again: the time chosen before is shown.
        timeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        datePicker = datePicker(player);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        timeDialog = timeDialog(player);
        time = timeDialog.findViewById(R.id.timePicker);
        // Both values survive the trip back to the date picker.
        assertEquals(12, (int) time.getCurrentHour());
        assertEquals(3, (int) time.getCurrentMinute());
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected name follows the local server's http link: archive host, /archive/, camera
        // id, then date and HHmm, so hour 12 and minute index 3 give -1230.mp4.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        String segment = "http://archive31.cam.example/archive/301/" + date + "-";
        ShadowVideoView video = waitForVideo(player, segment + "1230.mp4");
        // Both buttons show because the segments ten minutes before and after 12:30 yesterday lie
        // within the archive and are fully recorded.
        assertEquals(View.VISIBLE, player.findViewById(R.id.prev_archive).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.next_archive).getVisibility());

        // Next asks for the segment ten minutes later, 12:40.
        player.findViewById(R.id.next_archive).performClick();
        video = waitForVideo(player, segment + "1240.mp4");
        // Unlike a live stream, a finished archive segment moves on by itself, here to 12:50.
        video.getOnCompletionListener().onCompletion(null);
        waitForVideo(player, segment + "1250.mp4");

        // Archive playback adds a toolbar item with id 10 titled Back; choosing it returns to the
        // live address and removes the item.
        Menu menu = ((Toolbar) player.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertEquals("Back", menu.findItem(10).getTitle().toString());
        shadowOf(player).clickMenuItem(10);
        waitForVideo(player, "rtsp://stream31.cam.example/office/301_sd");
        assertNull(menu.findItem(10));
    }

    /**
     * Both helpers find a dialog fragment by tag and return its dialog; they throw if that
     * fragment is not added.
     */
    private static DatePickerWithTitle datePicker(PlayerActivity player) {
        return (DatePickerWithTitle) ((DialogFragment) player.getFragmentManager()
                .findFragmentByTag("date_picker_fragment")).getDialog();
    }

    private static android.app.AlertDialog timeDialog(PlayerActivity player) {
        return (android.app.AlertDialog) ((DialogFragment) player.getFragmentManager()
                .findFragmentByTag("time_picker_fragment")).getDialog();
    }

    /**
     * An org resident's archive is played from its rtsp link, and for today the time dialog's
     * maximum lies 30 minutes before now, counted in tens of minutes.
     */
    @Test
    public void archiveOfAnOrgUserPlaysRtspAndLimitsTodayToHalfAnHourAgo() {
        signInOrgUser();
        PlayerActivity player = openPlayer(startApp(), 203);
        waitForVideo(player, "rtsp://stream23.cam.example/yard/203_sd");
        shadowOf(player).clickMenuItem(R.id.action_archive);
        waitFor(() -> player.getFragmentManager().findFragmentByTag("date_picker_fragment") != null);
        DatePickerWithTitle datePicker = datePicker(player);

        // Today: no later than 30 minutes ago.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MINUTE, -30);
        // The positive click keeps the picker's initial date, today.
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar after = Calendar.getInstance();
        after.add(Calendar.MINUTE, -30);
        TimePicker time = timeDialog(player).findViewById(R.id.timePicker);
        // The TimePicker's hour and minute NumberPickers have platform ids that are not in R, so
        // they are looked up through system resources.
        NumberPicker hours = time.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
        NumberPicker minutes = time.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        // Read as hour and minute index, e.g. at 09:05 the limit is 08:35, giving hour 8 and index
        // 3, "8:3", the same as before's 8 and 35 / 10.
        String limit = hours.getMaxValue() + ":" + minutes.getMaxValue();
        assertTrue(limit, limit.equals(before.get(Calendar.HOUR_OF_DAY) + ":" + before.get(Calendar.MINUTE) / 10)
                || limit.equals(after.get(Calendar.HOUR_OF_DAY) + ":" + after.get(Calendar.MINUTE) / 10));

        timeDialog(player).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        datePicker = datePicker(player);
        Calendar day = Calendar.getInstance();
        // Four days back at 00:00 is asked for next; the rtsp link has no file extension, so the
        // expected address ends in -0000.
        day.add(Calendar.DAY_OF_MONTH, -4);
        datePicker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        time = timeDialog(player).findViewById(R.id.timePicker);
        time.setCurrentHour(0);
        time.setCurrentMinute(0);
        timeDialog(player).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForVideo(player, "rtsp://archive23.cam.example/archive/203/" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "-0000");
        // No earlier segment is offered for this time, so the previous button is gone while the
        // next one shows.
        assertEquals(View.GONE, player.findViewById(R.id.prev_archive).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.next_archive).getVisibility());
    }

    /**
     * When a session has been ended by a sign-in elsewhere, the archive dates request fails: a
     * toast shows and no dialog is left open.
     */
    @Test
    public void refusedArchiveDatesRequestSaysSo() {
        signInOrgUser();
        PlayerActivity player = openPlayer(startApp(), 203);
        // The resident signs in on another device, which ends this session.
        String token = AuthUtils.getApiToken(mContext);
        signInOrgUser();
        // The local server keeps only the latest token per user, so restoring the older one leaves
        // this device with a token that the server refuses.
        AuthUtils.setApiToken(mContext, token);

        shadowOf(player).clickMenuItem(R.id.action_archive);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("The request failed. Please try again.", ShadowToast.getTextOfLatestToast());
        // This needs some dialog to have been shown; it must be closed again after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void datePickerWithoutValidDatesSaysSo() {
        SettingsActivity activity = launch(SettingsActivity.class, null);
        // The fragment needs only an activity's FragmentManager, so the settings screen hosts it
        // here.
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putStringArray("range", new String[]{"", ""});
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "date_picker_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No archive dates were found",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The picker's own dialog is closed, and only the alert with the message stays.
        assertFalse(fragment.getDialog().isShowing());
    }
}
