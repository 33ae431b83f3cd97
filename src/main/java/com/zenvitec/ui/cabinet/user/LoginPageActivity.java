/*
 * Full-screen login page that asks for a company login id, login name and password, sends them to
 * the cloud login service on a background task, and stores the result in the shared
 * CsDCUserInfoSettings. Static helpers decide from the stored user id whether a login is needed,
 * clear that id on logout, and launch this activity from the application context or, failing that,
 * from the current activity. After a successful login the user info cache is refreshed; the page
 * closes only if that refresh succeeds and the app license is valid, starting StartupActivity
 * first when asked. Otherwise the stored login result is cleared and the button is re-enabled. The
 * activity acts as its own TextWatcher, enabling the login button only while all three fields are
 * non-empty.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsShowLoginDialogCallback;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

public class LoginPageActivity extends Activity implements TextWatcher {

    /**
     * Intent extra that decides whether a successful login starts StartupActivity. onCreate
     * defaults it to true, while showLoginPage always passes false, so a page opened that way
     * simply finishes back to its caller.
     */
    public static final String Key_isNeedStartup = "isNeedStartup";
    
	/**
	 * Set in onCreate so anonymous listeners and background callbacks can reach this activity.
	 */
	LoginPageActivity _this;
    
    // Parameters
    LoginPageParam _param = new LoginPageParam();
    
    private EditText m_txtCoLoginId;
    private EditText m_txtLoginName;
    private EditText m_txtPassword;
    private UiButton m_btnLogin;
    private Button m_btnChangeServer;

    private boolean m_isNeedStartup;
    
    CsShowLoginDialogCallback m_callback;

    // view constructor
    public LoginPageActivity() {
    }
    
    /**
     * Activities launched by intent are built through the no-argument constructor, so the callback
     * is present only when an instance is created directly with this one.
     */
    public LoginPageActivity(CsShowLoginDialogCallback callback) {
        m_callback = callback;
        _param.callback = callback;

    }
    
    /**
     * A user counts as logged in when the stored user info has a non-empty userId; a null info
     * object, a null id or an empty id all give false.
     */
    public static boolean isAlreadyLoggedIn() {

        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        boolean isLogin = false;
        
        if (userInfo != null && userInfo.userId != null && userInfo.userId.length() > 0) {
            isLogin = true;
        }
        
        return isLogin;
    }
    
    /**
     * Returns the opposite of isAlreadyLoggedIn and also launches the login page whenever it
     * returns true.
     */
    public static boolean showLoginPageIfNeed() {
        
        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        boolean needLogin = false;
        
        if (userInfo == null || userInfo.userId == null || userInfo.userId.length() <= 0) {
            showLoginPage();
            needLogin = true;
        }
        
        return needLogin;
    }

    /**
     * The logout runs from the dialog's click listener, so nothing is cleared until the user
     * answers.
     */
    public static void logoutWithMessage() {
            CmUtils.yesNoDialog(R.string.ForBiz_Msg_Logout, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutWithClearPasscode();
                }
            }, false);
    }
    
    /**
     * Clearing only userId is enough to make isAlreadyLoggedIn false. The other stored fields,
     * such as coLoginId and loginName, remain and will prefill and lock the login fields in
     * onCreate.
     */
    public static void logoutWithClearPasscode() {
        
        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        userInfo.userId = null;
        userInfoSettings.updateUserInfoForSettings(userInfo);
        
        // jump to login
        showLoginPage();
    }
    
    /**
     * Prefers the application context so the page can open even when no activity is in front. If
     * that start throws ActivityNotFoundException, or there is no application context, it retries
     * from the activity UiCurrentActivityManager reports, and does nothing when that is null too.
     * Every path passes Key_isNeedStartup as false.
     */
    public static void showLoginPage() {
        // get application context which is always alive in application lifetime
        Context context = CmUtils.getApplicationContext();
        if (context != null) {
            Intent intent = new Intent( context, LoginPageActivity.class);
            
            // flag must set for using application context to start activity
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // pass parameter to loginPage
            intent.putExtra(LoginPageActivity.Key_isNeedStartup, false);
            
            try {
                // start login page
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // try use current activity to start login page
                Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    // This retry starts from an activity, so no new-task flag is set here.
                    Intent newIntent = new Intent( currentActivity, LoginPageActivity.class);

                    // pass parameter to loginPage
                    newIntent.putExtra(LoginPageActivity.Key_isNeedStartup, false);
                    
                    // start login page
                    currentActivity.startActivity(newIntent);
                }
            }
        }
        else
        {
            // no application context, use the current activity instead
            Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent( currentActivity, LoginPageActivity.class);            

                // pass parameter to loginPage
                intent.putExtra(LoginPageActivity.Key_isNeedStartup, false);
                
                currentActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _this = this;
        
        // Defaults to true, so launching without the extra makes a successful login start the main
        // page.
        m_isNeedStartup = getIntent().getBooleanExtra(Key_isNeedStartup, true);

        // Registered here and again in onResume, and unregistered in onPause, so the manager
        // reports this page while it is in front.
        UiCurrentActivityManager.getInstance().registerActivity(this);
                             
        setContentView(R.layout.activity_login_page);

        m_btnChangeServer = (Button) findViewById(R.id.login_page_button_change_root_server);
        assert m_btnChangeServer != null;
                
        m_txtCoLoginId = (EditText) findViewById(R.id.login_page_text_co_login_id);
        assert m_txtCoLoginId != null;
        
        m_txtLoginName = (EditText) findViewById(R.id.login_page_text_login_name);
        assert m_txtLoginName != null;
    
        // Stored ids prefill and lock their fields, and only empty fields get the TextWatcher,
        // because locked fields cannot change. When userInfo is null, neither field gets a watcher
        // and only password edits re-evaluate the button.
        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        if (userInfo != null) {
            // coLoginId
            
            if (userInfo.coLoginId != null && !userInfo.coLoginId.isEmpty()) {
                m_txtCoLoginId.setText(userInfo.coLoginId);
                m_txtCoLoginId.setEnabled(false);
            }
            else
            {
                m_txtCoLoginId.addTextChangedListener(this);
            }
            
            // loginName
            
            if (userInfo.loginName != null && !userInfo.loginName.isEmpty()) {
                m_txtLoginName.setText(userInfo.loginName);
                m_txtLoginName.setEnabled(false);
            }
            else
            {
                m_txtLoginName.addTextChangedListener(this);
            }
        }
        
        m_txtPassword = (EditText) findViewById(R.id.login_page_text_password);
        assert m_txtPassword != null;
        // The password is never prefilled, so it always gets the watcher.
        m_txtPassword.addTextChangedListener(this);
        
        // Lets the keyboard's Done action submit, but only under the same all-fields-filled rule
        // the button uses; returning false otherwise leaves the action to default handling.
        m_txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE &&
                        m_txtCoLoginId.getText().length() > 0 && 
                        m_txtLoginName.getText().length() > 0 &&
                        m_txtPassword.getText().length() > 0)
                {
                    handleLoginButtonTap();
                    return true;
                }
                
                return false;
            }
        });
        
        m_btnLogin = (UiButton) findViewById(R.id.login_page_button_login);
        assert m_btnLogin != null;
        m_btnLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                _this.handleLoginButtonTap();
            }
        });
        
        // Sets the initial button state before any text changes, for example disabled while the
        // password box is still empty.
        setLoginButtonEnable();
        
        // set focus to unfill text field
        if (m_txtCoLoginId.isEnabled()) {
            m_txtCoLoginId.requestFocus();
        }
        else if (m_txtLoginName.isEnabled()) {
            m_txtLoginName.requestFocus();
        }
        else
        {
            m_txtPassword.requestFocus();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /*
     * the back key is not handled on this page
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super for the back key keeps the activity's usual back handling from closing
        // the page; every other key goes to the base class.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return false;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Open dialogs are dismissed only when the page is actually finishing, not on an ordinary
        // pause.
        if (isFinishing()) {
            UiDialog.dismissAllDialogs();
        }
        
        // Pairs with the registration in onResume and onCreate, so a paused page is no longer
        // reported as current.
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        UiCurrentActivityManager.getInstance().registerActivity(this);
    }
    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }
    
    /**
     * Parcels the login callback with writeSerializable, so the callback implementation must be
     * Serializable.
     */
    public static class LoginPageParam implements Parcelable {

        public CsShowLoginDialogCallback callback;
        
        public LoginPageParam() {
        }
        
        public LoginPageParam(Parcel in) {
            callback = (CsShowLoginDialogCallback) in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
           
            out.writeSerializable(callback);

        }

        /*
         * An object implementing the Parcelable interface must also have a
         * static field called CREATOR, which is an object implementing the
         * Parcelable.Creator interface.
         */
        public static final Parcelable.Creator<LoginPageParam> CREATOR = new Parcelable.Creator<LoginPageParam>() {
            public LoginPageParam createFromParcel(Parcel in) {
                return new LoginPageParam(in);
            }

            public LoginPageParam[] newArray(int size) {
                return new LoginPageParam[size];
            }
        };
    }

    // TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    // TextWatcher
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit to a watched field re-evaluates the login button.
        setLoginButtonEnable();
    }
    
    /**
     * Enables the button only when all three fields hold at least one character; for example
     * "acme", "bob" and an empty password keep it disabled.
     */
    private void setLoginButtonEnable() {
        if (m_txtCoLoginId.getText().length() > 0 && 
                m_txtLoginName.getText().length() > 0 &&
                m_txtPassword.getText().length() > 0) {
            
            m_btnLogin.setEnabled(true);

        } else {
            
            m_btnLogin.setEnabled(false);
        }
    }
    
    /**
     * Disables the button first so a second tap cannot start another login; every failure path
     * below re-enables it on the UI thread, and success finishes the page instead. The field
     * values are read here on the UI thread into finals because the work below runs on a
     * background task.
     */
    private void handleLoginButtonTap() {
        m_btnLogin.setEnabled(false);
        
        // try to login WebAPI
        
        final CsLoginParam param = new CsLoginParam();
        final String coLoginId = m_txtCoLoginId.getText().toString();
        final String password = m_txtPassword.getText().toString();
        param.coLoginId = coLoginId;
        param.loginName = m_txtLoginName.getText().toString();
        param.password = password;

        final CmTaskManager tm = CmTaskManager.getInstance();
        
        tm.ensureRunOnBackground(new Runnable() {
            
            @Override
            public void run() {
                
                // Runs on the background task given to ensureRunOnBackground; the UI is touched
                // only inside the runnables passed to safeRunOnUIThread.
                final CsLoginResponse response = CsCloudService.executeLoginWithParam(param);
                
                // login success
                if (response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                    
                    // Copies the login result into the stored user info. coLoginId and password
                    // come from what the user typed, and everything else comes from the response.
                    CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                    CsDCUserInfo userInfo = userInfoSettings.getUserInfo();

                    // flush all response value
                    userInfo.coLoginId = coLoginId;
                    userInfo.companyId = response.companyId;
                    userInfo.loginName = response.loginName;
                    userInfo.restHost = response.restHost;
                    // A companyVersion of 0 in the response is stored as 1, so the stored value is
                    // never 0 after a login; for example 0 becomes 1 and 3 stays 3.
                    if (response.companyVersion != 0) {
                        userInfo.companyVersion = response.companyVersion;
                    }
                    else
                    {
                        userInfo.companyVersion = 1;
                    }
                    userInfo.email = response.email;
                    userInfo.userId = response.userId;
                    userInfo.password = password;
                    userInfo.nickname = response.name;
                    userInfo.autologin = true;
                    userInfo.loginedPassword = password;
                    userInfo.alreadyLogined = true;
                    userInfo.maintenanceCheckURL = response.maintCheckURL;
                    // userType is set to 4 for every account that logs in here.
                    if (userInfo.userType != 4)
                    {
                        userInfo.userType = 4;
                    }

                    // update to settings
                    userInfoSettings.updateUserInfoForSettings(userInfo);
        
                    // refresh the user info cache
                    
                    ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {
                        
                        // Runs when the cache refresh completes; handling moves to the UI thread
                        // because it shows dialogs, starts activities and changes the button.
                        @Override
                        public void callBack(final CsResponseBaseAbstract resultBase) {
                                    tm.safeRunOnUIThread(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                                                                        
                                            // login success
                                            if (resultBase.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                                                
                                                // Reads the user info again here rather than reusing
                                                // the background-thread object, so it sees whatever
                                                // the cache refresh stored.
                                                CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                                                CsDCUserInfo userInfo = userInfoSettings.getUserInfo();

                                                // validate app license
                                                
                                                if (userInfo.isAppLicenseValid()) {
                                                    
                                                    // startup main page
                                                    
                                                    if (m_isNeedStartup) {
                                                        // Unregistered before StartupActivity starts, so the
                                                        // manager stops reporting this finishing page.
                                                        UiCurrentActivityManager.getInstance().unregisterActivity(_this);
                                                
                                                        Intent intent = new Intent(_this, StartupActivity.class);

                                                        startActivity(intent);
                                                    }
                                                    
                                                    // finish runs whether or not StartupActivity was
                                                    // started, so with Key_isNeedStartup false the user
                                                    // returns to whatever launched the page.
                                                    finish();
                                                }
                                                else
                                                {
                                                    tm.safeRunOnUIThread(new Runnable() {
                                            
                                                        @Override
                                                        public void run() {
                                        
                                                            // A failed license check or cache refresh undoes the
                                                            // stored login, so isAlreadyLoggedIn turns false
                                                            // again and the next launch asks for a login once
                                                            // more.
                                                            clearLoginResultFromUserInfo();
                                                            
                                                            CabinetUtils.showMsgDialog(_this, "ForBiz_Msg_Invalid_License");
                                                            m_btnLogin.setEnabled(true);
                                                        }
                                                    });
                                                }
                                            }
                                            else
                                            {
                                                tm.safeRunOnUIThread(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        
                                                        clearLoginResultFromUserInfo();
                                                        
                                                        CabinetUserUtils.analiseCabinetUserError(_this, resultBase);
                                                        m_btnLogin.setEnabled(true);
                                                    }
                                                });
                                            }                                
                                        }
                                    });
                        }
                    };
                    
                    // Refreshes the user info cache with the given AutoLoginBehavior mode and this
                    // activity; its result drives the callback defined above.
                    final CabinetUserManager manager = new CabinetUserManager();
                    manager.UpdateUserInfoCacheAsync(callback, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING, _this);
                }
                else
                {
                    // Any failed login response comes here, including null when the service
                    // returned nothing.
                    tm.safeRunOnUIThread(new Runnable() {
                        
                        @Override
                        public void run() {

                            // wrong login parameter
                            
                            switch (response != null ? response.errorCode : CsCloudServiceErrorCode.DMS_EXCEPTION) {
                            // A null response is treated as DMS_EXCEPTION and falls to the default
                            // branch; only INVALID_EMAIL_EXCEPTION gets the wrong-parameter alert
                            // shown on this page.
                            case CsCloudServiceErrorCode.INVALID_EMAIL_EXCEPTION:
                                CabinetUtils.showCabinetAlertDialog(_this,
                                        CmUtils.loadString(R.string.ForBiz_Msg_Wrong_Login_Parameter));

                                break;
                                
                            default:
                                // The error is shown over the activity the manager reports as
                                // current rather than over this page directly.
                                CabinetUserUtils.analiseCabinetUserError(UiCurrentActivityManager.getInstance()
                                        .getCurrentActivity(), response);
                                break;
                            }                            
                            
                            m_btnLogin.setEnabled(true);
                        }
                    });
                }                
            }
        }, null, null);
        
    } // handleLoginButtonTap()
    
    /**
     * Clears only the fields the login filled from the server. coLoginId, loginName, password,
     * autologin and the other flags keep their values, and the cleared userId is what marks the
     * user as logged out.
     */
    private void clearLoginResultFromUserInfo() {
        CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
        
        userInfo.userId = null;
        userInfo.email = null;
        userInfo.nickname = null;
        userInfo.maintenanceCheckURL = null;
        userInfo.companyId = null;
        userInfo.restHost = null;
        userInfoSettings.updateUserInfoForSettings(userInfo);
    }
}
