/*
 * Shows the camera map screen and routes drawer picks to the player. onCreate sets the layout,
 * toolbar and drawer, then attaches a GoogleMapFragment to the fragment container unless one is
 * already there. The toolbar home button opens the drawer. Choosing a camera in the drawer makes
 * it the active camera in the shared data manager, logs an analytics event and starts the player
 * without intent extras.
 */
package ru.pelvanex.cam.app.ui.googlemap;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.MapFragment;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.ui.base.BaseDrawerLayoutActivity;
import ru.pelvanex.cam.app.ui.player.PlayerActivity;
import ru.pelvanex.cam.app.util.AnalyticsHelper;
import ru.pelvanex.cam.app.util.LogUtils;

public class GoogleMapActivity extends BaseDrawerLayoutActivity {
    public static final String TAG = LogUtils.makeLogTag(GoogleMapActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);
        setupProperties();
        // The toolbar must be set up before the drawer, because the drawer toggle is built with
        // mToolbar.
        setupToolbar();
        setupDrawerLayout();
        FragmentManager fm = getFragmentManager();
        // After the activity is recreated, the fragment manager has already restored the map
        // fragment, so it is found here.
        MapFragment fragment = (MapFragment) fm.findFragmentById(R.id.fragment_container);
        // Adding only when nothing is found keeps a restored activity from stacking a second map
        // fragment in the same container.
        if (fragment == null) {
            fragment = GoogleMapFragment.newInstance();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer from the start edge and does not navigate up.
                mDrawerLayout.openDrawer(GravityCompat.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void clickInCamerasGroup(MenuItem item) {
        // The menu item title is used as the lookup key, so drawer entries must carry exactly the
        // camera titles the data manager knows.
        Camera activeCam = mDataManager.getCameraByTitle(item.getTitle().toString());
        mDataManager.setActiveCamera(activeCam);
        AnalyticsHelper.setScreenName("GoogleMap");
        AnalyticsHelper.sendEvent(getString(R.string.ga_left_sidebar_category),
                getString(R.string.ga_left_sidebar_click_action),
                activeCam.getTitle());
        Intent intent = new Intent(this, PlayerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void setupDrawerLayout() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle as a listener keeps the toolbar indicator in step as the drawer
        // slides.
        mDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState makes the indicator match the drawer's current open or closed state at setup
        // time.
        actionBarDrawerToggle.syncState();

        // The base setup runs last, after mDrawerLayout has been assigned above.
        super.setupDrawerLayout();
    }

    private void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
    }
}
