/*
 * Shows a dialog where the cabinet user changes their password or asks for a password reset. Each
 * of the three password fields copies its text into a ChangePasswordParam on every edit, and that
 * holder is saved with the instance state and restored from it, so typed text survives
 * re-creation. The change button validates the input, disables the controls and sends the old and
 * new passwords to the user manager asynchronously; the reset link sends the stored user's email
 * instead. Both callbacks run their UI work on the UI thread and reach the dialog only through the
 * static _instance, which the constructor sets and onDismiss clears, so a dismissed dialog gets no
 * results.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * Only one dialog is tracked at a time: whichever ChangePassword was constructed last is held in
 * _instance, and the callbacks use that instance, not the object that started the request.
 */
public class ChangePassword extends UiDialog{
	EditText m_nowPassword;
	EditText m_newPassword;
	EditText m_newPasswordConfirm;
	UiButton m_entryButton;
	TextView m_forgotPassButton;
	/**
	 * Holds the latest text of each field; onCreateDialog replaces it with the restored copy when
	 * saved state exists, and onSaveInstanceState writes it out under TAG.
	 */
	ChangePasswordParam _param = new ChangePasswordParam();
	
	/**
	 * Also used as the Bundle key for _param.
	 */
	public static String TAG = "ChangePassword";
	

	private static ChangePassword		_instance = null;
	/**
	 * Returns the live dialog or creates one; because the constructor also records itself, a
	 * dialog the framework creates during re-creation becomes the instance too.
	 */
	public static ChangePassword getInstance()
	{
		if( _instance == null ){
			_instance = new ChangePassword();
		}
		return _instance;
	}
	public ChangePassword(){
		_instance = this;
	}
	
	/**
	 * Set in onCreateDialog so the anonymous listeners can call back into this dialog; it is null
	 * until then.
	 */
	ChangePassword self;
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// With the static reference cleared, later network callbacks find null and skip their UI
		// work.
		_instance = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On re-creation the saved holder replaces the new empty one before the fields are filled,
		// so the fields show the restored text.
		if (savedInstanceState != null) {
			_param = savedInstanceState
					.getParcelable(TAG);
		}
		
        // These fields are set before super.onCreateDialog is called, and the findViewById lookups
        // below search the dialog it returns.
        mViewId  	= R.layout.dialog_systemoption_changepassword;
        mTitleId	= R.string.SystemOption_CabinetUser_ChangePassword;
        mDone = false;
        mCancel = false;
        mBack = true;
        self = this;
        
        Dialog dlg = super.onCreateDialog(savedInstanceState);

		// 現在のパスワード
        String strTemp;
		// A null value, as on first creation or for a field never edited, shows as an empty box.
		if (_param.nowPassword != null) {
			strTemp = _param.nowPassword;
		} else {
			strTemp = "";
		}
		
		m_nowPassword = (EditText)dlg.findViewById(R.id.EditText_Now_Password);
        // Each widget is wired only if the layout contains it; setText runs before the watcher is
        // attached, so filling in restored text does not trigger a write back.
        if( m_nowPassword != null ){
        	m_nowPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        	m_nowPassword.setText(strTemp);
        	m_nowPassword.addTextChangedListener(new TextWatcher() {
    			@Override
    			public void afterTextChanged(Editable s) {
    			}

    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			}

    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {
    				// Copies the whole current text after each change, so _param always matches
    				// the field when state is saved.
    				_param.nowPassword = m_nowPassword.getText().toString();
    			}
    		});
        }

		// 新しいパスワード
		if (_param.newPassword != null) {
			strTemp = _param.newPassword;
		} else {
			strTemp = "";
		}
		
		m_newPassword = (EditText)dlg.findViewById(R.id.EditText_New_Password);
        if( m_newPassword != null ){
        	m_newPassword.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        	m_newPassword.setText(strTemp);
        	m_newPassword.addTextChangedListener(new TextWatcher() {
        		@Override
        		public void afterTextChanged(Editable s) {
        		}

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        		}

        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count) {
        			_param.newPassword = m_newPassword.getText().toString();
        		}
        	});
        }

 		// 確認のため、新しいパスワード（再入力）
		if (_param.newPasswordConfirm != null) {
			strTemp = _param.newPasswordConfirm;
		} else {
			strTemp = "";
		}
		
		m_newPasswordConfirm = (EditText)dlg.findViewById(R.id.EditText_New_Password_Confirm);
        if( m_newPasswordConfirm != null ){
        	m_newPasswordConfirm.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        	m_newPasswordConfirm.setText(strTemp);
        	m_newPasswordConfirm.addTextChangedListener(new TextWatcher() {
        		@Override
        		public void afterTextChanged(Editable s) {
        		}

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        		}

        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count) {
        			_param.newPasswordConfirm = m_newPasswordConfirm.getText().toString();
        		}
        	});
        }

        m_entryButton = (UiButton)dlg.findViewById(R.id.button_changepassword);
        if( m_entryButton != null ){
        	m_entryButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// checkInput shows its own message when it fails, so a false result leaves the
        			// dialog unchanged and the controls enabled.
        			if (checkInput()) {
				        // 動作中は入力とOKボタンを無効にする
				        self.setInputControlEnabled(false);

				        ChangePasswordCallback callback = new ChangePasswordCallback();
				        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
				        // The request carries only the new and the current password; the
				        // confirmation field is used only by checkInput.
				        CsChangePasswordParam param = new CsChangePasswordParam();
						
        				param.passwordNew = m_newPassword.getText().toString();
        				param.passwordOld = m_nowPassword.getText().toString();

				        // The result arrives in ChangePasswordCallback.callBack. On failure it
				        // enables the controls again; on success it shows a message whose OK
				        // button dismisses the dialog.
				        mgr.changePasswordAsync(param,
				                                CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
				                                self.getActivity(), callback);
        			}

        		}
        	});
        }
        
        m_forgotPassButton = (TextView)dlg.findViewById(R.id.dlg_chgpass_forget_text);
        if ( m_forgotPassButton != null ) {
        	m_forgotPassButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	        			// 動作中は入力とOKボタンを無効にする
				        self.setInputControlEnabled(false);
				        
						ForgotPassCallback callback = new ForgotPassCallback();
						CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
						CsResetPasswordParam param = new CsResetPasswordParam();
						// The reset goes to the email of the user stored in the system settings,
						// not to anything typed in the dialog; the controls stay disabled until
						// ForgotPassCallback runs.
						CsDCUserInfoSettings us = CsDCUserInfoSettings.getInstanceFromSystemSettings();
						CsDCUserInfo ui = us.getUserInfo();
						param.email = ui.email;
				        
				        mgr.resetPassword(param,
				                                CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
				                                self.getActivity(), callback);
					}
        		}
        	);
        }
        
        return dlg;
   }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreateDialog reads this back with the same TAG key.
		outState.putParcelable(TAG, _param);
	}

	/**
	 * A Parcelable copy of the three field values. writeToParcel and the Parcel constructor must
	 * keep the same order (now, new, confirm), or restored values land in the wrong fields.
	 */
	public static class ChangePasswordParam implements Parcelable{
		public String nowPassword;
		public String newPassword;
		public String newPasswordConfirm;
		
		public ChangePasswordParam(Parcel in){
			nowPassword = in.readString();
			newPassword = in.readString();
			newPasswordConfirm = in.readString();
		}
		public static final Creator<ChangePasswordParam> CREATOR = 
		new Creator<ChangePasswordParam>() {

			@Override
			public ChangePasswordParam createFromParcel(Parcel in) {
				return new ChangePasswordParam(in);
			}

			@Override
			public ChangePasswordParam[] newArray(int size) {
				return new ChangePasswordParam[size];
			}
		};

		public ChangePasswordParam(){

		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg) {
			out.writeString(nowPassword);
			out.writeString(newPassword);
			out.writeString(newPasswordConfirm);
		}
	}
    /**
     * Checks in order and stops at the first failure, showing one message: empty current password,
     * empty new password, new password length outside 8 to 64 characters, then a new password that
     * differs from the confirmation. For example, a 7-character new password fails the length test
     * before the confirmation is compared, while 8 and 64 characters both pass. An empty
     * confirmation fails as a mismatch, because by then the new password has at least 8
     * characters.
     */
    private boolean checkInput()
    {
		boolean ret = true;
		if (m_nowPassword.getText().length() <= 0) {
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			ret = false;
		} else if (m_newPassword.getText().length() <= 0) {
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			ret = false;
		} else if (m_newPassword.getText().length() < 8 || m_newPassword.getText().length() > 64){
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_New_Pass));
			ret = false;
		} else if (!m_newPassword.getText().toString().equals(m_newPasswordConfirm.getText().toString())){
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Failed_Password));
			ret = false;
		}
		return ret;
    }

    /**
     * Handles the change result and does every UI step through safeRunOnUIThread.
     */
    private class ChangePasswordCallback implements ICsCloudServiceExecutorCallBack
    {
        public ChangePasswordCallback()
        {
        }

        @Override
        public void callBack(final CsResponseBaseAbstract csResponse)
        {
            boolean ret = false;

            // Only a non-null response with NO_ERROR counts as success; a null response goes to
            // the error branch along with the other failures.
            if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                ret = true;
            }

            if (ret) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                   @Override
                   public void run()
                   {
                       // Reads _instance when the runnable runs, not when the request was made, so
                       // a dialog dismissed in the meantime is skipped. The activity is checked as
                       // well, because the dialog may be detached.
                       final ChangePassword current = _instance;
                       if (current == null || current.getActivity() == null) {
                           return;
                       }
                       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(), R.style.UiAlertDialogTheme);
                       alertDialogBuilder.setMessage(current.getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_1));
                       alertDialogBuilder.setPositiveButton(current.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id)
                           {
                               // OK dismisses whichever ChangePassword is current, if any, not
                               // necessarily the one that sent the request.
                               ChangePassword pasDialog = _instance;
                               if (pasDialog != null) pasDialog.dismiss();
                           }
                       });
                       alertDialogBuilder.setCancelable(true);
                       // The success message is a separate UiAlertDialog shown through the
                       // activity's fragment manager; the controls stay disabled, since OK
                       // dismisses the dialog.
                       UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                       alertDialog.show(current.getActivity().getFragmentManager(), "ChangePassword_showMsgDialog");
                	}}
                );
            } else {
            	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                	@Override
                	public void run()
                	{
                		ChangePassword pasDialog = _instance;
                		if (pasDialog == null) {
                			return;
                		}
                		// Reports the failure, then enables the controls again so the user can
                		// retry.
                		CabinetUserUtils.analiseCabinetUserError(pasDialog.getActivity(), csResponse);
				        pasDialog.setInputControlEnabled(true);
                	}}
               );
           }
        }
    }
    
    /**
     * Same flow as ChangePasswordCallback, except that success leaves the dialog open: OK on the
     * message only enables the controls again.
     */
    private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack
    {
        public ForgotPassCallback()
        {
        }

        @Override
        public void callBack(final CsResponseBaseAbstract csResponse)
        {
        	boolean ret = false;
        	
        	if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                ret = true;
            }
        	
        	if (ret) {
	        	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		        	@Override
		            public void run()
		        	{
		            	final ChangePassword current = _instance;
		            	if (current == null || current.getActivity() == null) {
		            		return;
		            	}
		            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(),R.style.UiAlertDialogTheme);
		            	alertDialogBuilder.setMessage( current.getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2) );
		            	alertDialogBuilder.setPositiveButton( current.getResources().getString(R.string.Msg_OK),
						new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog,int id)
		            		{
		            			ChangePassword pasDialog = _instance;
		            			if (pasDialog != null) pasDialog.setInputControlEnabled(true);
		            		}
		            	});
		            	alertDialogBuilder.setCancelable(true);
		            	UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		            	alertDialog.show(current.getActivity().getFragmentManager(), "ForgotPass_showMsgDialog");
		        	}
		        });
        	} else {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                   @Override
                   public void run()
                   {
                       ChangePassword pasDialog = _instance;
                       if (pasDialog == null) {
                           return;
                       }
                       
                       // CANCEL_FROM_USER is not reported here. Input is still enabled again in
                       // every failure case.
                       if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.CANCEL_FROM_USER)
                    	   CabinetUserUtils.analiseCabinetUserError(pasDialog.getActivity(), csResponse);
                       
                       pasDialog.setInputControlEnabled(true);
                	}}
               );
            }
        }
    }
    
    /**
     * Switches all five controls together. All of them must have been found in onCreateDialog,
     * because they are used here without null checks.
     */
    private void setInputControlEnabled(boolean bEnabled)
    {
        m_nowPassword.setEnabled(bEnabled);
        m_newPassword.setEnabled(bEnabled);
        m_newPasswordConfirm.setEnabled(bEnabled);
        m_entryButton.setEnabled(bEnabled);
        m_forgotPassButton.setEnabled(bEnabled);
    }
}
