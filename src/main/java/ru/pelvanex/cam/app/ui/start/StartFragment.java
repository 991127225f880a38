/*
 * Loads the camera list once the app starts and then opens the map activity. onCreate only picks
 * and builds a source Observable, from the server or from the local database, for private or
 * public cameras, and for standalone or organisation users, without running it. onResume
 * subscribes to it when the device is online, stores the list in DataManager, rewrites the
 * matching database table when the list came from the server, and starts GoogleMapActivity. The
 * retained instance keeps the built Observable and mUpdateFromServer between these calls.
 */
package ru.pelvanex.cam.app.ui.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.db.helper.DatabaseHelper;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.data.model.auth.OrgUserAuthResponse;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.settings.SettingsUtils;
import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.CommonUtils;
import ru.pelvanex.cam.app.util.LogUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartFragment extends Fragment {
    private final static String TAG = LogUtils.makeLogTag(StartFragment.class);
    private DataManager mDataManager;
    private DatabaseHelper mDb;
    private Observable<ArrayList<Camera>> mGetCameras;
    private Subscription mGetCamerasSubscription;
    /**
     * True only when the settings ask for a refresh; in onResume it decides whether the database
     * tables are replaced with the fetched list.
     */
    private boolean mUpdateFromServer = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once for this fragment and the source Observable survives
        // activity re-creation.
        setRetainInstance(true);

        final Activity activity = getActivity();

        mDataManager = DataManager.getInstance(activity);
        mDb = new DatabaseHelper(activity);
        ApiService.Api api = new ApiService().getApi();

        if (SettingsUtils.isNeedToUpdateCameras(activity)) {
            LogUtils.LOGD(TAG, "Gettings cameras from server.");
            mUpdateFromServer = true;
            if (AuthUtils.isLogin(activity)) {
                LogUtils.LOGD(TAG, "Getting private cameras.");
                int userId = AuthUtils.getUserId(activity);
                String token = AuthUtils.getApiToken(activity);
                if (AuthUtils.getUserType(activity).equals("standalone")) {
                    // Standalone users get their cameras straight from the server, with no login
                    // check.
                    mGetCameras = api.getUserCameras(userId, token);
                } else { // ORG authorization
                    // Organisation users are checked first; if the server rejects the session the
                    // user is logged out and the public camera list is fetched instead.
                    mGetCameras = api.checkLogin(userId, token)
                            .flatMap(authResponse -> {
                                Observable<ArrayList<Camera>> observable;
                                if (authResponse.isOk()) {
                                    observable = api.getOrgUserCameras(userId, token)
                                            .subscribeOn(Schedulers.io());
                                } else {
                                    AuthUtils.logout(activity);
                                    observable = api.getPublicCameras()
                                            .subscribeOn(Schedulers.io());
                                }
                                return observable;
                            });
                }
            } else {
                LogUtils.LOGD(TAG, "Getting common cameras.");
                mGetCameras = api.getPublicCameras();
            }
        } else {
            LogUtils.LOGD(TAG, "Gettings cameras from database.");
            // Even when reading from the database, an organisation login is still checked against
            // the server first.
            if (AuthUtils.isLogin(activity)) { // Get private camera list from database
                LogUtils.LOGD(TAG, "Getting private cameras.");
                if (AuthUtils.getUserType(activity).equals("org")) {
                    int userId = AuthUtils.getUserId(activity);
                    String token = AuthUtils.getApiToken(activity);
                    mGetCameras = api.checkLogin(userId, token)
                            .flatMap((OrgUserAuthResponse authResponse) -> {
                                Observable<ArrayList<Camera>> observable;
                                if (authResponse.isOk()) {
                                    observable = mDb.queryPrivateCameras()
                                            .subscribeOn(Schedulers.io());
                                } else {
                                    LogUtils.LOGD(TAG, "Authorization is made on another device.");
                                    AuthUtils.logout(activity);
                                    observable = api.getPublicCameras()
                                            .subscribeOn(Schedulers.io());
                                }
                                return observable;
                            });
                } else { // standalone user
                    // Standalone users read their private cameras from the database with no server
                    // call.
                    mGetCameras = mDb.queryPrivateCameras();
                }
            } else {
                LogUtils.LOGD(TAG, "Getting common cameras.");
                mGetCameras = mDb.queryCommonCameras();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        // The chain is started only when online, even when its source is the database; offline,
        // nothing loads until a later resume.
        if (CommonUtils.isOnline(activity)) {
            // Each resume subscribes again and re-runs the chain. onPause ends the subscription, so
            // one chain runs at a time, and its result arrives only while the fragment is resumed.
            mGetCamerasSubscription = mGetCameras
                    .doOnNext(cams -> {
                        // Login state is read when the list arrives, which is after the flatMap
                        // above may already have called logout.
                        if (AuthUtils.isLogin(activity)) {
                            if (mUpdateFromServer) {
                                // Delete then insert replaces the whole stored list with the new
                                // one.
                                mDb.deletePrivateCameras();
                                mDb.insertPrivateCameras(cams);
                            }
                            // DataManager gets the list whether it came from the server or from
                            // the database.
                            mDataManager.setPrivateCameras(cams);
                        } else {
                            if (mUpdateFromServer) {
                                mDb.deleteCommonCameras();
                                mDb.insertCommonCameras(cams);
                            }
                            mDataManager.setCommonCameras(cams);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            cameras -> {
                                // The map activity is started only after the list has been stored.
                                Intent i = new Intent(getActivity(), GoogleMapActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(i);
                            },
                            e -> {
                                LogUtils.LOGE(TAG, e.getMessage());
                                Toast.makeText(activity, R.string.request_failed, Toast.LENGTH_SHORT).show();
                            }
                    );
        } else {
            Toast.makeText(activity, R.string.no_internet_access, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A chain still running is dropped; onResume runs it again.
        if (mGetCamerasSubscription != null) {
            mGetCamerasSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any subscription still held when the fragment is destroyed.
        if (mGetCamerasSubscription != null) {
            mGetCamerasSubscription.unsubscribe();
        }
    }
}
