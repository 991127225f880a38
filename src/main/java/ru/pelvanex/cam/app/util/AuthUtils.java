/*
 * Keeps the signed-in user's session in the app's default SharedPreferences. The stored values are
 * a login flag, user type, id and login, API token, organization, building, apartment, mobile
 * number, an auth code and whether that code was sent. Each getter and setter reopens the default
 * preferences from the given Context and reads or writes one key, so every Context of the app sees
 * the same values. Setters use apply(), which updates the in-memory copy at once and writes to
 * disk in the background. login() only flips flags, so the other fields must be stored through
 * their own setters; logout() resets them together.
 */
package ru.pelvanex.cam.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AuthUtils {
    /**
     * Key names shared by the accessors below; values stored under a key can only be read back
     * through the same name.
     */
    public static final String PREF_IS_LOGIN = "pref_is_login";
    public static final String PREF_USER_TYPE = "pref_user_type";
    public static final String PREF_USER_ID = "pref_user_id";
    public static final String PREF_USER_LOGIN = "pref_user_login";
    public static final String PREF_API_TOKEN = "pref_api_token";
    public static final String PREF_IS_AUTH_CODE_SEND = "pref_is_auth_code_send";
    public static final String PREF_ORGANIZATION_ID = "pref_organization_id";
    public static final String PREF_BUILDING_ID = "pref_building_id";
    public static final String PREF_APARTMENT = "pref_apartment";
    public static final String PREF_MOBILE = "pref_mobile";
    public static final String PREF_AUTH_CODE = "pref_auth_code";

    /**
     * False until login() has run, and false again after logout().
     */
    public static boolean isLogin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_IS_LOGIN, false);
    }

    public static void login(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Sets the logged-in flag and clears the code-sent flag in one edit, so isAuthCodeSend()
        // reads false once logged in.
        sp.edit().putBoolean(PREF_IS_LOGIN, true).putBoolean(PREF_IS_AUTH_CODE_SEND, false).apply();
    }

    public static void logout(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null to putString removes the key, so string getters fall back to their null
        // default, while int keys are written as 0, matching their getters' default.
        // PREF_AUTH_CODE is removed through putString, so getAuthCode() afterwards returns 0.
        // PREF_IS_AUTH_CODE_SEND is not touched here.
        sp.edit().putBoolean(PREF_IS_LOGIN, false)
                .putString(PREF_USER_TYPE, null)
                .putInt(PREF_USER_ID, 0)
                .putString(PREF_USER_LOGIN, null)
                .putInt(PREF_ORGANIZATION_ID, 0)
                .putInt(PREF_BUILDING_ID, 0)
                .putInt(PREF_APARTMENT, 0)
                .putString(PREF_MOBILE, null)
                .putString(PREF_AUTH_CODE, null)
                .putString(PREF_API_TOKEN, null)
                .apply();
    }

    public static String getUserType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no type was stored or after logout().
        return sp.getString(PREF_USER_TYPE, null);
    }

    public static void setUserType(Context context, String userType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_USER_TYPE, userType).apply();
    }

    public static int getUserId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 when nothing is stored and after logout(), which callers cannot tell apart from a
        // stored id of 0.
        return sp.getInt(PREF_USER_ID, 0);
    }

    public static void setUserId(Context context, int userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_USER_ID, userId).apply();
    }

    public static String getUserLogin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_USER_LOGIN, null);
    }

    public static void setUserLogin(Context context, String userLogin) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_USER_LOGIN, userLogin).apply();
    }

    public static String getApiToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null before setApiToken() or after logout().
        return sp.getString(PREF_API_TOKEN, null);
    }

    public static void setApiToken(Context context, String apiToken) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_API_TOKEN, apiToken).apply();
    }

    public static boolean isAuthCodeSend(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_IS_AUTH_CODE_SEND, false);
    }

    public static void markAuthCodeSend(Context context, boolean isSend) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes whatever flag the caller passes; login() also clears it.
        sp.edit().putBoolean(PREF_IS_AUTH_CODE_SEND, isSend).apply();
    }

    public static int getOrganizationId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_ORGANIZATION_ID, 0);
    }

    public static void setOrganizationId(Context context, int organizationId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_ORGANIZATION_ID, organizationId).apply();
    }

    public static int getBuildingId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(PREF_BUILDING_ID, 0);
    }

    public static void setBuildingId(Context context, int buildingId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_BUILDING_ID, buildingId).apply();
    }

    public static int getApartment(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Same 0 default as the other int fields when unset.
        return sp.getInt(PREF_APARTMENT, 0);
    }

    public static void setApartment(Context context, int apartment) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_APARTMENT, apartment).apply();
    }

    public static String getMobile(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_MOBILE, null);
    }

    public static void setMobile(Context context, String mobile) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_MOBILE, mobile).apply();
    }

    public static int getAuthCode(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The code is kept as an int; 0 when absent.
        return sp.getInt(PREF_AUTH_CODE, 0);
    }

    public static void setAuthCode(Context context, int authCode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PREF_AUTH_CODE, authCode).apply();
    }

}
