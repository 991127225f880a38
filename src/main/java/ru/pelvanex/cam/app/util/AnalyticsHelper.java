/*
 * Static-only helper: setScreenName stores one screen name, and every later sendEvent puts it in
 * front of its debug log line.
 */
package ru.pelvanex.cam.app.util;

/**
 * Stand-in for the analytics service, which can't be had here: each event is logged through
 * LogUtils with the name of the screen it came from.
 */
public class AnalyticsHelper {
    private static final String TAG = LogUtils.makeLogTag(AnalyticsHelper.class);

    /**
     * Shared by all callers and never reset, so events sent before the first setScreenName log
     * "[null]".
     */
    private static String sScreenName;

    public static void setScreenName(String screenName) {
        sScreenName = screenName;
    }

    public static void sendEvent(String category, String action, String label) {
        LogUtils.LOGD(TAG, "[" + sScreenName + "] " + category + " / " + action + " / " + label);
    }

    private AnalyticsHelper() {
    }
}
