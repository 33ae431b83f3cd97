/*
 * Lets the user withdraw their cabinet account after entering a password and confirming, or ask
 * the service to reset the password for the email held in the stored user info. Each action
 * disables the dialog's inputs and starts a CsDigitalCabinetUserManager call with a callback. Each
 * callback posts its result handling to the UI thread. The static _instance tracks the live
 * dialog: the constructor sets it and onDismiss clears it, so callbacks that arrive after a
 * dismiss find null and skip the dialog-bound steps. The typed password is mirrored into a
 * Parcelable param, which onSaveInstanceState writes under TAG.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.CabinetUserAccount;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class WithdrawalUser extends UiDialog {
	/**
	 * Used as the Bundle key under which onSaveInstanceState stores _param.
	 */
	public static String TAG = "WithdrawalUser";	
	
	/**
	 * Latest constructed dialog, or null once it is dismissed; the callbacks' UI steps read it
	 * when they run rather than relying on the object that started the request.
	 */
	private static WithdrawalUser _instance = null;

    WithdrawalUser _this;
	WithdrawalUserParam _param = new WithdrawalUserParam();

	TextView		m_forgotPassButton;
	EditText		m_password;
	Button			m_withdrawalButton;
	CabinetUserAccount		m_parentDialog;

	public WithdrawalUser() {		
		super();

		// Registers every new dialog, replacing any earlier one.
		_instance = this;
	}
	/**
	 * Returns the registered dialog or creates one; the constructor registers the new one itself,
	 * so the next call returns the same object.
	 */
	public static WithdrawalUser getInstance() {
		if (_instance == null) { 
			_instance = new WithdrawalUser(); 
		}
		return _instance; 
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cleared after the framework dismiss so pending callbacks see null and show no messages
		// for a closed dialog.
		super.onDismiss(dialog);
		
		// Forget this instance
		_instance = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		// Specify dialog properties		
		mViewId = R.layout.dialog_systemoption_withdrawal;	
		mTitleId = R.string.MMJID_DEL_ID_DLG_TITLE;
		mDone = false;
		mCancel = false;
		mBack = true;
		
		// Kept so the anonymous listeners below can reach the dialog, since their own this is the
		// listener.
		_this = this;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// A null password becomes "" so the field always gets a string.
		String initialPassword = (_param.password != null) ? (_param.password) : ("");
		
		// パスワードを設定
		m_password = (EditText)dlg.findViewById(R.id.EditText_Password);
	    if (m_password != null){
	    	// Typed characters are masked.
	    	m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	m_password.setText(initialPassword);
	    	// Every edit copies the whole current text into _param.password, keeping the saved
	    	// state equal to the field.
	    	m_password.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					_param.password = m_password.getText().toString();
				}
	    		
	    	});
	    }
		
	    // Each view is looked up and wired only if present, but setInputControlEnabled and
	    // checkInput use these fields without null checks.
	    m_withdrawalButton = (Button)dlg.findViewById(R.id.button_withdrawal);
		if (m_withdrawalButton != null) {
			m_withdrawalButton.setAllCaps(false);
			m_withdrawalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An empty field shows a message and no confirmation appears.
					if (checkInput()) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
						alertDialogBuilder.setMessage(getResources().getString(R.string.MMJID_DEL_ALERT_MSG));
						alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// 操作を無効にする
								_this.setInputControlEnabled(false);
								
								// The Yes handler reads the password from the field at that
								// moment, not from _param; controls stay disabled until
								// WithdrawalCallback runs.
								final WithdrawalCallback callback = new WithdrawalCallback();
								final CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
								mgr.withdrawAsync(m_password.getText().toString(), CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _this.getActivity(), callback);
								
							}
						});
						// Cancelling the confirmation sends nothing, and the controls stay enabled
						// because only the Yes handler disables them.
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Msg_NO), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// nothing ...
							}
						});						
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show(getActivity().getFragmentManager(), "Withdrawal_showMsgDialog");
					}
				}
			});
		}
	    
		// パスワードを忘れた
		m_forgotPassButton = (TextView)dlg.findViewById(R.id.dlg_forget_text);
		if (m_forgotPassButton != null) {
			m_forgotPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 操作を無効にする
					_this.setInputControlEnabled(false);
					final ForgotPassCallback callback = new ForgotPassCallback();
					CsDigitalCabinetUserManager mgr = (new CsDigitalCabinetUserManager());
					
					CsResetPasswordParam param = new CsResetPasswordParam();
					// The reset request carries only the email taken from the stored user info;
					// the typed password is not used here.
					CsDCUserInfoSettings settings =CsDCUserInfoSettings.getInstanceFromSystemSettings();
					CsDCUserInfo userinfo = settings.getUserInfo();
					
					param.email = userinfo.email;
					
					mgr.resetPassword(param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, _this.getActivity(), callback);
				}
			});
		}    
		
		return dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(TAG, _param);
	}
	
	/**
	 * Only an empty field is rejected; any other text passes, for example a single space has
	 * length 1 and is accepted.
	 */
	private boolean checkInput()	{
		
		boolean ret = true;
		
		if(m_password.getText().length() <= 0){
			CabinetUtils.showMsgDialog(
					getActivity(), 
					getResources().getString( R.string.Cabinet_User_Msg_Register_Input_Password));
			ret = false;
		}		
		
		return ret;
	}
	
	/**
	 * Needs all three views to have been found in onCreateDialog; a null one throws a
	 * NullPointerException here.
	 */
	private void setInputControlEnabled(boolean bEnabled) {
		m_forgotPassButton.setEnabled(bEnabled);
		m_withdrawalButton.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
	}
	
	/**
	 * The parent's login controls are refreshed after a successful withdrawal; with no parent set,
	 * that refresh is skipped.
	 */
	public void setParent(CabinetUserAccount parent) {
		m_parentDialog = parent;
	}

	/**
	 * 退会のコールバック
	 *
	 */
	private class WithdrawalCallback implements ICsCloudServiceExecutorCallBack {
		
		public WithdrawalCallback() { };
		
		/**
		 * A null response counts as a failure. On failure the controls are re-enabled so the user
		 * can retry. On success they stay disabled and the dialog is closed from the completion
		 * message.
		 */
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
				// エラー
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
		            @Override
		            public void run() {
		            	// メッセージダイアログ表示
		            	WithdrawalUser withDialog = _instance;
		            	if (withDialog == null) {
		            		return;
		            	}
		            	CabinetUserUtils.analiseCabinetUserError(withDialog.getActivity(), csResponse);
		            	
		            	withDialog.setInputControlEnabled(true);
		            }					
				});
				return;
			}
			
			// The view reload and the clearing of synced purchase products run even when the
			// dialog is already gone; only the completion message depends on _instance.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Uses the enclosing dialog's activity for the reload; the message needs the
					// dialog that is still showing, if any.
					Activity activity = WithdrawalUser.this.getActivity();
					CabinetUtils.reloadAllView(activity);
					
					// 課金情報をクリア
					LbInAppPurchaseManager.getInstance().clearSyncProducts();					

					// Without a live dialog and activity there is nothing to attach the message
					// to, so it is skipped.
					final WithdrawalUser current = _instance;
					if (current == null || current.getActivity() == null) {
						return;
					}
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(), R.style.UiAlertDialogTheme);
					alertDialogBuilder.setMessage(current.getResources().getString(R.string.MMJID_DEL_FIN));
					alertDialogBuilder.setPositiveButton(current.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// 退会ダイアログを閉じる
							WithdrawalUser withDialog = _instance;
							if (withDialog != null) withDialog.dismiss();
				             
		                    // ログインユーザボタンのリロード
							if (m_parentDialog != null) {
								m_parentDialog.updateLoginUserCoontrols();
							}
						}
					});
					alertDialogBuilder.setCancelable(true);
					UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
					alertDialog.show(current.getActivity().getFragmentManager(), "Withdrawal_showMsgDialog");
				}
			});
		}
	}
	
	/**
	 * Mirrors WithdrawalCallback but never closes the dialog: the user stays on it after the reset
	 * request. A user cancel restores the controls silently, and success waits for the message's
	 * OK.
	 */
	private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack {

		public ForgotPassCallback() { };

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			if (csResponse == null || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
				// エラー
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
		            @Override
		            public void run() {
		            	// メッセージダイアログ表示
		            	WithdrawalUser withDialog = _instance;
		            	if (withDialog == null) {
		            		return;
		            	}
		            	// CANCEL_FROM_USER restores the controls without a message; every other
		            	// failure, including a null response, goes to analiseCabinetUserError.
		            	if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
		            		// このエラーではメッセージを表示しない
		            	} else {
		            		CabinetUserUtils.analiseCabinetUserError(withDialog.getActivity(), csResponse);
		            	}
		            	
		            	withDialog.setInputControlEnabled(true);
		            }					
				});
				return;
			} else {
				// 成功
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
			            // A success message needs a live dialog and activity, otherwise it is
			            // skipped and nothing re-enables controls.
			            final WithdrawalUser current = _instance;
			            if (current == null || current.getActivity() == null) {
			            	return;
			            }
			            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(), R.style.UiAlertDialogTheme);
			            alertDialogBuilder.setMessage(current.getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
			            alertDialogBuilder.setPositiveButton(current.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
			             	@Override
							public void onClick(DialogInterface dialog, int id) {
			             		// 入力コントロールを有効化
			                	WithdrawalUser withDialog = _instance;
			                	// On success the controls are re-enabled only from this OK
			                	// handler.
			                	if (withDialog != null) withDialog.setInputControlEnabled(true);
			             	}
			            });
			            alertDialogBuilder.setCancelable(true);
			            UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
			            alertDialog.show(current.getActivity().getFragmentManager(), "ForgotPass_showMsgDialog");
					}
				});
			}

		}
		
	}
	
    /**
     * Holds the typed password so it can be written to the saved-instance Bundle.
     */
    public static class WithdrawalUserParam implements Parcelable {
		
    	public String password;				// パスワード

		/**
    	 * コンストラクタ
    	 * 
    	 */
    	public WithdrawalUserParam() {
		}
    	/**
    	 * Reads the single string written by writeToParcel; a null password round-trips as null.
    	 */
    	public WithdrawalUserParam(Parcel in) {
    		password = in.readString();
		}

		/**
		 * Parcelableへの実装
		 */
		public static final Parcelable.Creator<WithdrawalUserParam> CREATOR = new Parcelable.Creator<WithdrawalUserParam>() {
			// Rebuilds the param through the Parcel constructor; Android needs this static CREATOR
			// to unparcel the type.
			public WithdrawalUserParam createFromParcel(Parcel in) {
				return new WithdrawalUserParam(in);
			}
			// Returns an empty array of the given size for the framework to fill.
			public WithdrawalUserParam[] newArray(int size) {
				return new WithdrawalUserParam[size];
			}
		};

		/**
		 * Zero means the parcel holds no file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg) {
			// Must stay in step with the Parcel constructor: any field added here needs a matching
			// read there in the same order.
			out.writeString(password);
		}
	}
	
}
