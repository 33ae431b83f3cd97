package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.ChangePassword;
import com.zenvitec.ui.cabinet.user.EditAccount;
import com.zenvitec.ui.cabinet.user.WithdrawalUser;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

public class CabinetUserAccount extends UiDialog
								implements ICsCloudServiceExecutorCallBack 
{
	public static String TAG = "CabinetUserAccount";
	
	/**
	 * Holds the most recently constructed instance. It is cleared on dismiss, so getInstance after
	 * dismiss creates a new dialog.
	 */
	private static CabinetUserAccount _instance = null;
	
	private static String Key_Course = "Course";
	private static String Key_Email = "Email";
	private static String Key_Nickname = "Nickname";
	private static String Key_NicknameEnable = "NicknameEnable";
	private static String Key_EditEnable = "EditEnable";
	private static String Key_WithdrawalVisible = "WithdrawalVisible";
	private static String Key_Expires = "Expires";
	private static String Key_ExpiresGroup = "ExpiresGroup";
	
	private UiTextView m_course = null;
	private UiButton m_buttonEditAccount, m_buttonChangePassword, m_buttonWithdrawal;
	private UiTextView m_expires = null;
	private Dialog m_dialog;
	private View m_expiresGroup = null;

	public static CabinetUserAccount getInstance() {
		if( _instance == null ) {
			_instance = new CabinetUserAccount();
		}
		return _instance;
	}
	
	public CabinetUserAccount() {
		_instance = this;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		_instance = null;
	}
	
	CabinetUserAccount _this;	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
    	if( savedInstanceState != null ) {
    		// This flag records whether the views were already filled from user info. When it is
    		// true, the saved texts are restored instead of reloading.
    		isReadFlg = savedInstanceState.getBoolean(TAG);
    	}
    	
    	mViewId = R.layout.dialog_cabinet_user_account;
    	mTitleId = R.string.MENU_MMJID_ACCOUNT_INFO;
    	mDone = false;
    	mCancel = false;
    	mBack = false;
    	mClose = true;
    	
        _this = this;
        
        // UiDialog generates a dialog from the specified Layout, and returns the instance.
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        m_dialog = dlg;

		// [編集] button
		m_buttonEditAccount = (UiButton) dlg.findViewById(R.id.button_cabinetuser_editaccount);
		if(m_buttonEditAccount != null) {
			m_buttonEditAccount.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Opens the account edit dialog
					if( getFragmentManager().findFragmentByTag("EditAccount") == null ) {
						final EditAccount dlg = EditAccount.getInstance();
						// Refreshes the user information when the edit dialog is dismissed
						dlg.setOnDisMissListener(new UiDialog.OnDisMissListener() {
							@Override
							public void onDisMiss() {
								_this.updateUserInfo();
							}
						});
						dlg.show(getFragmentManager(), "EditAccount");
					}
				}
			});
		}
		
		// [パスワードを変更] button
		m_buttonChangePassword = (UiButton)dlg.findViewById(R.id.button_cabinetuser_changepassword);
		if(m_buttonChangePassword != null) {
			m_buttonChangePassword.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the password change dialog
					if( getFragmentManager().findFragmentByTag("ChangePassword") == null ) {
						final ChangePassword dlg = ChangePassword.getInstance();
						// Nothing to do when the dialog closes
						dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
							@Override
							public void onDialogClosed(String tag, Bundle params, boolean done) {
							}
						});
						dlg.show(getFragmentManager(), "ChangePassword");
					}
				}
			});
		}
		
		// [退会] button
		m_buttonWithdrawal = (UiButton)dlg.findViewById(R.id.button_cabinetuser_withdrawal);
		if (m_buttonWithdrawal != null) {
			// The withdrawal button starts hidden; updateUserInfo shows it only while no editor
			// document is open.
			m_buttonWithdrawal.setVisibility(View.GONE);
			m_buttonWithdrawal.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Opens the withdrawal dialog
					if( getFragmentManager().findFragmentByTag("WithdrawalUser") == null ) {
						final WithdrawalUser dlg = WithdrawalUser.getInstance();
						dlg.setParent(_this);
						dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
							@Override
							public void onDialogClosed(String tag, Bundle params, boolean done) {
							}
						});
						dlg.show(getFragmentManager(), "WithdrawalUser");
					}
				}
			});
		}
		
		// ["About"ボタン］
		final UiButton buttonAbout = (UiButton) dlg.findViewById(R.id.button_cabinetuser_about);
		if (buttonAbout != null) {
			buttonAbout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Opens the about dialog
					if( getFragmentManager().findFragmentByTag("SystemOption_Whats") == null ) {
						final SystemOption_Whats dlg = new SystemOption_Whats();
						dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
							@Override
							public void onDialogClosed(String tag, Bundle params, boolean done) {
							}
						});
						dlg.show(getFragmentManager(), "SystemOption_Whats");
					}
				}
			});
		}
		
		// Gets Text-View of an expiration date
		m_expires = (UiTextView)dlg.findViewById(R.id.textview_accountexpires_label);
		m_expiresGroup = dlg.findViewById(R.id.textview_accountexpires_group);
		if( m_expiresGroup != null ) {
			m_expiresGroup.setVisibility(View.GONE);
		}
	
		m_course = (UiTextView)dlg.findViewById(R.id.textview_accountkind_label);
		if( m_course != null ) {
		}
		
    	// The buttons stay disabled until user info arrives via callBack or updateUserInfo.
    	if( !isReadFlg ) {
		     // Reads user-information from local-cache
	        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
	        CsDCUserInfo userinfo = settings.getUserInfo();
	        // The processing is changed in a current user-state
	        m_buttonEditAccount.setEnabled(false); // Edit
	        m_buttonChangePassword.setEnabled(false); // Change pass
	        m_buttonWithdrawal.setEnabled(false); // Delete
	        // User type 1 leaves everything disabled; only types 2 and 4 trigger a cloud refresh.
	        if( userinfo != null && userinfo.userType==1 ) {
	        } else if( userinfo != null && ((userinfo.userType==2) || (userinfo.userType==4)) ) {
				// Executes an update of user-information from the "Cloud"
				final CabinetUserManager userMgr = new CabinetUserManager();
	        	userMgr.UpdateUserInfoCacheAsync(this, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, getActivity());
	        	
				// Restores the dialog state if it is being recreated
				restoreInstanceStateIfAvailable(dlg);
	        }
    	} else {
    		 // Specifies a course:Dialog-Layout
			m_course.setText(savedInstanceState.getString(Key_Course));
			
			// Specifies a E-mail: Dialog-layout
			TextView view = (TextView)m_dialog.findViewById(R.id.TextView_mailaddress);
			view.setText(savedInstanceState.getString(Key_Email));
			
			// Specifies a user-name: Dialog-layout
	        TextView view1 = (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
	        view1.setEnabled( savedInstanceState.getBoolean(Key_NicknameEnable) );
			view1.setText(savedInstanceState.getString(Key_Nickname));
			
			// Specifies a valid state of "Edit", "Change password", and "Withdraw": Dialog-layout
	        boolean enabledflg = savedInstanceState.getBoolean(Key_EditEnable);
	        m_buttonEditAccount.setEnabled( enabledflg );
	        m_buttonChangePassword.setEnabled( enabledflg );
	        m_buttonWithdrawal.setEnabled( enabledflg );
	        
			// Specifies a visible state of "Delete": Dialog-layout
	        m_buttonWithdrawal.setVisibility(savedInstanceState.getInt(Key_WithdrawalVisible));

			// Specifies a valid state and an expiration date: Dialog-layout
			m_expiresGroup.setVisibility(savedInstanceState.getInt(Key_ExpiresGroup));
			m_expires.setText(savedInstanceState.getString(Key_Expires));
    	}
		
        return dlg;
    }
    
  @Override
  public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putBoolean(Key_ReconstructDialogFlag, true);
	  outState.putBoolean(TAG,isReadFlg);

	  // Course
	  outState.putString(Key_Course, (String) m_course.getText());
	  
	  // Mail address
	  TextView view = (TextView)m_dialog.findViewById(R.id.TextView_mailaddress);
	  outState.putString(Key_Email, (String)view.getText());

	  TextView view1 = (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
	  outState.putBoolean(Key_NicknameEnable, view1.isEnabled());
	  outState.putString(Key_Nickname, (String)view1.getText());
	  
	  // [編集] button
	  outState.putBoolean(Key_EditEnable, m_buttonEditAccount.isEnabled());
	  // [退会] button
	  outState.putInt(Key_WithdrawalVisible, m_buttonWithdrawal.getVisibility());
	  // expires date and group
	  outState.putInt(Key_ExpiresGroup, m_expiresGroup.getVisibility());
	  outState.putString(Key_Expires, (String) m_expires.getText());
  }
  
  private boolean isReadFlg = false;
  
  /**
   * Displays user information stored in the local also to a dialog.
   */
  private void updateUserInfo() {

    // Reads user-information from local-cache
  	CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
  	CsDCUserInfo userinfo = settings.getUserInfo();
  	
  	// Displays the user-information to a dialog
  	boolean enabledflg = false;
  	// Only user type 4 enables the controls and fills in the email and nickname; other types keep
  	// whatever text the views already hold.
  	if( userinfo != null && userinfo.userType == 4 ) {
  		enabledflg = true;
  		m_course.setText(userinfo.dcPlanName);
  	} else {
  		m_course.setText("");
  	}
	if( enabledflg ) {
		// E-mail
		TextView view = (TextView)m_dialog.findViewById(R.id.TextView_mailaddress);
		view.setText(userinfo.email);
		// My nick-name
		TextView view1 = (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
		if (userinfo.nickname != null && userinfo.nickname.length() > 0) {
			view1.setEnabled(true);
			view1.setText(userinfo.nickname);
		} else {
			view1.setEnabled(false);
			view1.setText(R.string.MMJID_INFO_DLG_NOT_SET_NICKNAME);
		}
	}

	// Change the state of edit button
	// If user is valid, the button has permission to edit.
	m_buttonEditAccount.setEnabled(enabledflg);
	// Change the state of change-password button
	// If user is valid, the button has permission to change
	m_buttonChangePassword.setEnabled(enabledflg);
	// Change the state of delete button
	// If user is valid, the button has permission to delete.
	m_buttonWithdrawal.setEnabled(enabledflg);
	
    NtEditorWindowController c = NtEditorWindowController.getInstance();
    if( c == null || c.getDocument() == null ) {
		// Since an editor is not displayed, the deletion of user is enabled
		m_buttonWithdrawal.setVisibility(View.VISIBLE);
    }
	
	if( NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold) ) {
		m_expiresGroup.setVisibility(View.VISIBLE);
		// userinfo is used here without a null check, even though the type-4 guard above may have
		// been false.
		m_expires.setText(userinfo.expireDateStr);
		
	} else {
		m_expiresGroup.setVisibility(View.GONE);
		m_expires.setText("");
	}

	// Setting this makes a later recreate restore from the saved state instead of refetching.
	isReadFlg = true;
  }  
    
	@Override
	public void onDone(android.view.View view){
		super.onDone(view);
	}

	@Override
	public void onCancel(android.view.View view){
		super.onCancel(view);
	}
	
	/**
	 * When operations have been completed normally,
	 * Updates all the items that relates to login such as sync-button-state.
	 */
	public void updateLoginUserCoontrols() {
		if( this.m_buttonEditAccount != null ) {
			this.updateUserInfo(); // Reloads the information about logged-in user
			
			Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			if( curActivity instanceof CabinetActivityInterface ) {
				// Refreshes a sync-button
				MainActivity.refreshSyncButton( curActivity );
			}
		}
		// The dialog is dismissed whether or not the controls were present.
		m_dialog.dismiss();
	}

	@Override
	public void callBack(final CsResponseBaseAbstract csResponse) {

		// The callback may arrive off the UI thread, so view updates are posted to it.
		if( csResponse!=null && csResponse.errorCode==0 ) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// The information is updated in the main-thread newly
					updateUserInfo();
				}
			});
		} else if( csResponse != null && csResponse.errorCode != 106 ) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					SystemOption_User userDialog = SystemOption_User.getInstance();
					// Analyzes the error and notifies the user.
					CabinetUserUtils.analiseCabinetUserError( userDialog.getActivity(), csResponse );
				}
			});
		}
	}
}
