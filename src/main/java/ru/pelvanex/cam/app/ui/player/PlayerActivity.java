/*
 * Shows the live stream of the active camera in a fragment container, lets the user switch cameras
 * from the drawer, and offers archive dates to logged-in users or an archive-duration notice
 * otherwise. onCreate takes the active camera from mDataManager before the toolbar and drawer are
 * set up, then getStream requests a stream address off the main thread and places a PlayerFragment
 * built from it. Picking a different camera in the drawer stores it as active and requests its
 * stream again. While archive video plays, a Back action rebuilds the live player from the saved
 * mStream path. Every request joins one CompositeSubscription that onDestroy ends, and login or
 * logout events close the screen.
 */
package ru.pelvanex.cam.app.ui.player;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.event.auth.LoginEvent;
import ru.pelvanex.cam.app.event.auth.LogoutEvent;
import ru.pelvanex.cam.app.settings.SettingsUtils;
import ru.pelvanex.cam.app.ui.base.BaseDrawerLayoutActivity;
import ru.pelvanex.cam.app.util.AnalyticsHelper;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PlayerActivity extends BaseDrawerLayoutActivity {
    private static final String TAG = LogUtils.makeLogTag(PlayerActivity.class);
    /**
     * Id of the Back action, which onCreateOptionsMenu adds only while the fragment reports
     * archive video.
     */
    private static final int MENU_ACTION_RETURN_TO_ONLINE = 10;
    /**
     * Drawer item checked last, kept so it can be unchecked when another camera is picked and only
     * one stays checked.
     */
    private MenuItem mPreviousItem;
    /**
     * Full live stream path built in getStream; the Back action reuses it without a new request.
     * It stays null until the first stream reply arrives.
     */
    private String mStream;
    /**
     * Camera whose id, title and archive data every request and fragment here uses; drawer clicks
     * replace it and store it in mDataManager.
     */
    private Camera mActiveCamera;
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        setupProperties();
        // Set before drawer setup and getStream, since setupNavigationViewItems and the stream
        // request read its id.
        mActiveCamera = mDataManager.getActiveCamera();
        setupToolbar();
        setupDrawerLayout();

        getStream();
    }

    @Override
    protected void onDestroy() {
        // Requests still running are dropped with the screen, so none reaches it afterwards.
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // The container is cast to PlayerFragment, so the Back action is added only when a
        // fragment is present and it plays archive video.
        if (fragment != null && ((PlayerFragment) fragment).isArchiveVideo()) {
            menu.add(Menu.NONE, MENU_ACTION_RETURN_TO_ONLINE, Menu.NONE, "Back")
                    .setIcon(R.drawable.ic_chevron_left_white_36dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Replaces the archive player with a live one built from mStream and the active
            // camera's title, with no new network request.
            case MENU_ACTION_RETURN_TO_ONLINE:
                Fragment onlinePlayer;
                Bundle arguments = new Bundle();
                arguments.putString("path", mStream);
                arguments.putString("title", mActiveCamera.getTitle());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                onlinePlayer = PlayerFragment.newInstance(arguments);
                fragmentTransaction
                        .replace(R.id.fragment_container, onlinePlayer)
                        .commit();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            // Logged-in users get the date request and picker; others get a notice built from the
            // camera's archive duration.
            case R.id.action_archive:
                if (AuthUtils.isLogin(this)) {
                    setupDatePickerDialog();
                } else {
                    setupDialog();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void setupDrawerLayout() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        super.setupDrawerLayout();
    }

    @Override
    protected void setupNavigationViewItems() {
        super.setupNavigationViewItems();
        // Set checked for selected camera
        Menu menu = mNavigationView.getMenu();
        // Drawer items carry the camera id as their menu id, so findItem by id finds the active
        // camera's entry.
        MenuItem menuItem = menu.findItem(mActiveCamera.getId());
        menuItem.setCheckable(true).setChecked(true);
        mPreviousItem = menuItem;
    }

    @Override
    protected void clickInCamerasGroup(MenuItem item) {
        // The new camera is looked up by the item's title; comparing ids means tapping the already
        // active camera does nothing, and no stream is requested again.
        int prevCamId = mActiveCamera.getId();
        mActiveCamera = mDataManager.getCameraByTitle(item.getTitle().toString());
        int newCamId = mActiveCamera.getId();

        if (prevCamId != newCamId) {
            AnalyticsHelper.setScreenName("Player");
            AnalyticsHelper.sendEvent(getString(R.string.ga_left_sidebar_category),
                    getString(R.string.ga_left_sidebar_click_action),
                    mActiveCamera.getTitle());
            mDataManager.setActiveCamera(mActiveCamera);

            item.setCheckable(true).setChecked(true);
            // Unchecking the previous item keeps a single checked camera in the drawer.
            if (mPreviousItem != null) mPreviousItem.setChecked(false);
            mPreviousItem = item;

            getStream();
        }
    }

    @Override
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // Login and logout both close the player, so nothing keeps running under a changed
        // account.
        finish();
    }


    @Override
    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        finish();
    }

    private void setupDatePickerDialog() {
        ApiService.Api api = new ApiService().getApi();
        String webKey = AuthUtils.getApiToken(this);
        Dialog progress;
        Observable<ArrayList<String>> request;

        // The progress dialog is shown before the request and dismissed in both the success and
        // the error handler.
        progress = new Dialog(this);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(R.layout.dialog_process);
        progress.show();
        // The user type picks the endpoint: "standalone" uses the per-user date list, any other
        // type the organisation one, both taking camera id, archive IP and token.
        if (AuthUtils.getUserType(this).equals("standalone")) {
            request = api.getDatesForUser(mActiveCamera.getId(), mActiveCamera.getArchiveIp(), webKey);
        } else {
            request = api.getDatesForOrgUser(mActiveCamera.getId(), mActiveCamera.getArchiveIp(), webKey);
        }
        mSubscriptions.add(request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dates -> {
                            progress.dismiss();
                            DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
                            Bundle arguments = new Bundle();
                            String[] dateRange = new String[2];
                            // The first and last entries become the picker's range ends. An empty
                            // list gives empty ends, for which the picker says no dates were found.
                            if (dates.isEmpty()) dates.add("");
                            // For dates [a, b, c] the range is [a, c]; a single entry gives the
                            // same value for both ends.
                            dateRange[0] = dates.get(0);
                            dateRange[1] = dates.get(dates.size() - 1);
                            arguments.putStringArray("range", dateRange);
                            arguments.putInt("cameraId", mActiveCamera.getId());
                            arguments.putString("archiveIp", mActiveCamera.getArchiveIp());
                            newFragment.setArguments(arguments);
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            // The picker transaction is on the back stack under its tag, so
                            // pressing back pops it.
                            ft.addToBackStack("date_picker_fragment");
                            newFragment.show(ft, "date_picker_fragment");
                        },
                        throwable -> {
                            LogUtils.LOGE(TAG, throwable.getMessage());
                            progress.dismiss();
                            Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
                        }));
    }

    private void setupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.info_title));
        // The number is placed between the two text parts, e.g. a duration of 7 gives "<part one>
        // 7 <part two>", with digits formatted for the default locale.
        String message = String.format(Locale.getDefault(), "%s %d %s", getString(R.string.about_camera_1),
                mActiveCamera.getArchiveDuration(), getString(R.string.about_camera_2));
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        final int color;
        // ContextCompat.getColor is used from API 23; older versions use the resource call
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(this, R.color.theme_primary);
        } else {
            //noinspection deprecation
            color = getResources().getColor(R.color.theme_primary);
        }

        // The button colour is set in the show listener because getButton only returns the button
        // once the dialog has been built on show.
        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color));
        dialog.show();
        // Linkify runs after show, when the message view exists, turning phone numbers in the text
        // into tappable links.
        Linkify.addLinks(((TextView) dialog.findViewById(android.R.id.message)), Linkify.PHONE_NUMBERS);
    }

    private void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown, and onOptionsItemSelected handles its android.R.id.home click
            // as a back press.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void getStream() {
        ApiService.Api api = new ApiService().getApi();
        // The quality chosen in settings is sent with the stream request together with the
        // camera's online app and IP.
        String videoQuality = SettingsUtils.getVideoQuality(this);
        mSubscriptions.add(api.getStream(mActiveCamera.getId(), mActiveCamera.getOnlineApp(), mActiveCamera.getOnlineIp(), videoQuality)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stream -> {
                            FragmentManager fragmentManager = getFragmentManager();
                            mStream = "rtsp://" + stream.getRtmp();

                            Fragment onlinePlayer;
                            Bundle arguments = new Bundle();
                            arguments.putString("path", mStream);
                            arguments.putString("title", mActiveCamera.getTitle());
                            onlinePlayer = PlayerFragment.newInstance(arguments);
                            // A reply that comes while the screen is stopped is placed all the same;
                            // a screen restored from saved state asks again in onCreate.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, onlinePlayer)
                                    .commitAllowingStateLoss();
                        },
                        throwable -> {
                            // On failure the current player is left as it is; only a log line and
                            // a short toast report the error.
                            LogUtils.LOGE(TAG, throwable.getMessage());
                            Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
                        }));
    }
}
