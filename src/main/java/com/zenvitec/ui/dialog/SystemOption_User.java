/*
 * Shows the cloud-sync user settings dialog. It fills the sync switches and the interval radio
 * group either from saved instance state or from the stored user record. For user types 2 and 4 it
 * also starts an asynchronous user-info refresh, whose callback fills in the plan, usage, expiry
 * and button visibility. The cloud switch enables or disables the auto-sync switch, and the
 * auto-sync switch in turn gates the cellular switch and the interval controls. On Done, the
 * switch states are written back into the stored user record unless a sync is running. A static
 * _instance lets the callback reach the dialog through getInstance().
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCPremiumUserAutoSyncInterval;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

public class SystemOption_User extends UiDialog {
	
	public static String TAG = "SystemOptionUser";
	
	/**
	 * Bundle keys for the four values written in onSaveInstanceState and read back at the top of
	 * onCreateDialog.
	 */
	private static String TAG_ISREADFLG = "tag_isReadFlg";
	private static String TAG_AUTOSYNC = "tag_autoSync";
	private static String TAG_CELLULAR = "tag_cellular";
	private static String TAG_AUTOSYNCINTERVAL = "tag_autoSyncInterval";

	/**
	 * Holds the most recently constructed dialog. The constructor assigns it, so getInstance()
	 * returns that object until onDismiss clears it; after that, getInstance() builds a new
	 * dialog.
	 */
	private static SystemOption_User _instance = null;
	public static SystemOption_User getInstance() {
		if (_instance == null) {
			_instance = new SystemOption_User();
		}
		return _instance;
	}

	public SystemOption_User() {
		_instance = this;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		_instance = null;
	}

	SystemOption_User    _this;
	
	/**
	 * When true, the initial control states come from the restored fields below; when false,
	 * defaults are used and then replaced from the stored user record.
	 */
	private boolean		_isReadFlg;
	private boolean 	_autoSync;
	private boolean		_cellular;
	/**
	 * Compared with exact == against the CsDCPremiumUserAutoSyncInterval constants, so only values
	 * exactly equal to one of them select a radio button.
	 */
	private double		_autoSyncInterval;
	/**
	 * Reset just before super.onCreateDialog and checked right after it; only onCancel sets it, so
	 * all control setup is skipped if a cancel happened in between.
	 */
	private boolean		_cancel;

	private UiTextView	m_useCloudLabel;
	private UiSwitch 	m_useCloud;
	private UiTextView	m_autoSyncLabel;
	private UiSwitch 	m_autoSync;
	private UiSwitch	m_cellular;
	private UiTextView  m_autoSyncIntervalLabel;
	private UiTextView  m_cellularLabel;
	private UiRadioGroup m_autoSyncIntervalGroup;
	private View 		m_autoSyncIntervalControls;
	
	private UiTextView    m_course;
	private UiTextView    m_expires;
	private UiTextView    m_accountspec;
	private UiButton      m_buttonRecalc;
	private UiButton      m_buttonUpgrade;
	private View          m_expiresGroup;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// 状態を復元
		if (savedInstanceState != null) {
			// Restored before any controls exist; the controls below read these fields through
			// _isReadFlg.
			_isReadFlg     = savedInstanceState.getBoolean(TAG_ISREADFLG);
			_autoSync      = savedInstanceState.getBoolean(TAG_AUTOSYNC);
			_cellular      = savedInstanceState.getBoolean(TAG_CELLULAR);
			_autoSyncInterval = savedInstanceState.getDouble(TAG_AUTOSYNCINTERVAL);
		}

		// These base-class settings must be assigned before super.onCreateDialog, which builds the
		// dialog from them: Done and Back are shown, Cancel and Close are not.
		mViewId = R.layout.dialog_systemoption_user;
		mTitleId = R.string.SystemOption_DigitalCabinet;
		mDone = true;
		mCancel = false;
		mBack = true;
		mClose = false;
		
		_this = this;
		_cancel = false;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		if (!_cancel) {
			m_useCloudLabel = (UiTextView)dlg.findViewById(R.id.textview_useCloud);
			if (m_useCloudLabel != null) {
				m_useCloudLabel.setEnabled(false);
			}
			m_useCloud = (UiSwitch)dlg.findViewById(R.id.switch_useCloud);
			if (m_useCloud != null) {
				m_useCloud.setChecked(false);
				m_useCloud.setEnabled(false);	// ダイアログ表示時は無効
				m_useCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Turning cloud sync on enables the auto-sync switch; its sub-controls
						// follow only if auto-sync is also checked.
						updateSyncEtcEnable(isChecked);
					}
				});
			}
			// The cellular switch starts from the restored value when _isReadFlg is true, and
			// otherwise starts off.
			boolean initialChecked = false;
			// NOTE: ダイアログ表示時は初期値を設定
			initialChecked = _isReadFlg ? _cellular : false;
			m_cellular = (UiSwitch)dlg.findViewById(R.id.switch_autosync_cellular);
			if (m_cellular != null){
				m_cellular.setChecked(initialChecked);
				m_cellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Writes through immediately so that onSaveInstanceState stores the
						// current switch position.
						_cellular = isChecked;
					}
				});
			}
			// 「セルラー接続時も同期する」ラベルへのCtrlID設定
			m_cellularLabel = (UiTextView)dlg.findViewById(R.id.autosync_cellular_label);
			
			// NOTE: ダイアログ表示時は初期値を設定
			int id;
			double intervalType = _isReadFlg ? _autoSyncInterval : CsDCPremiumUserAutoSyncInterval.NEVER;
			m_autoSyncIntervalGroup = (UiRadioGroup)dlg.findViewById(R.id.autosync_interval_group);
			// getIntervalCtrlId returns -1 for any value matching none of the four interval
			// constants, and that -1 is passed to setCurrentButton.
			id = getIntervalCtrlId(intervalType);
			// 送信間隔x分おきのRadioGroup表示設定
			m_autoSyncIntervalGroup.setCurrentButton(id);
			// 「自動送信時間」ラベルへのCtrlID設定
			m_autoSyncIntervalLabel = (UiTextView)dlg.findViewById(R.id.autosync_interval_label);
			m_autoSyncIntervalControls = dlg.findViewById(R.id.autosync_interval_controls);
			// NOTE: 初期値ではなにも表示しない（updateUserInfo()のなかであらためて設定）
			m_autoSyncIntervalControls.setVisibility(View.GONE);
			
			// NOTE: ダイアログ表示時は初期値を設定
			initialChecked = _isReadFlg ? _autoSync : true;
			// 自動送信するチェックスイッチにCtrlID設定
			m_autoSync = (UiSwitch)dlg.findViewById(R.id.switch_autosync);
			// initialChecked here is the restored _autoSync, or true by default; the switch starts
			// disabled until the cloud switch enables it.
			if (m_autoSync != null) {
				m_autoSync.setChecked(initialChecked);
				m_autoSync.setEnabled(false);	// ダイアログ表示時は無効
				m_autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checking auto-sync enables the interval label, interval group and
						// cellular controls; unchecking disables them.
						setAutoSyncControlsEnabled(isChecked);
						_autoSync = isChecked;
					}
				});
			}
			// 「自動送信する」ラベルへのCtrlID設定
			m_autoSyncLabel = (UiTextView)dlg.findViewById(R.id.autosync_sutosync_label);
			if (m_autoSyncLabel != null) {
				m_autoSyncLabel.setEnabled(false);
			}

			// Must follow the lookups above, because it dereferences the interval label, interval
			// group, cellular switch and cellular label. All four start disabled regardless of the
			// restored values.
			setAutoSyncControlsEnabled(false);
			
			m_expires = (UiTextView)dlg.findViewById(R.id.textview_accountexpires_label);
			m_expiresGroup = dlg.findViewById(R.id.textview_accountexpires_group);
			if (m_expiresGroup != null) {
				m_expiresGroup.setVisibility(View.GONE);
			}
			m_accountspec = (UiTextView)dlg.findViewById(R.id.textview_accountspec_label);
			if (m_accountspec != null) {
			}
			// Recalc and Upgrade start hidden; only updateUserInfo makes them visible, depending
			// on the available features.
			m_buttonRecalc = (UiButton)dlg.findViewById(R.id.button_cabinetuser_recalc);
			if (m_buttonRecalc != null) {
				m_buttonRecalc.setVisibility(View.GONE);
				m_buttonRecalc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleRecalcButtonTap();
					}
				});
			}
			m_course = (UiTextView)dlg.findViewById(R.id.textview_accountkind_label);
			if (m_course != null) {
			}
			m_buttonUpgrade = (UiButton)dlg.findViewById(R.id.button_cabinetuser_upgrade);
			if (m_buttonUpgrade != null) {
				m_buttonUpgrade.setVisibility(View.GONE);
				m_buttonUpgrade.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleUpgradeButtonTap();
					}
				});
			}
			
			// 設定値を反映
			if (_isReadFlg == false) {
				// Only on a fresh open: the stored user record overwrites the defaults, both in
				// the fields and in the controls. setChecked can fire the listeners above when the
				// value changes.
				CsDCUserInfoSettings dcUserSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo dcUserInfo = dcUserSettings.getUserInfo();
				if (dcUserInfo != null) {
					_autoSync			= dcUserInfo.autoSync;
					_cellular			= dcUserInfo.syncWithCellular;
					_autoSyncInterval	= dcUserInfo.autoSyncInterval;
					
					// member変数をもとにUIを設定
					m_autoSync.setChecked(_autoSync);
					m_cellular.setChecked(_cellular);
					// 送信間隔x分おきのRadioGroup表示設定
					m_autoSyncIntervalGroup.setCurrentButton(getIntervalCtrlId(_autoSyncInterval));
				}
				// userType 2 または 4 のときはユーザ情報を更新してから表示に反映する
				if (dcUserInfo != null && (dcUserInfo.userType == 2 ||
						dcUserInfo.userType == 4)) {
					GetUserInfoCallback	callback = new GetUserInfoCallback();
					CabinetUserManager userMgr = new CabinetUserManager();
					userMgr.UpdateUserInfoCacheAsync(
							callback,
							CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD_AND_ROTATE_CLOSE,
							getActivity());
					restoreInstanceStateIfAvailable(dlg);
				}
			}
		}
		
		return dlg;
	}

	/**
	 * Saves the same four fields under the keys read in onCreateDialog, and always sets
	 * Key_CancelDialogFlag to true.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(Key_CancelDialogFlag, true);
		
		// 状態を保存
		outState.putBoolean(TAG_ISREADFLG, _isReadFlg);
		outState.putBoolean(TAG_AUTOSYNC, _autoSync);
		outState.putBoolean(TAG_CELLULAR, _cellular);
		outState.putDouble(TAG_AUTOSYNCINTERVAL, _autoSyncInterval);
	}
	
	/**
	 * ユーザ状態の設定を行う
	 */
	private void updateUserInfo() {
    	// signin is true only for userType 4; only then are the plan name and disk usage shown,
    	// otherwise both are cleared.
    	boolean signin = false;
    	CsDCUserInfoSettings dcUserSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
    	CsDCUserInfo dcUserInfo = dcUserSettings.getUserInfo();
        if (dcUserInfo != null && dcUserInfo.userType == 4) {
        	signin = true;
			m_course.setText(dcUserInfo.dcPlanName);
			m_accountspec.setText(dcUserInfo.userUsageDiskSpace);
        } else {
			m_course.setText("");
			m_accountspec.setText("");
        }

    	boolean enabledflg = false;
    	
		// The cloud switch and its label are re-enabled only when there is no editor delegate;
		// otherwise they keep their current state, which is disabled from onCreateDialog.
		INtEditor editorActivity = NtEditorWindowController.editorDelegate();
		if (editorActivity == null) {
			// クラウド同期を使用するスイッチの有効状態を設定
			m_useCloud.setEnabled(signin);
			m_useCloudLabel.setEnabled(signin);
		}

		// This only ever checks the cloud switch, never unchecks it. enabledflg then drives the
		// auto-sync switch through updateSyncEtcEnable.
		if (signin && CabinetUserUtils.isUseSync()) {
			m_useCloud.setChecked(true);
			enabledflg = true;
		}

		this.updateSyncEtcEnable(enabledflg);
		
    	// 更新操作を行うかを決定する
        boolean isConnected = false;
        // A stored user of any type other than 1 counts as connected; a missing record counts as
        // not connected.
        if (dcUserInfo != null && dcUserInfo.userType != 1){
        	isConnected = true;
        } else {
        	isConnected = false;
        }

        // The expiry date is shown only when a trial-or-gold feature is available, and is cleared
        // otherwise.
        if(NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold)){
        	m_expiresGroup.setVisibility(View.VISIBLE);
        	m_expires.setText(dcUserInfo.expireDateStr);
        } else {
        	m_expiresGroup.setVisibility(View.GONE);
        	m_expires.setText("");
        }

        // Upgrade appears for connected users without Gold, and Recalc only for Gold users, so the
        // two buttons are never visible together.
        if (isConnected && !NtFeatureManager.getInstance().isAvailable(NtFeature.Gold)) {
        	m_buttonUpgrade.setVisibility(View.VISIBLE);
        } else {
        	m_buttonUpgrade.setVisibility(View.GONE);
        }
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.Gold)) {
        	m_buttonRecalc.setVisibility(View.VISIBLE);
        } else {
        	m_buttonRecalc.setVisibility(View.GONE);
        }
        
        // The interval controls hidden in onCreateDialog become visible here only under the
        // trial-or-gold feature.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold)) {
        	m_autoSyncIntervalControls.setVisibility(View.VISIBLE);
        } else {
        	m_autoSyncIntervalControls.setVisibility(View.GONE);
        }

	}

	
	/**
	 * 「クラウド同期を使用する」に連動して自動送信のCtrl状態を設定する
	 * @param enabledflg true:有効化 / false:無効化
	 */
	private void updateSyncEtcEnable(boolean enabledflg) {
		m_autoSyncLabel.setEnabled(enabledflg);
		m_autoSync.setEnabled(enabledflg);
		// The sub-controls need both flags: for example, cloud on with auto-sync off gives true &&
		// false, so they stay disabled.
		setAutoSyncControlsEnabled(enabledflg && m_autoSync.isChecked());
	}
	
	/**
	 * The m_buttonUpgrade null check skips everything until onCreateDialog has looked up the
	 * views. The sync button is refreshed only when the current activity is a
	 * CabinetActivityInterface.
	 */
	public void updateLoginUserCoontrols() {
		if (m_buttonUpgrade != null) {
	    	updateUserInfo();
	
	    	// SYNC ボタンの有効チェック
			Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			if (curActivity instanceof CabinetActivityInterface) {
				MainActivity.refreshSyncButton(curActivity);
			}
			
		}
	}
	
	@Override
	public void onDone(View view) {
		Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
        // While a sync is processing, an alert is shown and super.onDone is not called, so the
        // dialog stays open and nothing is saved.
        if (DmDCSyncManager.getInstance().isProcessing()) {
			CabinetUtils.showCabinetAlertDialog(curActivity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop));
        } else {
        	
    		// クラウド同期を使用する
    		if (m_useCloud.isEnabled()) {
    			// Writes the use-sync setting only when the switch was enabled, that is, when
    			// signed in with no editor delegate.
    			CabinetUserUtils.updateUserInfoUseSync(m_useCloud.isChecked());
    		}
        	
        	CsDCUserInfoSettings dcUserSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        	// Without a stored user record there is nothing to update, so Done just closes.
        	CsDCUserInfo uinfo = dcUserSettings.getUserInfo();
        	if (uinfo == null) { super.onDone(view); return; }
        	
        	// 自動送信
        	uinfo.autoSync = m_autoSync.isChecked();

        	// 自動送信ONでのみ有効
        	if (uinfo.autoSync) {
	        	// セルラー設定
	        	uinfo.syncWithCellular = m_cellular.isChecked();
	        	
	        	// 自動送信時間
	        	double interval = getIntervalType(m_autoSyncIntervalGroup.getCurrentButton());
	    		// Cellular and interval are written only when auto-sync is on, so turning it off
	    		// keeps the previously stored values. A group with no matching button maps to
	    		// NEVER through getIntervalType's default.
	    		uinfo.autoSyncInterval = interval;
        	}
        	
			// ユーザ情報を設定に登録する(更新処理)
			dcUserSettings.updateUserInfoForSettings(uinfo);

			super.onDone(view);
        }
	}
	
	/**
	 * The inverse of getIntervalType for the four listed values. For example, INTERVAL30MIN maps
	 * to autosync_interval_30min and back to INTERVAL30MIN.
	 */
	int getIntervalCtrlId(double type) {
		int id=-1;
		if (type == CsDCPremiumUserAutoSyncInterval.INTERVAL15MIN) {
			id = R.id.autosync_interval_15min;
		} else if (type == CsDCPremiumUserAutoSyncInterval.INTERVAL30MIN) {
			id = R.id.autosync_interval_30min;
		} else if (type == CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN) {
			id = R.id.autosync_interval_60min;
		} else if (type == CsDCPremiumUserAutoSyncInterval.INTERVAL01DAY) {
			id = R.id.autosync_interval_1day;
		}
		return id;
	}
	
	/**
	 * Any id other than the four interval buttons, including -1, yields NEVER.
	 */
	double getIntervalType(int id) {
		double d;
		switch (id) {
			case R.id.autosync_interval_15min:
				d = CsDCPremiumUserAutoSyncInterval.INTERVAL15MIN;
				break;
			case R.id.autosync_interval_30min:
				d = CsDCPremiumUserAutoSyncInterval.INTERVAL30MIN;
				break;
			case R.id.autosync_interval_60min:
				d = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
				break;
			case R.id.autosync_interval_1day:
				d = CsDCPremiumUserAutoSyncInterval.INTERVAL01DAY;
				break;
			default:
				d = CsDCPremiumUserAutoSyncInterval.NEVER;
				break;
		}
		return d;
	}
	
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
		
		// Set after the base handling; it is read only right after super.onCreateDialog.
		_cancel = true;
	}

	/**
	 * Both branches switch to the UI thread through safeRunOnUIThread before touching views or
	 * activities. A null response and errorCode 106 are ignored without any message; any other
	 * nonzero code is reported against the activity of getInstance().
	 */
	private class GetUserInfoCallback implements ICsCloudServiceExecutorCallBack{
		public GetUserInfoCallback() {

		}
		
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			if (csResponse != null && csResponse.errorCode == 0) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// ユーザーログインを行った時用の処理
						updateUserInfo();
					}
				});
			} else if (csResponse != null && csResponse.errorCode != 106) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					 public void run() {
						SystemOption_User userDialog = getInstance();
						CabinetUserUtils.analiseCabinetUserError(userDialog.getActivity(), csResponse);
					}
				});
			}
		}
	}

	/**
	 * There are no null checks here, so this must only run after onCreateDialog has assigned all
	 * four views.
	 */
	private void setAutoSyncControlsEnabled(boolean bautoSync) {
		m_autoSyncIntervalLabel.setEnabled(bautoSync);
		m_autoSyncIntervalGroup.setEnabled(bautoSync);
		m_cellular.setEnabled(bautoSync);
		m_cellularLabel.setEnabled(bautoSync);
	}
	
	/**
	 * Disables Recalc while the storage-usage request runs in the background, and re-enables it on
	 * the UI thread whatever the outcome. On success the usage text is replaced; on a null result
	 * or a nonzero code, an error is reported instead.
	 */
	void handleRecalcButtonTap() {
		m_buttonRecalc.setEnabled(false);
		CmTaskManager.getInstance().runOnBackground(new Runnable(){

			@Override
			public void run() {
				final CsGetStorageUsageParam param = new CsGetStorageUsageParam();
	
				final CsGetStorageUsageResponse result = 
						(CsGetStorageUsageResponse)CsCloudService.executeWithAutoLoginFor("executeGetStorageUsageWithParams", param);
				
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
	
					@Override
					public void run() {
						m_buttonRecalc.setEnabled(true);
						
						if (result == null || result.errorCode != 0) {
							CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
						} else {
							m_accountspec.setText(result.amountUsage);
						}
					}
				});
			}
		});
	}
	void handleUpgradeButtonTap() {
		NtAnytimeNotifyButton.handleAddonStore(getActivity());
	}
}
