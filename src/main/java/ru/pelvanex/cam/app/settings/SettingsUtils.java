/*
 * Static helpers over the context's default shared preferences: they read and write the video
 * quality string and the time of the last camera update, and use that time to decide whether
 * cameras are due for another update.
 */
package ru.pelvanex.cam.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsUtils {

    public static final String PREF_VIDEO_QUALITY = "pref_video_quality";
    public static final String PREF_LAST_CAMERAS_UPDATE_TIME = "pref_last_cameras_update_time";

    public static final long UPDATE_CAMERAS_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours

    public static String getVideoQuality(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "sd" until a quality has been saved.
        return sp.getString(SettingsUtils.PREF_VIDEO_QUALITY, "sd");
    }

    public static void setVideoQuality(Context context, String videoQuality) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(SettingsUtils.PREF_VIDEO_QUALITY, videoQuality).apply();
    }

    public static long getLastCamerasUpdateTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SettingsUtils.PREF_LAST_CAMERAS_UPDATE_TIME, 0);
    }

    public static void setLastCamerasUpdateTime(Context context, long milliseconds) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SettingsUtils.PREF_LAST_CAMERAS_UPDATE_TIME, milliseconds).apply();
    }

    /**
     * The stored time defaults to 0, so before any save the elapsed time is the whole epoch and
     * this returns true. With an update ten hours ago, 36,000,000 ms is not above 86,400,000 ms,
     * so it returns false.
     */
    public static boolean isNeedToUpdateCameras(Context context) {
        return System.currentTimeMillis() - getLastCamerasUpdateTime(context) > SettingsUtils.UPDATE_CAMERAS_INTERVAL;
    }
}
