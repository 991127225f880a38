/*
 * Shows a two-tab sign-in dialog. One tab signs in with a login and password. The other serves an
 * organization resident, who first requests a code for an organization, building and apartment and
 * then enters that code. Each path calls ApiService on the io scheduler and handles the reply on
 * the main thread. On success the session is stored through AuthUtils, the user's cameras are
 * fetched and saved in DataManager and the database, a LoginEvent is posted and the dialog closes.
 * Switching tabs rebuilds the matching form, and the shared buttons mEnterButton and mSendButton
 * change role between forms.
 */
package ru.pelvanex.cam.app.ui.auth;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxAdapterView;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.pelvanex.cam.app.R;
import ru.pelvanex.cam.app.data.db.helper.DatabaseHelper;
import ru.pelvanex.cam.app.data.model.Building;
import ru.pelvanex.cam.app.data.model.Organization;
import ru.pelvanex.cam.app.data.service.ApiService;
import ru.pelvanex.cam.app.event.auth.LoginEvent;
import ru.pelvanex.cam.app.manager.DataManager;
import ru.pelvanex.cam.app.util.AuthUtils;
import ru.pelvanex.cam.app.util.LogUtils;
import ru.pelvanex.cam.app.widget.SpinnerWithLoader;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own tab listener, so the tab tags created in setupTabs must match the cases handled
 * in onTabChanged.
 */
public class AuthDialogFragment extends DialogFragment implements TabHost.OnTabChangeListener {
    private static final String TAG = LogUtils.makeLogTag(AuthDialogFragment.class);

    /**
     * Root of the inflated layout. Every form looks up its views from it, so onCreateView must set
     * it before any setup method runs.
     */
    private View mView;
    /**
     * Assigned in setupAuthByLogin, which onCreateView calls first. The code-form methods use it
     * for organizations, buildings and id lookups, so they rely on that call having already
     * happened.
     */
    private DataManager mDataManager;
    /**
     * Created in onCreate and fed the camera list after either sign-in path succeeds.
     */
    private DatabaseHelper mDb;
    /**
     * Serves as the sign-in button for both forms; each setup method resets its visibility and
     * replaces its click listener.
     */
    private Button mEnterButton;
    private ProgressBar mProgressBar;
    /**
     * In the send form it requests a code; in the enter form it returns to the send form. It stays
     * null until the code tab is first opened, hence the null check in setupAuthByLogin.
     */
    private Button mSendButton;
    private LinearLayout mSendCodeForm;
    private LinearLayout mEnterCodeForm;
    private SpinnerWithLoader mOrganizationsSpinner;
    private SpinnerWithLoader mBuildingsSpinner;
    /**
     * The apartment and phone fields stay disabled until a real building is picked in the
     * buildings spinner.
     */
    private EditText mApartmentField;
    private EditText mPhoneField;
    private EditText mCodeField;
    /**
     * Holds the network request subscriptions and the organization selection stream, so all of
     * them end together.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the attached activity, so it is created here rather than in a field initialiser,
        // which would run before the fragment is attached.
        mDb = new DatabaseHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        // Requests still running are dropped with the dialog, so no result reaches it detached.
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.auth);

        mView = inflater.inflate(R.layout.fragment_auth_dialog, container, false);

        mEnterButton = mView.findViewById(R.id.enter_btn);
        mProgressBar = mView.findViewById(R.id.progress_bar);
        Button cancel = mView.findViewById(R.id.cancel_btn);
        // Cancel only closes the dialog; it stores no session.
        cancel.setOnClickListener(v -> getDialog().dismiss());

        // Настраиваем tab-панель
        setupTabs();

        // Настраиваем режим аутентификации по логин
        setupAuthByLogin();

        return mView;
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tags come from setupTabs, and any other tag is ignored. Each switch rebuilds the
        // chosen form from scratch, which also resets the button roles.
        switch (tabId) {
            case "auth_by_login":
                setupAuthByLogin();
                break;

            case "auth_by_code":
                setupAuthByCode();
                break;
        }
    }

    /**
     * Настройка формы входа по логину и паролю
     */
    private void setupAuthByLogin() {
        // The sign-in button starts disabled and becomes enabled only while both fields hold text.
        mEnterButton.setVisibility(View.VISIBLE);
        mEnterButton.setEnabled(false);
        // Hides the send button that the code tab may have left visible.
        if (mSendButton != null) {
            mSendButton.setVisibility(View.GONE);
        }

        EditText login = mView.findViewById(R.id.login_field);
        EditText password = mView.findViewById(R.id.password_field);

        // Each field's stream reads the other field's current text, so typing in either field
        // re-evaluates both conditions. For example, login "a" with an empty password gives false,
        // and typing one password character then gives true.
        RxTextView.textChanges(login)
                .flatMap((s) -> Observable.just(s.length() > 0 && password.getText().length() > 0))
                .subscribe((b) -> mEnterButton.setEnabled(b));
        RxTextView.textChanges(password)
                .flatMap((s) -> Observable.just(s.length() > 0 && login.getText().length() > 0))
                .subscribe(b -> mEnterButton.setEnabled(b));

        mDataManager = DataManager.getInstance(getActivity());
        ApiService.Api api = new ApiService().getApi();

        mEnterButton.setOnClickListener((v) -> {
            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // Captured at click time, so the stored login is the text that was sent, not any later
            // edit.
            final String loginText = login.getText().toString();
            mProgressBar.setVisibility(View.VISIBLE);
            mSubscriptions.add(api.authUser(loginText, password.getText().toString()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((data) -> {
                        Observable<Boolean> result;
                        if (data.isOk()) {
                            Context context = getActivity();
                            AuthUtils.login(context);
                            // User type "standalone" marks this path; the code path stores "org"
                            // instead.
                            AuthUtils.setUserType(context, "standalone");
                            AuthUtils.setApiToken(context, data.getApiToken());
                            AuthUtils.setUserId(context, data.getId());
                            AuthUtils.setUserLogin(context, loginText);

                            // Success is reported only after the camera list is stored in
                            // DataManager and the database. An error in either request goes to
                            // onRequestFailed.
                            result = api.getUserCameras(data.getId(), data.getApiToken())
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext((cameras) -> {
                                        // The cameras are kept in memory and persisted before true
                                        // is emitted, so they are already stored when the
                                        // LoginEvent is posted.
                                        mDataManager.setPrivateCameras(cameras);
                                        mDb.insertPrivateCameras(cameras);
                                    })
                                    .flatMap((c) -> {
                                        return Observable.just(true);
                                    });
                        } else {
                            result = Observable.just(false);
                        }

                        return result;
                    })
                    .subscribe(
                            (b) -> {
                                mProgressBar.setVisibility(View.GONE);

                                // Defaults to the success text and is replaced only when the
                                // server rejected the credentials.
                                String message = getString(R.string.auth_ok);
                                if (b) {
                                    // The event is posted before the dialog is dismissed, while
                                    // the fragment is still attached.
                                    EventBus.getDefault().post(new LoginEvent());
                                    getDialog().dismiss();
                                } else {
                                    message = getString(R.string.incorrect_login_or_password);
                                }
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            },
                            this::onRequestFailed
                    ));
        });
    }

    /**
     * Настройка формы входа по авторизационному коду
     */
    private void setupAuthByCode() {
        // The flag is kept through AuthUtils, so once a code has been sent the tab reopens
        // straight on the code-entry form.
        boolean isCodeSend = AuthUtils.isAuthCodeSend(getActivity());
        mSendCodeForm = mView.findViewById(R.id.send_code_form);
        mEnterCodeForm = mView.findViewById(R.id.enter_code_form);
        // Both code forms reuse the same button.
        mSendButton = mView.findViewById(R.id.get_code_btn);

        if (isCodeSend) {
            setupForEnterCode();
        } else {
            setupForSendCode();
        }
    }

    /**
     * Инициализация формы для отправления авторизационного кода
     */
    private void setupForSendCode() {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        
        mSendCodeForm.setVisibility(View.VISIBLE);
        mEnterCodeForm.setVisibility(View.GONE);
        // The send button stays disabled until an organization, a real building, an apartment and
        // a full phone number are all present.
        mSendButton.setVisibility(View.VISIBLE);
        mSendButton.setEnabled(false);
        mEnterButton.setVisibility(View.GONE);

        ApiService.Api api = new ApiService().getApi();
        mOrganizationsSpinner = mView.findViewById(R.id.organizations_field);
        // Inputs unlock in order: organizations once they load, buildings once an organization's
        // buildings arrive, and apartment and phone once a real building is picked.
        mOrganizationsSpinner.setEnabled(false);
        mBuildingsSpinner = mView.findViewById(R.id.buildings_field);
        mBuildingsSpinner.setEnabled(false);
        mBuildingsSpinner.loading(false);
        mApartmentField = mView.findViewById(R.id.apartment_field);
        mApartmentField.setEnabled(false);
        mPhoneField = mView.findViewById(R.id.phone_number_field);
        mPhoneField.setEnabled(false);

        // On focus, an empty phone field is prefilled with "+7" and the cursor is placed after it,
        // so the user types only the remaining digits.
        RxView.focusChanges(mPhoneField)
                .subscribe((hasFocus) -> {
                    if (hasFocus && mPhoneField.getText().length() == 0) {
                        mPhoneField.setText("+7",  TextView.BufferType.EDITABLE);
                        mPhoneField.setSelection(mPhoneField.getText().length());
                    }
                });

        // Until an organization's buildings load, this spinner holds only the placeholder at
        // position 0, so no building counts as chosen.
        ArrayList<String> buildingsData = new ArrayList<>();
        buildingsData.add(getString(R.string.select_address));

        ArrayAdapter<String> adapterBuildings = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildingsData);
        adapterBuildings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBuildingsSpinner.setAdapter(adapterBuildings);

        // Organizations are fetched only when DataManager has none cached; otherwise the cached
        // list fills the spinner directly.
        ArrayList<Organization> organizations = mDataManager.getOrganizations();
        if (organizations == null) {
            mSubscriptions.add(api.getOrganizations().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext((loaded) -> mDataManager.setOrganizations(loaded))
                    .subscribe((o) -> { insertOrganizationsSpinnerData(); },
                            (e) -> {
                                mOrganizationsSpinner.loading(false);
                                onRequestFailed(e);
                            }));
        } else {
            insertOrganizationsSpinnerData();
        }

        // Length 12 means "+7" followed by ten digits (2 + 10 = 12), and position > 0 skips the
        // placeholder. Both field streams check the same three conditions, each reading the other
        // field's current text.
        RxTextView.textChanges(mApartmentField)
                .flatMap((s) -> Observable.just(
                        s.length() > 0
                        && mPhoneField.getText().length() == 12
                        && mBuildingsSpinner.getSelectedItemPosition() > 0
                ))
                .subscribe((r) -> mSendButton.setEnabled(r));

        RxTextView.textChanges(mPhoneField)
                .flatMap((s) -> Observable.just(
                        s.length() == 12
                        && mApartmentField.getText().length() > 0
                        && mBuildingsSpinner.getSelectedItemPosition() > 0
                ))
                .subscribe((r) -> mSendButton.setEnabled(r));

       mSendButton.setOnClickListener((v) -> {
            // The adapters hold only strings, so ids are recovered from the displayed titles
            // through DataManager.
            String organizationTitle = (String) mOrganizationsSpinner.getSpinner().getSelectedItem();
            final int organizationId = mDataManager.getOrganizationIdByTitle(organizationTitle);
            String buildingTitle = (String) mBuildingsSpinner.getSpinner().getSelectedItem();
            final int buildingId = mDataManager.getBuildingIdByTitle(buildingTitle);
            final int apartment = Integer.parseInt(mApartmentField.getText().toString());
            // Removes the prefix, so a 12-character "+7" number becomes the ten digits that are
            // sent and stored.
            final String mobile = mPhoneField.getText().toString().replace("+7", "");

            mProgressBar.setVisibility(View.VISIBLE);
            mSubscriptions.add(api.sendAuthCode(organizationId,  buildingId, apartment, mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> {
                        mProgressBar.setVisibility(View.GONE);

                        // Defaults to the failure text; only an ok reply replaces it.
                        String message = getString(R.string.send_authcode_false);
                        if (result.isOk()) {
                            Context context = getActivity();

                            // The request details are saved so the code form can send them with
                            // the code, even after the dialog has been reopened.
                            AuthUtils.markAuthCodeSend(context, true);
                            AuthUtils.setOrganizationId(context, organizationId);
                            AuthUtils.setBuildingId(context, buildingId);
                            AuthUtils.setApartment(context, apartment);
                            AuthUtils.setMobile(context, mobile);

                            message = getString(R.string.send_authcode_ok);
                            // Switches to code entry in place, which also rebinds the send button
                            // to return to this form.
                            setupForEnterCode();
                        }

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    },
                    this::onRequestFailed));
        });
    }

    /**
     * Инициализация формы для ввода авторизационного кода
     */
    private void setupForEnterCode() {
        // Both buttons change role here: the send button now goes back to the request form, and
        // the enter button submits the code.
        mSendCodeForm.setVisibility(View.GONE);
        mEnterCodeForm.setVisibility(View.VISIBLE);
        mSendButton.setVisibility(View.VISIBLE);
        mEnterButton.setVisibility(View.GONE);

        mCodeField = mView.findViewById(R.id.code_field);
        mCodeField.setEnabled(true);
        mCodeField.requestFocus();

        // While the code field is empty, only the back button shows; any text swaps it for an
        // enabled sign-in button.
        RxTextView.textChanges(mCodeField).subscribe(s -> {
            if (s.length() > 0) {
                mSendButton.setVisibility(View.GONE);
                mEnterButton.setVisibility(View.VISIBLE);
                mEnterButton.setEnabled(true);
            } else {
                mSendButton.setVisibility(View.VISIBLE);
                mEnterButton.setVisibility(View.GONE);
                mEnterButton.setEnabled(false);
            }
        });

        mSendButton.setOnClickListener((v) -> {
            setupForSendCode();
        });

        mEnterButton.setOnClickListener((v) -> {
            ApiService.Api api = new ApiService().getApi();

            Context context = getActivity();
            // These values come from what the send form stored, not from the current spinner
            // selections.
            final int organizationId = AuthUtils.getOrganizationId(context);
            final int buildingId = AuthUtils.getBuildingId(context);
            final int apartment = AuthUtils.getApartment(context);
            final String mobile = AuthUtils.getMobile(context);
            // The code is sent, and later stored, as an int.
            final int code = Integer.parseInt(mCodeField.getText().toString());

            mProgressBar.setVisibility(View.VISIBLE);
            mSubscriptions.add(api.authOrgUser(organizationId, buildingId, apartment, mobile, code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((data) -> {
                        Observable<Boolean> result;
                        if (data.isOk()) {
                            // Follows the same sequence as the login path, but stores user type
                            // "org" and uses the name from the reply as the stored login.
                            AuthUtils.login(context);
                            AuthUtils.setUserType(context, "org");
                            AuthUtils.setApiToken(context, data.getApiToken());
                            AuthUtils.setUserId(context, data.getId());
                            AuthUtils.setAuthCode(context, code);
                            AuthUtils.setUserLogin(context, data.getName());

                            result = api.getOrgUserCameras(data.getId(), data.getApiToken())
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext((cameras) -> {
                                        mDataManager.setPrivateCameras(cameras);
                                        mDb.insertPrivateCameras(cameras);
                                    })
                                    .flatMap((cams) -> {
                                       return Observable.just(true);
                                    });
                        } else {
                            result = Observable.just(false);
                        }

                        return result;
                    })
                    .subscribe(
                            (b) -> {
                                mProgressBar.setVisibility(View.GONE);

                                String message = getString(R.string.auth_ok);
                                if (b) {
                                    getDialog().dismiss();
                                    EventBus.getDefault().post(new LoginEvent());
                                } else {
                                    // Shown when the server rejects the code and the request
                                    // details.
                                    message = getString(R.string.auth_false);
                                }
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            },
                            this::onRequestFailed
                    ));
        });
    }

    /**
     * A failed request is logged, the progress bar hidden and the user told. A session that a
     * sign-in stored before the failure is dropped again, so the user is not left half signed in.
     */
    private void onRequestFailed(Throwable e) {
        LogUtils.LOGE(TAG, e.getMessage());
        Context context = getActivity();
        if (AuthUtils.isLogin(context)) {
            AuthUtils.logout(context);
        }
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Заполнение элемента со списком организаций
     */
    private void insertOrganizationsSpinnerData() {
        // Called only once organizations are present in DataManager, either right after the fetch
        // or from the cache.
        mOrganizationsSpinner.loading(false);
        mOrganizationsSpinner.setEnabled(true);

        ArrayList<Organization> organizations = mDataManager.getOrganizations();
        ArrayList<String> organizationsData = new ArrayList<>();

        // Titles keep the list's order, so each spinner position matches the organization's index
        // in the list.
        Observable.from(organizations).subscribe((o) -> organizationsData.add(o.getTitle()));

        ArrayAdapter<String> adapterOrgs = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, organizationsData);
        adapterOrgs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrganizationsSpinner.setAdapter(adapterOrgs);

        // Every organization choice triggers a buildings fetch for that organization.
        mSubscriptions.add(RxAdapterView.selectionEvents(mOrganizationsSpinner.getSpinner())
                .flatMap((ev) -> {
                    Observable<Boolean> result;
                    // Events with nothing selected give false and leave the buildings spinner
                    // untouched.
                    if (ev.view().getSelectedView() != null) {
                        int position = ev.view().getSelectedItemPosition();
                        String title = mOrganizationsSpinner.getAdapter().getItem(position);
                        int orgId = mDataManager.getOrganizationIdByTitle(title);
                        // Shows the loader while this organization's buildings are fetched.
                        mBuildingsSpinner.loading(true);

                        ApiService.Api api = new ApiService().getApi();
                        result = api.getBuildings(orgId)
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .doOnNext((buildings) -> mDataManager.setBuildings(buildings))
                                .flatMap((data) -> Observable.just(true))
                                // A failed request ends only this choice, not the later ones.
                                .onErrorReturn((e) -> {
                                    mBuildingsSpinner.loading(false);
                                    onRequestFailed(e);
                                    return false;
                                });
                    } else {
                        result = Observable.just(false);
                    }

                    return result;
                })
                .subscribe((r) -> {
                            // Only a successful fetch refills the buildings spinner; a false
                            // result leaves it as it was.
                            if (r) { insertBuildingsSpinnerData(); }
                        },
                        (e) -> { LogUtils.LOGE(TAG, e.getMessage()); }));
    }

    /**
     * Заполнение элемента со списком домов
     */
    private void insertBuildingsSpinnerData() {
        // Runs after each successful buildings fetch and replaces the adapter, so the placeholder
        // is again at position 0.
        mBuildingsSpinner.loading(false);
        mBuildingsSpinner.setEnabled(true);

        ArrayList<Building> buildings = mDataManager.getBuildings();

        ArrayList<String> buildingsData = new ArrayList<>();
        buildingsData.add(getString(R.string.select_address));
        Observable.from(buildings).subscribe((b) -> buildingsData.add(b.getTitle()));

        ArrayAdapter<String> adapterBuildings = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildingsData);
        adapterBuildings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBuildingsSpinner.setAdapter(adapterBuildings);

        // The emitted flag, with the apartment and phone filled in, sets the send button's enabled
        // state.
        RxAdapterView.itemSelections(mBuildingsSpinner.getSpinner())
                .flatMap((position) -> {
                    Observable<Boolean> result;
                    // Position 0 is the placeholder and yields false, which disables the send
                    // button.
                    if (position > 0) {
                        // The first real pick unlocks apartment and phone, focuses the apartment
                        // field and shows the keyboard. It emits false because those fields are
                        // still empty; later picks emit true. For example, choosing position 2
                        // first unlocks the fields but keeps the button off, and then the field
                        // streams enable it once an apartment and a 12-character phone are typed.
                        if (!mApartmentField.isEnabled() && !mPhoneField.isEnabled()) {
                            mApartmentField.setEnabled(true);
                            mApartmentField.requestFocus();

                            mPhoneField.setEnabled(true);

                            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.showSoftInput(mApartmentField, InputMethodManager.SHOW_IMPLICIT);

                            result = Observable.just(false);
                        } else {
                            result = Observable.just(true);
                        }
                    } else {
                        result = Observable.just(false);
                    }

                    return result;
                })
                .subscribe((r) -> mSendButton.setEnabled(r && mApartmentField.getText().length() > 0
                                && mPhoneField.getText().length() == 12),
                        (e) -> { LogUtils.LOGE(TAG, e.getMessage()); });
    }

    /**
     * Настройка tab-панели для аутентификации
     */
    private void setupTabs() {
        // A TabHost taken from a layout must have setup() called before tabs are added.
        TabHost tabHost = mView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("auth_by_login");
        tabSpec.setContent(R.id.auth_by_login);
        tabSpec.setIndicator(getResources().getString(R.string.auth_by_login));
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("auth_by_code");
        tabSpec.setContent(R.id.auth_by_code);
        tabSpec.setIndicator(getResources().getString(R.string.auth_by_code));
        tabHost.addTab(tabSpec);

        // Starts on the login tab, which matches the form that onCreateView builds right after.
        tabHost.setCurrentTabByTag("auth_by_login");

        // The listener is attached after the initial tab is chosen, so startup does not call
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }
}
