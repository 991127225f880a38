/*
 * Builds prefixed log tags that fit Android's 23-character tag limit, and forwards debug and error
 * messages to Log only while LOGGING_ENABLED is set, which defaults to false.
 */
package ru.pelvanex.cam.app.util;

import android.util.Log;

public class LogUtils {
    private static final String LOG_PREFIX = "camviewer_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static boolean LOGGING_ENABLED = false;

    public static String makeLogTag(String str) {
        // The prefix is 10 characters, so names longer than 13 are cut to 12, e.g.
        // SizeChangeableVideoView becomes camviewer_SizeChangeab.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.d(tag, message);
        }
    }

    public static void LOGE(final String tag, String message) {
        if (LOGGING_ENABLED) {
            Log.e(tag, message);
        }
    }

    private LogUtils() {
    }
}
