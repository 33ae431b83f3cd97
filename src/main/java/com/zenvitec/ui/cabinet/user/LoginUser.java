/*
 * A modal sign-in dialog that collects an email address and password and hands them to the shared
 * CsShowLoginDialogExecutor singleton, which later reports the server result back through the
 * onHandle...Response methods. Login starts from the login button or the keyboard's done action on
 * the password field, and both paths go through onLogin: it validates, disables every input, and
 * passes a map keyed "mailaddress" and "password". The inputs stay disabled until a fail handler
 * re-enables them, or until a success handler closes the dialog through onDone. The display type
 * and startup mode survive recreation through the saved-state bundle. The done, cancel, dismiss
 * and close paths each notify the executor, and the retry flag rides along to onCloseDialog.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.HashMap;

public class LoginUser extends UiDialog {

	/**
	 * Only NONE_SIGNUP makes checkInput require an email address; for the other types only the
	 * password is checked.
	 */
	public enum DisplayTypeOfLogin
	{
		NONE_SIGNUP				,	// 新規登録なしログイン
		INTERIM_REGISTRATION	,	// 仮登録
		REGISTRATION			,	// 登録
	}
	/**
	 * The fragment tag that showDialog uses to refuse a second instance; TAG holds the same text.
	 */
	public static String Tag_LoginUser 	= "LoginUser";
	private static String Key_displayType 	= "DisplayType";
	private static String Key_StartUpMode 	= "StartUpMode";
	public static String TAG = "LoginUser";

	/**
	 * Set to this in onCreateDialog; listeners and response handlers reach the dialog through it,
	 * so it is null until the dialog has been created.
	 */
	LoginUser self;
	//
	DisplayTypeOfLogin	m_displayType	= DisplayTypeOfLogin.NONE_SIGNUP;
	//
    EditText 	m_mailAddress;
    EditText 	m_password;
    UiButton   	m_loginButton;
    UiButton   	m_cancelButton;
    UiButton   	m_retryButton;
    TextView 	m_resetPasswordButton;
    UiSwitch 	m_switch_guideHide;
    //
    boolean m_retry = false;
    boolean m_startUpMode = false;
    //
    public void set_startUpMode(boolean startUpMode) {
		m_startUpMode = startUpMode;
	}
    
	/**
	 * With notRecovery true, onSaveInstanceState flags the dialog for cancellation instead of
	 * reconstruction and closes the executor's dialog.
	 */
	public LoginUser(boolean notRecovery) {
		super();
		_notRecovery = notRecovery;
	}
	public LoginUser() {
		this(false);
	}
	private	boolean			_notRecovery;		// 再生成しない

	///////////////////////////////////////////////////////////////////////////////////////////
    public void showDialog(FragmentManager mgr, DisplayTypeOfLogin displayType) {
		// Returns silently on a null manager or when a fragment with the same tag is already
		// attached, so one manager shows at most one login dialog.
		if (mgr == null) {
			return;
		}
		if (mgr.findFragmentByTag(Tag_LoginUser) != null) {
			return;
		}

		//
		m_displayType = displayType;
		//
    	show(mgr, Tag_LoginUser);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action triggers a login; returning onLogin's result leaves the event to
        // default handling when validation fails.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	return onLogin();
        }
		return false;
	}
	private boolean onLogin()
	{
		// Returns true once input passes validation, even if no executor exists to receive the
		// request; the controls are disabled first so the user cannot submit twice while waiting.
		boolean result = false;
        if (checkInput()){
        	//
        	self.setInputControlEnabled(false);
        	//
			HashMap<String, Object> hashparams = new HashMap<String, Object>();
            hashparams.put("mailaddress", self.getMailaddress());
            hashparams.put("password", m_password.getText().toString());
            //
            CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
            if (executor != null) {
				executor.onClickLoginButton(hashparams);
        	}
            //
            result = true;
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Exactly one of the two base-class flags is written, chosen by _notRecovery.
		if (outState != null) {
			if (_notRecovery == true) {
				outState.putBoolean(Key_CancelDialogFlag, true);
			} else {
				outState.putBoolean(Key_ReconstructDialogFlag, true);
			}
			//
			outState.putInt(Key_displayType, m_displayType.ordinal());
			//
			outState.putBoolean(Key_StartUpMode, m_startUpMode);
			//
			if (_notRecovery == true) {
				CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
				if (executor != null) {
					executor.closeDialog();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A missing key reads as 0, which maps to NONE_SIGNUP; an index outside the enum keeps the
		// current m_displayType.
		if(savedInstanceState != null){
			// 種類
			int displayTypeIndex = savedInstanceState.getInt(Key_displayType);
			if ((displayTypeIndex >= 0) && (displayTypeIndex < DisplayTypeOfLogin.values().length)) {
				m_displayType = DisplayTypeOfLogin.values()[displayTypeIndex];
			}
			//
			m_startUpMode = savedInstanceState.getBoolean(Key_StartUpMode);
		}
		//
		disableAutoDetectTextViewMode();
		//
		mViewId = R.layout.dialog_login_user;
		mTitleId = R.string.MMJID_SIGNIN_LABEL;
		mDone = false;
		mCancel = false;
		//
		self = this;
		//
		setModal(true);
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// Text typed into a previous view of this fragment is copied into the new view, so
		// rebuilding the dialog keeps the user's input; a stored email found below overwrites it.
		String strTemp = "";
		if (m_mailAddress != null) {
			strTemp = 	m_mailAddress.getText().toString();
		}
		m_mailAddress = (EditText)dlg.findViewById(R.id.EditText_Mainaddress);
		if (m_mailAddress != null) {
			m_mailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			m_mailAddress.setText(strTemp);
			m_mailAddress.setHint(R.string.MMJID_DLG_METAMOJIID_DEF_TEXT);
		}
		
		if (m_password != null) {
			strTemp = 	m_password.getText().toString();
		} else {
			strTemp = "";
		}
		m_password = (EditText)dlg.findViewById(R.id.EditText_Password);
		if (m_password != null) {
			// The editor-action listener is attached only to the password field, so pressing done
			// in the email field does not start a login.
			m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_password.setText(strTemp);
			m_password.setOnEditorActionListener(this);
		}

		/*********************************************/
		// 認証ボタン
		/*********************************************/
		m_loginButton = (UiButton) dlg.findViewById(R.id.button_login);
		if (m_loginButton != null) {
			m_loginButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
		        	self.onLogin();
				}
			});
		}

		/*********************************************/
		// キャンセルボタン
		/*********************************************/
		m_cancelButton = (UiButton) dlg.findViewById(R.id.button_cancel);
		if (m_cancelButton != null) {
			// In startup mode the cancel button gets a different title; otherwise the layout's
			// title stays.
			if (m_startUpMode) {
				m_cancelButton.setMainTitle(CmUtils.loadString(R.string.MMJID_SIGNIN_DLG_CANCEL_BTN));
			}
			m_cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
		        	self.onCancel(view);
				}
			});
		}
		
		/*********************************************/
		// パスワードを忘れた
		/*********************************************/
		m_resetPasswordButton = (TextView) dlg.findViewById(R.id.button_forgotpass);
		// The first step runs the forgot-password confirmation with the current email. On success,
		// the inputs are disabled and only the email is sent to the executor, and the reply
		// arrives through the onHandleResetPassword methods. If the user closes that step instead,
		// the inputs are re-enabled.
		if (m_resetPasswordButton != null) {
			m_resetPasswordButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					//
					CabinetUserUtils.forgetPassword(self.getMailaddress(), self.getActivity(), new CabinetUserUtils.OnSuccessListener() {
						@Override
						public void onSuccess() {
							//
				        	self.setInputControlEnabled(false);
							//
							HashMap<String, Object> hashparams = new HashMap<String, Object>();
				            hashparams.put("mailaddress", self.getMailaddress());
				            //
				            CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
				            if (executor != null) {
								executor.onClickForgotPassButton(hashparams);
				        	}
						}
						@Override
						public void onClose() {
							//
				        	self.setInputControlEnabled(true);
						}
					});
				}
			});
		}

		/*********************************************/
		// ZenviTec-IDのリトライボタン
		/*********************************************/
		m_retryButton = (UiButton) dlg.findViewById(R.id.button_createZenviTecID);
		// Retry closes the dialog through the cancel path, with m_retry set first so that
		// onCloseDialog reports true.
		if (m_retryButton != null) {
			m_retryButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					m_retry = true;
		        	self.onCancel(view);
				}
			});
		}

		/*********************************************/
		// ガイドの表示制御
		/*********************************************/
		m_switch_guideHide = (UiSwitch) dlg.findViewById(R.id.switch_guideHide);
		/*********************************************/
		// 保存済みユーザ情報による初期表示
		/*********************************************/
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        // When an email is stored, it is filled in, the third message row is hidden, and focus
        // moves to the password field. User type 4 shows the failed-login message; any type other
        // than 1 or 4 shows the second message and retitles the retry button; type 1 keeps the
        // layout's defaults. With no stored email and no startup mode, the normal message row is
        // hidden instead.
        CsDCUserInfo userinfo = settings.getUserInfo();
		if ((userinfo != null)
			&& (userinfo.email != null)
		) {
			// メールアドレスが設定されている場合
			m_mailAddress.setText(userinfo.email);
			LinearLayout view = (LinearLayout) dlg.findViewById(R.id.LinearLayout_message3);
			{
				view.setVisibility(View.GONE);
			}
			//
			m_password.requestFocus();
			
			// ユーザ種別に応じてメッセージを設定
			if (userinfo.userType == 4)
			{
				TextView textView = (TextView)dlg.findViewById(R.id.TextView_normalMessage);
				textView.setText(R.string.MMJID_SIGNIN_DLG_FAILED_MSG);
			}
			else if (userinfo.userType != 1)
			{
				TextView textView = (TextView)dlg.findViewById(R.id.TextView_normalMessage);
				textView.setText(R.string.MMJID_SIGNIN_DLG_MSG2);
				m_retryButton.setMainTitle(CmUtils.loadString(R.string.MMJID_SIGNIN_DLG_RE_MAKE_BTN));
			}
		} else if (m_startUpMode == false) {
			LinearLayout view = (LinearLayout) dlg.findViewById(R.id.LinearLayout_normalMessage);
			{
				view.setVisibility(View.GONE);
			}
		}
		// The guide-hide switch row is visible only in startup mode, so outside it the switch
		// cannot be turned on and onCancel never stores the hide setting.
		if (m_startUpMode == false) {
			LinearLayout view = (LinearLayout) dlg.findViewById(R.id.LinearLayout_guideHide);
			{
				view.setVisibility(View.GONE);
			}
		}
		
	    // Reports to the executor whether the dialog closed as done, together with the retry flag
	    // set by the retry button.
	    setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
				if (executor != null) {
					executor.onCloseDialog(done, m_retry);
				}
			}
		});
		return dlg;
	}

	@Override
	public void onDone(View view) {
        // The executor is told before the base class closes the dialog.
        CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
        if (executor != null) {
			executor.onDone();
        }
		super.onDone(view);
	}

	/**
	 * Reached from the cancel button and from the retry button. If the guide-hide switch is on,
	 * the stored "ZenviTec_ID_Guide_Hide" setting becomes true before the executor is told of the
	 * cancel.
	 */
	@Override
	public void onCancel(View view) {
		//
		if ((m_switch_guideHide != null) 
			&& (m_switch_guideHide.isChecked()))
		{
	        // true --> OFF
			NtUserDefaults.getInstance().setValue("ZenviTec_ID_Guide_Hide", true);
		}
		//
        CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
        if (executor != null) {
        	executor.onHandleCancelLogin();
        }
		super.onCancel(view);
	}

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The executor is notified after the base class has finished dismissing.
		super.onDismiss(dialog);
		//
        CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
        if (executor != null) {
        	executor.onDismiss();
        }
	}

	/**
	 * At most one message is shown per call. For example, with NONE_SIGNUP, an empty email and an
	 * empty password, only the email message appears. For INTERIM_REGISTRATION with the same
	 * input, the email is not checked and only the password message appears.
	 */
	private boolean checkInput() {
        boolean ret = true; 
        if((m_displayType == DisplayTypeOfLogin.NONE_SIGNUP) &&
           (m_mailAddress.getText().length() <= 0)){
               CabinetUtils.showMsgDialog(getActivity(),
            		   getResources().getString(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL));
               ret = false;
        }
        else{
        	if(m_password.getText().length() <= 0) {
                CabinetUtils.showMsgDialog(getActivity(),
             		   getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
                ret = false;
        	}
        }
		return ret;
	}

	/////////////////////////////////////////////////
	// ログインダイアログ
	/////////////////////////////////////////////////
	// メールアドレスの値を取得
	private String getMailaddress()
	{
		// Returns the raw field text without trimming, so surrounding spaces are sent as typed.
		return m_mailAddress.getText().toString();
	}

	// Ｍｅｔａ　Ｍｏｊｉ　ＩＤサービスのログインに失敗
	public boolean onHandleLoginResponseFail(CsLoginResponse response) {
		//
		CabinetUserUtils.analiseCabinetUserError(getActivity(), response);
		//
        self.setInputControlEnabled(true);
		//
		return true;
	}

	// Ｍｅｔａ　Ｍｏｊｉ　ＩＤサービスのログインに成功
	public boolean onHandleLoginResponseSuccess(CsLoginResponse response) {
		//
        self.onDone(m_loginButton);
		//
		return true;
	}

	// パスワード再設定に失敗
	public boolean onHandleResetPasswordFail(CsResetPasswordResponse response) {
        // Re-enables the inputs that were disabled when the reset request was sent.
        self.setInputControlEnabled(true);
		//
        CabinetUserUtils.analiseCabinetUserError(getActivity(), response);
		//
		return true;
	}

	// パスワード再設定に成功
	public boolean onHandleResetPasswordSuccess(CsResetPasswordResponse response) {
        // A successful reset leaves the dialog open with its inputs enabled and only shows a
        // confirmation message.
        self.setInputControlEnabled(true);
        CabinetUtils.showMsgDialog(getActivity(),
        		getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
        //
		return true;
	}

	/////////////////////////////////////////////////
	// 制御
	/////////////////////////////////////////////////
	private void setInputControlEnabled(boolean bEnabled) {
		// Toggles all six inputs together; the guide-hide switch stays untouched.
		m_mailAddress.setEnabled(bEnabled);	
		m_password.setEnabled(bEnabled);
		//
		m_loginButton.setEnabled(bEnabled);
		m_cancelButton.setEnabled(bEnabled);
		m_retryButton.setEnabled(bEnabled);
		//
		m_resetPasswordButton.setEnabled(bEnabled);
	}
}
