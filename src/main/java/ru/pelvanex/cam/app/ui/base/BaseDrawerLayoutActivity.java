/*
 * Base for drawer screens that list cameras. setupProperties loads the shared DataManager, its
 * common cameras and, when logged in, its private cameras; setupDrawerLayout then fills the menu
 * and handles clicks. Only one camera group is visible at a time, chosen by login state, and each
 * camera becomes a menu item whose id is the camera id. Logging out from the drawer reloads common
 * cameras from the database and posts a LogoutEvent. This activity answers that event, and
 * LoginEvent, by swapping the listed cameras and groups.
 */
package ru.pelvanex.cam.app.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.db.helper.DatabaseHelper;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.event.auth.LoginEvent;
import ru.pelvanex.cam.app.event.auth.LogoutEvent;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.settings.SettingsActivity;
import ru.pelvanex.cam.app.ui.auth.AuthDialogFragment;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public abstract class BaseDrawerLayoutActivity extends AppCompatActivity {

    public static final String TAG = LogUtils.makeLogTag(BaseDrawerLayoutActivity.class);

    /**
     * Null until setupProperties runs, so subclasses must call it before setupDrawerLayout and
     * before any login or logout event arrives.
     */
    protected DataManager mDataManager;

    protected Toolbar mToolbar;
    /**
     * It is not assigned in this class, so it has to be set before the first drawer item is
     * selected.
     */
    protected DrawerLayout mDrawerLayout;
    protected NavigationView mNavigationView;

    /**
     * These lists back the drawer items. The private list is filled only while logged in and is
     * set to null after a logout.
     */
    protected ArrayList<Camera> mCommonCameras;
    protected ArrayList<Camera> mPrivateCameras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole lifetime, even while it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs once the login state is already true. removeNavigationViewItems therefore drops the
     * common camera items, then the private group is shown and filled from the freshly fetched
     * list.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        mPrivateCameras = mDataManager.getPrivateCameras();

        removeNavigationViewItems();
        hideNavigationViewGroup();
        setupNavigationViewItems();
    }

    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        mCommonCameras = mDataManager.getCommonCameras();

        removeNavigationViewItems();
        hideNavigationViewGroup();
        setupNavigationViewItems();

        // Cleared only after the rebuild, because removeNavigationViewItems still needs this list
        // to remove the private items by id once the state is logged out.
        mPrivateCameras = null;
    }

    protected void setupProperties() {
        mDataManager = DataManager.getInstance(this);
        mCommonCameras = mDataManager.getCommonCameras();

        if (AuthUtils.isLogin(this)) {
            mPrivateCameras = mDataManager.getPrivateCameras();
        }
    }

    protected void setupDrawerLayout() {
        mNavigationView = findViewById(R.id.navigation_view);

        setupNavigationViewItems();

        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        mDrawerLayout.closeDrawers();

                        switch (item.getGroupId()) {
                            case R.id.private_cameras_group:
                            case R.id.common_cameras_group: {
                                clickInCamerasGroup(item);
                                break;
                            }
                            case R.id.settings_group: {

                                // settings button was clicked
                                if (item.getItemId() == R.id.settings_item) {
                                    startActivity(new Intent(BaseDrawerLayoutActivity.this, SettingsActivity.class));

                                } else if (item.getItemId() == R.id.settings_auth_item) {

                                    // logout case
                                    if (AuthUtils.isLogin(BaseDrawerLayoutActivity.this)) {
                                        AuthUtils.logout(BaseDrawerLayoutActivity.this);
                                        mDataManager.setPrivateCameras(null);

                                        DatabaseHelper db = new DatabaseHelper(BaseDrawerLayoutActivity.this);

                                        // The query runs on an io thread and delivers on the main
                                        // thread, where the menu may be touched. The LogoutEvent
                                        // is posted only after common cameras are in the
                                        // DataManager, because onLogoutEvent reads them from
                                        // there.
                                        db.queryCommonCameras()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Action1<ArrayList<Camera>>() {
                                                    @Override
                                                    public void call(ArrayList<Camera> result) {
                                                        mDataManager.setCommonCameras(result);
                                                        mCommonCameras = result;

                                                        EventBus.getDefault().post(new LogoutEvent());
                                                    }
                                                }, new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable t) {
                                                        LogUtils.LOGE(TAG, t.getMessage());
                                                        // On failure the drawer and map are rebuilt all the
                                                        // same, with no common cameras.
                                                        mDataManager.setCommonCameras(new ArrayList<>());
                                                        EventBus.getDefault().post(new LogoutEvent());
                                                    }
                                                });

                                        // Runs right after subscribing, without waiting for the
                                        // query above to finish.
                                        db.deletePrivateCameras();

                                    } else {
                                        // login case
                                        AuthDialogFragment auth = new AuthDialogFragment();
                                        auth.show(getFragmentManager(), "auth_dialog");
                                    }
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });
    }

    protected void setupNavigationViewItems() {
        Menu menu = mNavigationView.getMenu();

        ArrayList<Camera> cameras = mCommonCameras;
        int group = R.id.common_cameras_group;

        // set auth item title depending on the login state
        MenuItem loginAction = menu.findItem(R.id.settings_auth_item);
        // Reset to the login title first, so a logged-out menu never keeps an earlier logout title
        // with a user login.
        loginAction.setTitle(R.string.action_login);

        if (AuthUtils.isLogin(this)) {
            loginAction.setTitle(getString(R.string.action_logout) + " (" + AuthUtils.getUserLogin(this) + ")");
            cameras = mPrivateCameras;
            group = R.id.private_cameras_group;
        }

        // The chosen list must be non-null here. Each camera id doubles as the menu item id, which
        // is how removeNavigationViewItems finds the item again. Order is the index times 100, so
        // the third camera gets order 200.
        for (int i = 0; i < cameras.size(); i++) {
            menu.add(group, cameras.get(i).getId(), i * 100, cameras.get(i).getTitle());
        }

        mNavigationView.invalidate();
    }

    /**
     * Called for items of either camera group, whose item id is the camera id.
     */
    protected abstract void clickInCamerasGroup(MenuItem item);

    /**
     * Removes the items of the group that is no longer active: common cameras when logged in,
     * private ones otherwise. It must run after the login state has changed and while the old list
     * is still set.
     */
    protected void removeNavigationViewItems() {
        Menu menu = mNavigationView.getMenu();

        if (AuthUtils.isLogin(this)) {
            for (Camera camera : mCommonCameras) {
                menu.removeItem(camera.getId());
            }
        } else {
            for (Camera camera : mPrivateCameras) {
                menu.removeItem(camera.getId());
            }
        }
    }

    protected void hideNavigationViewGroup() {
        Menu menu = mNavigationView.getMenu();

        // show only the camera group matching the login state
        if (AuthUtils.isLogin(this)) {
            menu.setGroupVisible(R.id.private_cameras_group, true);
            menu.setGroupVisible(R.id.common_cameras_group, false);
        } else {
            menu.setGroupVisible(R.id.private_cameras_group, false);
            menu.setGroupVisible(R.id.common_cameras_group, true);
        }
    }

}
