/*
 * End-to-end tests of the sign-in dialog that opens from the map's drawer, driven through its
 * views against the local API server. They cover password sign-in followed by sign-out, sign-in by
 * SMS code with its organization, building and apartment choices, failures after sign-in that must
 * leave no session, and cancelling a pending request. Each test starts the app through startApp.
 * Each then checks the outcome in AuthUtils, the stored private cameras, DataManager, the drawer,
 * the map's markers and any player that was open.
 */
package ru.pelvanex.cam.app.ui.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ru.pelvanex.cam.app.AppTestBase;
import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.db.helper.DatabaseHelper;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.ui.googlemap.GoogleMapActivity;
import ru.pelvanex.cam.app.ui.player.PlayerActivity;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.widget.SpinnerWithLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends AppTestBase {
    /**
     * Application context through which the assertions read AuthUtils and the database.
     */
    private final android.content.Context mContext = RuntimeEnvironment.getApplication();

    private static DialogFragment openDialog(Activity activity) {
        // Signed out, this drawer item opens the dialog; signed in, the same item signs out, as
        // the sign-out step relies on.
        tapDrawerItem(activity, R.id.settings_auth_item);
        // Null if the tap did not show a fragment under the tag auth_dialog, which makes the
        // caller's next use of it throw.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("auth_dialog");
    }

    /** Opens the sign-in dialog with this login and password typed in. */
    private static DialogFragment openDialog(Activity activity, String login, String password) {
        DialogFragment dialog = openDialog(activity);
        type(dialog.getView().findViewById(R.id.login_field), login);
        type(dialog.getView().findViewById(R.id.password_field), password);
        return dialog;
    }

    private static boolean closed(DialogFragment dialog) {
        // A dialog that was never created or has been dismissed counts as closed.
        return dialog.getDialog() == null || !dialog.getDialog().isShowing();
    }

    private static void type(View view, String text) {
        ((EditText) view).setText(text);
        // Idling lets anything the typing posted run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String authItemTitle(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.settings_auth_item).getTitle().toString();
    }

    private static List<String> sorted(List<String> titles) {
        // Sorts the given list in place and returns it, so the drawer's order does not matter to
        // the checks.
        titles.sort(null);
        return titles;
    }

    private int storedPrivateCameras() {
        // A new helper reads the same database file, so this counts what the app stored on disk,
        // not what it holds in memory.
        return new DatabaseHelper(mContext).queryPrivateCameras().toBlocking().first().size();
    }

    @Test
    public void signInWithLoginAndPasswordThenSignOut() {
        GoogleMapActivity map = startApp();
        DialogFragment dialog = openDialog(map);
        View view = dialog.getView();
        View enter = view.findViewById(R.id.enter_btn);

        type(view.findViewById(R.id.login_field), "factory");
        // The enter button stays disabled with only a login typed; it becomes enabled once the
        // password has text too.
        assertFalse(enter.isEnabled());
        type(view.findViewById(R.id.password_field), "wrong");
        assertTrue(enter.isEnabled());
        enter.performClick();
        // The request runs in the background, so the test waits for the toast before checking its
        // text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect login or password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(AuthUtils.isLogin(mContext));

        // Drawer item ids are camera ids here, so tapping 101 opens that camera's player. It is
        // opened before the successful sign-in so the test can check that the sign-in closes it.
        PlayerActivity player = openPlayer(map, 101);
        // The login field still holds "factory", so only the password is typed again.
        type(view.findViewById(R.id.password_field), "gate-302");
        enter.performClick();
        waitFor(() -> closed(dialog));

        assertTrue(AuthUtils.isLogin(mContext));
        // A password account is stored as type standalone, with its login as the display name.
        assertEquals("standalone", AuthUtils.getUserType(mContext));
        assertEquals(7001, AuthUtils.getUserId(mContext));
        assertEquals("factory", AuthUtils.getUserLogin(mContext));
        assertEquals(2, storedPrivateCameras());
        assertEquals(2, DataManager.getInstance(mContext).getPrivateCameras().size());
        assertEquals(Arrays.asList("Shop floor", "Warehouse gate"), sorted(drawerTitles(map, R.id.private_cameras_group)));
        // Signed in, the two private cameras replace the public ones in the drawer and on the map.
        assertTrue(drawerTitles(map, R.id.common_cameras_group).isEmpty());
        assertEquals("Log out (factory)", authItemTitle(map));
        assertEquals(2, markers(map).size());
        // isFinishing shows that the app closed the player that was open when the account changed.
        assertTrue(player.isFinishing());

        // Sign out
        player = openPlayer(map, 301);
        // With a session, the same item signs out directly with no dialog; the title turns back to
        // "Log in" once that work is done.
        tapDrawerItem(map, R.id.settings_auth_item);
        waitFor(() -> "Log in".equals(authItemTitle(map)));
        assertFalse(AuthUtils.isLogin(mContext));
        // Signing out deletes the stored private cameras, and the three public cameras return to
        // the drawer and the map.
        assertEquals(0, storedPrivateCameras());
        assertEquals(Arrays.asList("Bus station", "Central square", "City park"), sorted(drawerTitles(map, R.id.common_cameras_group)));
        assertTrue(drawerTitles(map, R.id.private_cameras_group).isEmpty());
        assertEquals(3, markers(map).size());
        assertTrue(player.isFinishing());
    }

    private PlayerActivity openPlayer(GoogleMapActivity map, int cameraId) {
        tapDrawerItem(map, cameraId);
        // launchStarted fails unless the tap asked to start PlayerActivity.
        return launchStarted(PlayerActivity.class);
    }

    /** The failure is told, the dialog stays open and nothing of the session is kept. */
    private void assertSignInFailed(GoogleMapActivity map, DialogFragment dialog) {
        // The message for a failed request, which differs from the wrong-password and wrong-code
        // messages.
        assertEquals("The request failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        // The progress bar is hidden again, so the failure path also undoes the loading state.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progress_bar).getVisibility());
        assertFalse(AuthUtils.isLogin(mContext));
        // The drawer still shows no account, so no part of the session reached the screen.
        assertEquals("Log in", authItemTitle(map));
    }

    @Test
    public void failedCameraRequestAfterSignInKeepsNoSession() {
        // The user's and the building's only camera is one that the service no longer has.
        GoogleMapActivity map = startApp();
        // The password for "riverside" is accepted, so the failure comes from the camera request
        // that follows the sign-in.
        DialogFragment dialog = openDialog(map, "riverside", "bank-401");
        View view = dialog.getView();
        view.findViewById(R.id.enter_btn).performClick();
        // Counted rather than compared by text, because both failures in this test show the same
        // text.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertSignInFailed(map, dialog);

        // A code is requested directly, and AuthUtils gets the matching organization 3, building
        // 31, apartment 8 and phone, with the code marked as sent. Only the code entry is then
        // driven through the dialog.
        new ApiService().getApi().sendAuthCode(3, 31, 8, "9057778899").toBlocking().first();
        AuthUtils.markAuthCodeSend(mContext, true);
        AuthUtils.setOrganizationId(mContext, 3);
        AuthUtils.setBuildingId(mContext, 31);
        AuthUtils.setApartment(mContext, 8);
        AuthUtils.setMobile(mContext, "9057778899");
        ((TabHost) view.findViewById(android.R.id.tabhost)).setCurrentTabByTag("auth_by_code");
        // lastCode gives the real code, so the sign-in itself succeeds, and the second failure
        // again comes from the camera request.
        type(view.findViewById(R.id.code_field), Integer.toString(API.lastCode("9057778899")));
        view.findViewById(R.id.enter_btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertSignInFailed(map, dialog);
    }

    @Test
    public void cancelWhileSigningInDropsTheSignIn() {
        GoogleMapActivity map = startApp();
        View view = openDialog(map, "factory", "gate-302").getView();
        // The stand-in answers nothing while the test holds it, so the sign-in is still pending.
        synchronized (API) {
            view.findViewById(R.id.enter_btn).performClick();
            // Cancel is pressed before any reply can arrive, because the server is held until this
            // block ends.
            view.findViewById(R.id.cancel_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the server is released, settle lets the held sign-in reply arrive and be handled;
        // the checks then show that the cancelled sign-in stored nothing.
        settle();

        assertFalse(AuthUtils.isLogin(mContext));
        assertEquals("Log in", authItemTitle(map));
    }

    @Test
    public void signInBySmsCode() {
        GoogleMapActivity map = startApp();
        DialogFragment dialog = openDialog(map);
        View view = dialog.getView();
        ((TabHost) view.findViewById(android.R.id.tabhost)).setCurrentTabByTag("auth_by_code");
        SpinnerWithLoader organizations = view.findViewById(R.id.organizations_field);
        SpinnerWithLoader buildings = view.findViewById(R.id.buildings_field);
        EditText apartment = view.findViewById(R.id.apartment_field);
        EditText phone = view.findViewById(R.id.phone_number_field);
        View send = view.findViewById(R.id.get_code_btn);

        // The organizations load in the background. After three arrive, the buildings fill for the
        // first organization without any selection by the test.
        waitFor(() -> organizations.getAdapter() != null && organizations.getAdapter().getCount() == 3);
        assertEquals("Uyut housing", organizations.getAdapter().getItem(0));
        waitFor(() -> buildings.getAdapter().getCount() == 3);
        assertEquals("Sadovaya 5", buildings.getAdapter().getItem(1));
        // Choosing another organization reloads the buildings with its two entries, and choosing
        // the first again brings back its three.
        organizations.getSpinner().setSelection(1);
        waitFor(() -> buildings.getAdapter().getCount() == 2);
        assertEquals("Lesnaya 12", buildings.getAdapter().getItem(1));
        organizations.getSpinner().setSelection(0);
        waitFor(() -> buildings.getAdapter().getCount() == 3);
        // The apartment field stays disabled while the building list is at its initial selection.
        // Selecting entry 1 enables it and the phone field.
        assertFalse(apartment.isEnabled());

        buildings.getSpinner().setSelection(1);
        waitFor(apartment::isEnabled);
        assertTrue(phone.isEnabled());
        // Focusing the empty phone field fills in the "+7" prefix.
        phone.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+7", phone.getText().toString());

        type(apartment, "14");
        // The send button needs both the apartment and a phone number; with only the apartment
        // typed it stays disabled.
        assertFalse(send.isEnabled());
        type(phone, "+79161234567");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> view.findViewById(R.id.enter_code_form).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.send_code_form).getVisibility());
        // The number typed as +79161234567 reaches the server without its +7 prefix, so the code
        // is looked up under the remaining ten digits.
        int code = API.lastCode("9161234567");

        EditText codeField = view.findViewById(R.id.code_field);
        View enter = view.findViewById(R.id.enter_btn);
        // The typed value always differs from the real code: a code of 4321 types 4322, and 9999
        // types 1000 instead of 10000.
        type(codeField, Integer.toString(code == 9999 ? 1000 : code + 1));
        enter.performClick();
        // A wrong code shows its own message and stores no session, and the same field is reused
        // for the right code.
        waitFor(() -> "Sign-in failed: wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AuthUtils.isLogin(mContext));

        type(codeField, Integer.toString(code));
        enter.performClick();
        waitFor(() -> closed(dialog));
        assertTrue(AuthUtils.isLogin(mContext));
        // A code sign-in is stored as type org, with the user's name as the login.
        assertEquals("org", AuthUtils.getUserType(mContext));
        assertEquals("Anna Petrova", AuthUtils.getUserLogin(mContext));
        assertEquals(3, storedPrivateCameras());
        assertEquals("Log out (Anna Petrova)", authItemTitle(map));
        // The three private cameras include one that is also public.
        assertEquals(Arrays.asList("Central square", "Entrance 1, Sadovaya 5", "Yard, Sadovaya 5"),
                sorted(drawerTitles(map, R.id.private_cameras_group)));
        assertEquals(3, markers(map).size());
    }
}
