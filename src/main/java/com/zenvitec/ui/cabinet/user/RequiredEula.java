/*
 * A modal dialog that asks the user to agree to the required EULA and forwards each choice to a
 * CsShowRequiredEULADialogCallback. Agree disables the buttons and calls the callback; the result
 * comes back through onHandleAgreeEulaResponseSuccess, which closes via onDone, or through
 * onHandleAgreeEulaResponseFail, which re-enables the buttons and shows the error. Disagree goes
 * through onCancel, and dismissal reports a separate callback. The callback is also kept in a
 * Parcelable RequiredEulaParam, which is saved with the instance state and read back in
 * onCreateDialog, so a recreated dialog can reach it again.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.zenvitec.cs.dc.CsShowRequiredEULADialogCallback;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

public class RequiredEula extends UiDialog {

	public static String TAG = "RequiredEula";
	public static final String Tag_RequiredEula 	= "RequiredEula";
	
	/**
	 * Set to this in onCreateDialog; the click listeners call through it.
	 */
	RequiredEula	self;
	//
    UiButton   	m_YesButton;
    UiButton   	m_noButton;
    UiButton   	m_aboutUsButton;
    UiButton   	m_privacyButton;
    //
	CsShowRequiredEULADialogCallback	m_callback;
	//
	public RequiredEula(CsShowRequiredEULADialogCallback callback) {
		super();
		m_callback = callback;
		_param.callback = callback;
	}

	/**
	 * No callback is set here; it can only come from a saved RequiredEulaParam when the dialog is
	 * recreated.
	 */
	public RequiredEula() {
		super();
	}
	RequiredEulaParam 	_param = new RequiredEulaParam();

	///////////////////////////////////////////////////////////////////////////////////////////
    public void showDialog(FragmentManager mgr) {
		// Returns silently on a null manager or when a fragment with this tag is already attached.
		if (mgr == null) {
			return;
		}
		if (mgr.findFragmentByTag(Tag_RequiredEula) != null) {
			return;
		}
		
		// 必須ＥＵＬＡポップアップダイアログ
    	show(mgr, Tag_RequiredEula);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// create dialog.
		if(savedInstanceState != null){
			// Replaces the whole parameter object; m_callback is then taken from it after the base
			// dialog has been built.
			_param = savedInstanceState.getParcelable(TAG);
		}
		//
		mViewId = R.layout.dialog_required_eula;
		mTitleId = R.string.Cabinet_SystemOption_Eula_Confirm;
		mDone = false;
		mCancel = false;
		//
		self = this;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		m_callback = _param.callback;

		/*********************************************/
		// 関連情報ボタン
		/*********************************************/
		m_aboutUsButton = (UiButton) dlg.findViewById(R.id.button_policy);
		if(m_aboutUsButton != null){
			m_aboutUsButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// The "tos" and "privacy" keys select which page jumpURL opens, each with its
					// own title string.
					CabinetUserUtils.jumpURL(self.getFragmentManager(), self.getActivity(), "tos", R.string.Cabinet_User_Policy);
				}
			});
		}

		/*********************************************/
		// 関連情報ボタン
		/*********************************************/
		m_privacyButton = (UiButton) dlg.findViewById(R.id.button_privacy);
		if(m_privacyButton != null){
			m_privacyButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					CabinetUserUtils.jumpURL(self.getFragmentManager(), self.getActivity(), "privacy", R.string.Cabinet_User_Privacy);
				}
			});
		}

		/*********************************************/
		//  同意ボタン
		/*********************************************/
		m_YesButton = (UiButton) dlg.findViewById(R.id.button_yes);
		// Without a callback the agree button does nothing. With one, the buttons stay disabled
		// until a response handler runs.
		if(m_YesButton != null){
			m_YesButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					//
					if(m_callback != null){
						//
						self.setInputControlEnabled(false);
						//
						m_callback.OnClickYesButton_RequiredEulaTaskCallBack();
					}
				}
			});
		}
		
		/*********************************************/
		//  同意しないボタン
		/*********************************************/
		m_noButton = (UiButton) dlg.findViewById(R.id.button_no);
		if (m_noButton != null) {
			m_noButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
		        	// Disagreeing closes through onCancel, which tells the callback before the
		        	// base class cancels.
		        	self.onCancel(view);
				}
			});
		}

    	// A state refresh is started each time the dialog is created, including after recreation.
    	NtSysInfoManager.updateStateAsync();

		return dlg;
	}

	@Override
	public void onDone(View view) {
		//
		if(m_callback != null){
			// The callback is told before the base class closes the dialog.
			m_callback.OnDone_RequiredEulaTaskCallBack();
		}
		
		super.onDone(view);
	}

	@Override
	public void onCancel(View view) {
		//
		if(m_callback != null){
			m_callback.OnClickNoButton_RequiredEulaTaskCallBack();
		}
		
		super.onCancel(view);
	}
	
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
		//
		if(m_callback != null){
			// Called after the base dismissal, whether the dialog ended by agreeing or by
			// disagreeing.
			m_callback.OnDestroyView_RequiredEulaTaskCallBack();
		}
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    /////////////////////////////////////////////////
	// 同意応答
	/////////////////////////////////////////////////
    public boolean onHandleAgreeEulaResponseFail(CsAgreeEulaResponse response){
		//
		setInputControlEnabled(true);
		//
		CabinetUserUtils.analiseCabinetUserError(getActivity(), response);
		//
		return true;
    }

    public boolean onHandleAgreeEulaResponseSuccess(CsAgreeEulaResponse response){
        // Agreement closes the dialog through onDone, using the agree button as the view.
        onDone(m_YesButton);
        //
		return true;
    }

	/////////////////////////////////////////////////
	// 制御
	/////////////////////////////////////////////////
	private void setInputControlEnabled(boolean bEnabled) {
		// Toggles all four buttons together.
		m_YesButton.setEnabled(bEnabled);
		m_noButton.setEnabled(bEnabled);
		m_aboutUsButton.setEnabled(bEnabled);
		m_privacyButton.setEnabled(bEnabled);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////
	public static class RequiredEulaParam implements Parcelable {
		public RequiredEulaParam(){
		}
		public RequiredEulaParam(Parcel in){
			// Reads back the callback that writeToParcel stored with writeSerializable.
			callback = (CsShowRequiredEULADialogCallback)in.readSerializable();
		}
		public CsShowRequiredEULADialogCallback 	callback;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
		    out.writeSerializable(callback);
		}

		/**
		 * Android needs this static CREATOR to rebuild the parameter from a Parcel when the saved
		 * state is restored.
		 */
		public static final Parcelable.Creator<RequiredEulaParam> CREATOR = new Parcelable.Creator<RequiredEulaParam>() {
			@Override
			public RequiredEulaParam createFromParcel(Parcel in) {
				return new RequiredEulaParam(in);
			}

			@Override
			public RequiredEulaParam[] newArray(int size) {
				return new RequiredEulaParam[size];
			}
		};
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parameter is saved under TAG, the key that onCreateDialog reads, and the cancel flag
		// is always set.
		outState.putParcelable(TAG, _param);
		if (outState != null) {
			outState.putBoolean(Key_CancelDialogFlag, true);
		}
	}
}
