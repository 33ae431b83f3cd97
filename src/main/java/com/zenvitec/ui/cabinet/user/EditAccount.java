/*
 * Shows an account-editing dialog with nickname, mail address and password fields, a locale button
 * and a forgot-password link. Text watchers copy each field into an EditAccountParam, which is
 * saved in onSaveInstanceState and restored in onCreateDialog, so a recreated dialog refills its
 * fields instead of asking the server again. On first creation the controls are disabled and user
 * info is fetched; GetUserInfoCallback fills the fields, marks the param as read and re-enables
 * them. Submitting validates the input and sends the updated user info, and the link requests a
 * password reset. Each callback posts its work through CmTaskManager.safeRunOnUIThread and reaches
 * the dialog through the static _instance, which onDismiss clears so late responses are dropped.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/* ============================================================
 * EditAccount
 * ============================================================
 */
public class EditAccount extends UiDialog {

	/**
	 * TAG is also the Bundle key under which _param is saved and restored.
	 */
	public static String TAG = "EditAccount";
	/**
	 * Holds the most recently constructed instance; the network callbacks reach the live dialog
	 * through it, and do nothing once onDismiss has cleared it.
	 */
	private static EditAccount _instance = null;
	/**
	 * Set in onCreateDialog so the anonymous click listeners can call the dialog's private
	 * methods.
	 */
	EditAccount _this = null;
	
	/**
	 * Form state that the text watchers update on each edit; once isReadFlg is true the fields are
	 * filled from it rather than from the server.
	 */
	public EditAccountParam _param = new EditAccountParam();
	
	EditText m_nickname;
	EditText m_mailAddress;
	EditText m_password;
	UiButton m_localeButton;
	/**
	 * Locale key currently chosen; it is looked up in m_locales for the button subtitle and sent
	 * as userinfo.locale on submit.
	 */
	String m_locale;
	TextView m_forgotPassButton;
	UiButton m_entryButton;
	/**
	 * Maps locale keys to display titles, loaded from the "dc_supported_locale" dictionary; when
	 * it is null no subtitle can be found.
	 */
	Map<String, Object> m_locales;
	
	/**
	 * Each new instance replaces any earlier one as the current dialog that the callbacks see.
	 */
	public EditAccount(){
		_instance = this;
	}

	/**
	 * Returns the current dialog, or builds a new, never-shown one if the last was dismissed.
	 */
	public static EditAccount getInstance(){
		if(_instance == null){
			_instance = new EditAccount();
		}
		return _instance;
	}
	
	
    /* (non-Javadoc)
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
    	// Clearing after the base dismissal lets pending callbacks see that the dialog is gone and
    	// return early.
    	_instance = null;
    }
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState){

		// Restoring the saved param before the views are built lets a recreated dialog show the
		// values already typed.
		if(savedInstanceState != null){
			_param = (EditAccountParam)savedInstanceState.getParcelable(TAG);
		}
		
    	// These settings configure the base UiDialog and must be set before super.onCreateDialog
    	// builds the dialog.
    	mViewId = R.layout.dialog_systemoption_editaccount;
    	mTitleId = R.string.MMJID_CABINET_USER_SYSOP_EDIT_ACCOUNT;;
		mDone = false;
		mCancel = false;
		mBack = true;

		_this = this;

		// 言語データ取得
		NtSysInfoManager.updateStateAsync();
		this.m_locales = NtSysInfoManager.GetDictionaryData( "dc_supported_locale");

		
		// ボタンを作成します。

    	Dialog dlg = super.onCreateDialog(savedInstanceState);
    	
    	// Each field gets its saved value once the param has been read, otherwise an empty string
    	// until the user info arrives.
    	String strTemp;
    	
    	if(_param.isReadFlg){
    		strTemp = _param.nickname;
    	}else{
    		strTemp = "";
    	}
		// ニックネーム
		m_nickname = (EditText) dlg.findViewById(R.id.EditText_Nickname);
		if ( m_nickname != null ) {
			m_nickname.setText(strTemp);
			m_nickname.setHint(R.string.MMJID_MAKE_DLG_NICKNAME_DEF_TEXT);
			m_nickname.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Reads the whole field text, so _param always holds the full current value
					// rather than just the changed part.
					_param.nickname = m_nickname.getText().toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
    	if(_param.isReadFlg){
    		strTemp = _param.mailAddress;
    	}else{
    		strTemp = "";
    	}
		// メールアドレス
		m_mailAddress = (EditText) dlg.findViewById(R.id.EditText_Mainaddress);
		if ( m_mailAddress != null ) {
			m_mailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			m_mailAddress.setText(strTemp);
			m_mailAddress.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					_param.mailAddress = m_mailAddress.getText().toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

    	if(_param.isReadFlg){
    		strTemp = _param.password;
    	}else{
    		strTemp = "";
    	}
		// パスワード
		m_password = (EditText) dlg.findViewById(R.id.EditText_Password);
		if ( m_password != null ){
			m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_password.setText(strTemp);
			m_password.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					_param.password = m_password.getText().toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		// 言語設定
		m_localeButton = (UiButton)dlg.findViewById(R.id.dlg_editaccount_locale_button);
		String strCurLocale;
		// 初期値取得
		if(_param.isReadFlg){
			strCurLocale = _param.locale;
		}else{
			strCurLocale = null;
		}
		m_locale = strCurLocale;
		if(m_localeButton != null){
			// A subtitle is set only when a restored locale exists; otherwise the button keeps its
			// layout default until user info loads.
			if(strCurLocale != null && strCurLocale != ""){
				m_localeButton.setSubTitle(getLocaleTitle());
			}
			m_localeButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ポップアップを開く
					Fragment oldFragment = getFragmentManager().findFragmentByTag("SelectLocale");
					if(oldFragment == null){
						// The picker gets the locale map and the current key; the closed listener
						// here does nothing, so the choice is applied only through setLocale.
						SelectLocale popup = new SelectLocale(m_locales, m_locale);
						popup.setOnClosedListener( new UiDialog.OnClosedListener() {
							@Override
							public void onDialogClosed(String fragmentId, Bundle bundle, boolean isOKClosed) {
							}
						});
						popup.show(getFragmentManager(), "SelectLocale");
					}
				}
			});
		}

		m_entryButton = (UiButton) dlg.findViewById(R.id.button_editaccount);
		if(m_entryButton != null){
			m_entryButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Controls are disabled only after validation passes; EditAccountCallback
					// re-enables them on failure.
					if(checkInput() == true){
						_this.setInputControlEnabled(false);
						EditAccountCallback callback = new EditAccountCallback();
			    		CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
			    		
			    		// Starts from the cached user info and overwrites only the four edited
			    		// values, so the record's other fields keep their cached values.
			    		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			    		CsDCUserInfo userinfo = settings.getUserInfo();
			    		
			    		userinfo.email = m_mailAddress.getText().toString();
			    		userinfo.password = m_password.getText().toString();
			    		userinfo.nickname = m_nickname.getText().toString();
			    		userinfo.locale = m_locale;
			    		
			    		mgr.updateUserToServerAndCache(userinfo, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _this.getActivity(), callback);
					}
				}
			});
		}
		
		m_forgotPassButton = (TextView) dlg.findViewById(R.id.dlg_text_editaccount);
		if(m_forgotPassButton != null){
			m_forgotPassButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The reset uses the email from the cached user info, not the text currently
					// in the mail field.
					_this.setInputControlEnabled(false);
					ForgotPassCallback callback = new ForgotPassCallback();
		    		CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
		    		
		    		CsResetPasswordParam param = new CsResetPasswordParam();
		    		
		    		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		    		CsDCUserInfo userinfo = settings.getUserInfo();
		    		
		    		param.email = userinfo.email;
		    		
		    		mgr.resetPassword(param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _this.getActivity(), callback);
				}
			});
		}

		// Only a dialog without loaded data fetches user info; it stays disabled until
		// GetUserInfoCallback succeeds, and the error path does not re-enable it.
		if(_param.isReadFlg == false){
	   		// ユーザ情報取得
			CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
			CsGetUserInfoParam param = new CsGetUserInfoParam();
	   		GetUserInfoCallback getusercallback = new GetUserInfoCallback();
	   		mgr.getUserInfo(param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, getusercallback);
	   		
			if ( m_locales != null ){ 
				Set<String> setSet  = m_locales.keySet();
				Iterator<String> setIt = setSet.iterator();
	
				while(setIt.hasNext()) {
					String strLocale = setIt.next();
					if (strLocale.equals(strCurLocale) == true) {
						m_localeButton.setSubTitle((String)m_locales.get(strLocale));
						break;
					}
				}
			}
	   		setInputControlEnabled(false);
		}
		
		return dlg;
	}
    
   @Override
   public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   // Stored under TAG so that onCreateDialog can read it back when the dialog is recreated.
	   outState.putParcelable(TAG, _param);
   }

	/**
	 * Updates the subtitle and _param together so the choice survives recreation; m_localeButton
	 * is used without a null check, so it must have been found in onCreateDialog.
	 */
	public void setLocale(String locale) {

		m_locale = locale;
		m_localeButton.setSubTitle(getLocaleTitle());
		_param.locale = m_locale;
	}

	/**
	 * Scans the keys for one equal to m_locale and returns its title; for example m_locale "en"
	 * with map {"en" → "English"} gives "English". It returns "" when the map is null, m_locale is
	 * null or no key matches.
	 */
	private String getLocaleTitle(){
		
		String result = "";
		if(this.m_locales != null){
			Set<String> setSet  = m_locales.keySet();
			Iterator<String> setIt = setSet.iterator();
	
			while(setIt.hasNext()) {
				String strLocale = setIt.next();
				if (strLocale.equals(m_locale) == true) {
					result = (String)m_locales.get(strLocale);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks run in order and only the first failure shows a message. The nickname is optional:
	 * empty passes, but 1 character or more than 100 fails. Mail and password must be non-empty,
	 * and the password length must be from 8 to 64 inclusive: 7 and 65 fail, while 8 and 64 pass.
	 */
	private boolean checkInput(){
		
		boolean bRet = true;
		
		if(m_nickname.getText().length() > 0
				&&(m_nickname.getText().length() < 2 || m_nickname.getText().length() >100)){
			CabinetUtils.showMsgDialog(this.getActivity(),this.getResources().getString(R.string.Cabinet_User_Msg_Faild_Nickname_Count));
			bRet = false;
		}else if(m_mailAddress.getText().length() <= 0){
			CabinetUtils.showMsgDialog(this.getActivity(),this.getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Email));
			bRet = false;
		}else if(m_password.getText().length() <= 0){
			CabinetUtils.showMsgDialog(this.getActivity(),this.getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			bRet = false;
		}else if(m_password.getText().length() < 8
				|| m_password.getText().length() > 64){
			CabinetUtils.showMsgDialog(this.getActivity(),this.getResources().getString(R.string.Cabinet_User_New_Pass));
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Expects all six views to have been found in onCreateDialog; a missing one would throw here.
	 */
	private void setInputControlEnabled(boolean bEnabled){
		
		m_nickname.setEnabled(bEnabled);
		m_mailAddress.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
		m_localeButton.setEnabled(bEnabled);
		m_entryButton.setEnabled(bEnabled);
		m_forgotPassButton.setEnabled(bEnabled);
	}
	
	/**
	 * On failure it reports the error and re-enables the controls so the user can retry; on
	 * success it shows a confirmation whose OK button dismisses the edit dialog.
	 */
	private class EditAccountCallback implements ICsCloudServiceExecutorCallBack{

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			
			if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// Reads _instance when the task runs rather than capturing a dialog, so a
						// response that arrives after dismissal is ignored.
						EditAccount editDialog = _instance;
						if(editDialog == null){
							return;
						}
						CabinetUserUtils.analiseCabinetUserError(editDialog.getActivity(), csResponse);
						editDialog.setInputControlEnabled(true);
					}
				});
			} else {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						final EditAccount current = _instance;
						// The activity is checked as well because the alert builder and the
						// fragment manager both need an attached activity.
						if(current == null || current.getActivity() == null){
							return;
						}
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(),R.style.UiAlertDialogTheme);
						
				        alertDialogBuilder.setMessage(current.getResources().getString(R.string.SystemOption_Msg_CabinetUser_EditAccount_Success));
				        //メッセージ	                    
				        alertDialogBuilder.setPositiveButton(current.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
			        			// Looked up again on click, since the edit dialog may have been
			        			// dismissed while the confirmation was showing.
			        			EditAccount editDialog = _instance;
			        			if(editDialog != null) editDialog.dismiss();
							}});
		
				        alertDialogBuilder.setCancelable(true);
		
				        UiAlertDialog alertDialog = new UiAlertDialog( alertDialogBuilder );
				        alertDialog.show( current.getActivity().getFragmentManager(), "EditAccount_showMsgDialog" );
					}
				});
			}
		}

	}

	/**
	 * Unlike EditAccountCallback, a successful reset leaves the edit dialog open; the OK button
	 * only re-enables its controls.
	 */
	private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack{

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			
			if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						EditAccount editDialog = _instance;
						if(editDialog == null){
							return;
						}
						// CANCEL_FROM_USER is deliberately passed over with no message, but the
						// controls are still re-enabled.
						if(csResponse != null
								&& csResponse.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER){
							// スルー
						}else{
							CabinetUserUtils.analiseCabinetUserError(editDialog.getActivity(), csResponse);
						}
						editDialog.setInputControlEnabled(true);
					}
				});
			} else {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						final EditAccount current = _instance;
						if(current == null || current.getActivity() == null){
							return;
						}
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(),R.style.UiAlertDialogTheme);
						
				        alertDialogBuilder.setMessage(current.getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
				        //メッセージ	                    
				        alertDialogBuilder.setPositiveButton(current.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
			        			EditAccount editDialog = _instance;
			        			if(editDialog != null) editDialog.setInputControlEnabled(true);
							}});
		
				        alertDialogBuilder.setCancelable(true);
		
				        UiAlertDialog alertDialog = new UiAlertDialog( alertDialogBuilder );
				        alertDialog.show( current.getActivity().getFragmentManager(), "ForgotPass_showMsgDialog" );
					}
				});
			}
		}

	}

	/**
	 * The success path does not read the response; it loads the user info from system settings,
	 * fills the fields and copies the values into _param.
	 */
	private class GetUserInfoCallback implements ICsCloudServiceExecutorCallBack{

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			
			if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						EditAccount editDialog = _instance;
						if(editDialog == null){
							return;
						}
						CabinetUserUtils.analiseCabinetUserError(editDialog.getActivity(), csResponse);
					}
				});
			} else {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {

						EditAccount editDialog = _instance;
						if(editDialog == null){
							return;
						}
			    		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			    		CsDCUserInfo userinfo = settings.getUserInfo();
			    		
						m_nickname.setText(userinfo.nickname);
						m_mailAddress.setText(userinfo.email);
						// m_locale must be set before getLocaleTitle runs below, because the title
						// lookup uses it.
						m_locale = userinfo.locale;

						// ボタンを有効化する
						m_localeButton.setEnabled(true);
						// ローケーション設定
						m_localeButton.setSubTitle(getLocaleTitle());
						
						editDialog._param.nickname = userinfo.nickname;
						editDialog._param.mailAddress = userinfo.email;
						// savePass, autoSync and cellular have no fields in this form but are kept
						// in the param and carried through the parcel.
						editDialog._param.savePass = userinfo.autologin;
						editDialog._param.locale = userinfo.locale;
						editDialog._param.autoSync = userinfo.autoSync;
						editDialog._param.cellular = userinfo.syncWithCellular;
						// Set after the other values so that a restored param counts as loaded
						// only when it is complete; a recreated dialog then skips the fetch.
						editDialog._param.isReadFlg = true;

						// The fetch path disabled every control, so success re-enables all of
						// them, the locale button included.
						editDialog.setInputControlEnabled(true);
					}
				});
			}
		}

	}

	/**
	 * Parcelable copy of the form state; the password is written into the parcel along with the
	 * other strings.
	 */
	public static class EditAccountParam implements Parcelable{

		public boolean isReadFlg = false;
		
		public String nickname;
		public String mailAddress;
		public String password;
		public String locale; 
		public boolean savePass;
		public boolean autoSync;
		public boolean cellular;
		
		public EditAccountParam(){
			
		}

		/**
		 * Must read in exactly the order writeToParcel writes: a one-element boolean array, four
		 * strings, then a three-element boolean array. readBooleanArray requires the array length
		 * to match the length that was written.
		 */
		public EditAccountParam(Parcel in) {
			boolean[] val = new boolean[1];
			in.readBooleanArray(val);
			this.isReadFlg = (val[0]);

			this.nickname = in.readString();
			this.mailAddress = in.readString();
			this.password = in.readString();
			this.locale = in.readString();

			boolean[] val2 = new boolean[3];
			in.readBooleanArray(val2);
			this.savePass = val2[0];
			this.autoSync = val2[1];
			this.cellular = val2[2];
			
		}

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flg) {
	    	// Produces the layout: isReadFlg in a one-element array, then nickname, mailAddress,
	    	// password and locale, then savePass, autoSync and cellular in a three-element array.
	    	boolean[] val = new boolean[1];
	    	val[0] = this.isReadFlg;
	    	out.writeBooleanArray(val);

	    	out.writeString(this.nickname);
	    	out.writeString(this.mailAddress);
	    	out.writeString(this.password);
	    	out.writeString(this.locale);
	    	
	    	boolean[] val2 = new boolean[3];
	    	val2[0] = this.savePass;
	    	val2[1] = this.autoSync;
	    	val2[2] = this.cellular;
	    	out.writeBooleanArray(val2);
	    }

	    /**
	     * Bundle.getParcelable uses CREATOR to rebuild the param in onCreateDialog.
	     */
	    public static final Parcelable.Creator<EditAccountParam> CREATOR
        = new Parcelable.Creator<EditAccountParam>() {
				public EditAccountParam createFromParcel(Parcel in) {
					return new EditAccountParam(in);
				}
	
				public EditAccountParam[] newArray(int size) {
					return new EditAccountParam[size];
				}
			};

	}
}
