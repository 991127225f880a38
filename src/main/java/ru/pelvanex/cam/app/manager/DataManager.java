/*
 * Process-wide in-memory cache of data fetched elsewhere: common and private camera lists, the
 * active camera, organizations, buildings, and the chosen archive date and time. Setters keep the
 * caller's references as given. The title and id lookups scan the lists in order and need those
 * lists set first, because a null list throws NullPointerException in the loop. AuthUtils login
 * state decides whether private cameras are searched at all.
 */
package ru.pelvanex.cam.app.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import ru.pelvanex.cam.app.data.model.Building;
import ru.pelvanex.cam.app.data.model.Camera;
import ru.pelvanex.cam.app.data.model.Organization;
import ru.pelvanex.cam.app.util.AuthUtils;

public class DataManager {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataManager instance;
    private Context mContext;

    private ArrayList<Camera> mCommonCameras;
    private ArrayList<Camera> mPrivateCameras;
    private Camera mActiveCamera;

    private ArrayList<Organization> mOrganizations;
    private ArrayList<Building> mBuildings;

    private Map<String, Integer> mCurrentTime;
    private Map<String, Integer> mCurrentDate;

    private DataManager(Context context) {
        this.mContext = context;
    }

    static public DataManager getInstance(Context context) {
        // The application context is stored instead of the caller's, so the singleton never keeps
        // an Activity alive.
        if (instance == null) instance = new DataManager(context.getApplicationContext());
        else if (instance.mContext == null || !instance.mContext.equals(context)) {
            instance.mContext = context.getApplicationContext();
        }
        return instance;
    }

    /* Cameras */
    public ArrayList<Camera> getCommonCameras() {
        return mCommonCameras;
    }
    public void setCommonCameras(ArrayList<Camera> cameras) {
        this.mCommonCameras = cameras;
    }
    public ArrayList<Camera> getPrivateCameras() {
        return mPrivateCameras;
    }
    public void setPrivateCameras(ArrayList<Camera> cameras) {
        this.mPrivateCameras = cameras;
    }

    public Camera getActiveCamera() {
        return mActiveCamera;
    }
    public void setActiveCamera(Camera camera) {
        mActiveCamera = camera;
    }
    // Private cameras are searched first when logged in, then the common ones
    public Camera getCameraByTitle(String title) {
        if (AuthUtils.isLogin(mContext)) {
            // The first match wins when titles repeat, and a camera with a null title throws here.
            for (Camera camera : mPrivateCameras) if (camera.getTitle().equals(title)) return camera;
        }
        for (Camera camera : mCommonCameras) if (camera.getTitle().equals(title)) return camera;
        // Returns null when neither list has the title.
        return null;
    }
    public String getCameraTitleById(int cameraId) {
        if (AuthUtils.isLogin(mContext)) {
            // If the same id is in both lists, the private camera's title is returned while logged
            // in.
            for (Camera camera : mPrivateCameras) if (camera.getId() == cameraId) return camera.getTitle();
        }
        for (Camera camera : mCommonCameras) if (camera.getId() == cameraId) return camera.getTitle();
        return null;
    }

    /* Organizations */
    public ArrayList<Organization> getOrganizations() {
        return mOrganizations;
    }
    public void setOrganizations(ArrayList<Organization> organizations) {
        mOrganizations = organizations;
    }
    public int getOrganizationIdByTitle(String title) {
        for (Organization organization : mOrganizations) {
            if (organization.getTitle().equals(title)) return organization.getId();
        }
        // A return of 0 means no match, so an organization whose real id is 0 cannot be told apart
        // from a miss.
        return 0;
    }

    /* Buildings */
    public ArrayList<Building> getBuildings() {
        return mBuildings;
    }
    public void setBuildings(ArrayList<Building> buildings) {
        mBuildings = buildings;
    }
    public int getBuildingIdByTitle(String title) {
        for (Building building : mBuildings) {
            if (building.getTitle().equals(title)) return building.getId();
        }
        // As with organizations, 0 means not found, and the first matching title wins.
        return 0;
    }

    /* Archive */
    public void setCurrentTime(Map<String, Integer> time) {
        // Keeps the caller's map itself, so later changes to it show here; its keys are set by the
        // callers.
        mCurrentTime = time;
    }
    public Map<String, Integer> getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentDate(Map<String, Integer> date) {
        mCurrentDate = date;
    }
    public Map<String, Integer> getCurrentDate() {
        return mCurrentDate;
    }
}
