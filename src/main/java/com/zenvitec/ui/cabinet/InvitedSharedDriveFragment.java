package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

/**
 * 共有ドライブに招待されています画面を表します
 *
 */
public class InvitedSharedDriveFragment extends CabinetNodeViewFragment {

	private ViewGroup _rootView;
	private FolderPathManager _folderPathMgr;

	@Override
	public void reloadAllView() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once and kept until onDestroyView. Rebuilding it would recreate the
		// path manager and the button listeners.
		if (_rootView == null) {

			_rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_invited_shared_drive, container, false);
			final Activity activity = getActivity();
			final Resources res = getResources();

			HorizontalScrollView folderPathView = (HorizontalScrollView) _rootView.findViewById(R.id.cabinet_folder_path_view);
			// The host activity must implement both listener interfaces, or these casts throw
			// ClassCastException.
			_folderPathMgr = new FolderPathManager(folderPathView,
					activity,
					(FolderTreeViewFragment.OnFolderClickListener) activity,
					(FolderTreeChangeEventListener) activity);

			// メンバー
			UiButton btnParticipantes = (UiButton) _rootView.findViewById(R.id.cabinet_drive_member_button);
			String btnCaption = res.getString(R.string.Cabinet_ParticipantsBtnCaption);
			btnParticipantes.setMainTitle(btnCaption);
			btnParticipantes.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The drive id is read at click time from the current folder, not captured
					// when the view was created, so it follows later folder changes.
					String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
					if(driveId != null && !driveId.isEmpty()){
						MainActivity.showDriveMember(getActivity(),driveId);
					}
				}});

			// 参加
			UiButton btnParticipate = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_participate_button);
			btnCaption = res.getString(R.string.Cabinet_SdParticipate_AcceptBtnCaption);
			btnParticipate.setMainTitle(btnCaption);
			btnParticipate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting an invitation is refused while a sync is running, and the
					// confirmation dialog is not shown.
					if (DmDCSyncManager.getInstance().isProcessing()) {
						CabinetUtils.showCabinetAlertDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop));
					} else {
						// 承諾確認ダイアログ表示
						String confirmMsgParticipate = res.getString(R.string.Cabinet_SdParticipate_AcceptConfirm_Msg);
						CmUtils.yesNoDialog(confirmMsgParticipate, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int type) {
								try{
									// The current folder is read again inside the dialog, because
									// it may have changed while the dialog was open.
									String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
									if(driveId != null && !driveId.isEmpty()){
										if(MainActivity.participateSharedDrive(getActivity(), driveId)){
											// The buttons are hidden only when the call reports
											// success. On false they stay, so the user can try
											// again.
											setParticipateRejectButtonEnabled(false);
										}
									}
								}catch(CmException ex){
									CmLog.error(ex, "[NoteListViewFragment] :: ERROR InvitedSharedDrivePaticipate.onClick:");
									CabinetUtils.dmErrorAnalise(activity,ex);
								}
							}
						}, false);
					}
				}});

			// 辞退
			UiButton btnReject = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_reject_button);
			btnCaption = res.getString(R.string.Cabinet_SdParticipate_RejectBtnCaption);
			btnReject.setMainTitle(btnCaption);
			btnReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 辞退確認ダイアログ表示
					String confirmMsgReject = res.getString(R.string.Cabinet_SdParticipate_RejectConfirm_Msg);
					CmUtils.yesNoDialog(confirmMsgReject, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int type) {
							try{
								String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
								if(driveId != null && !driveId.isEmpty()){
									if( MainActivity.rejectSharedDrive(getActivity(), driveId) ){
										setParticipateRejectButtonEnabled(false);
									}
								}
							}catch(CmException ex){
								CmLog.error(ex, "[NoteListViewFragment] :: ERROR InvitedSharedDrivePaticipate.onClick:");
								CabinetUtils.dmErrorAnalise(activity, ex);
							}
						}
					}, false);
				}});
		}
		return _rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes with force on every resume, so state that changed while paused, such as sync
		// waiting, is shown.
		update(FolderTreeViewFragment.getCurrentFolder(),true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the view here makes onCreateView inflate a new one next time.
		_rootView = null;
	}

	@Override
	public void update(CabinetTreeItem folderInfo, boolean force) {
		super.update(folderInfo, force);

		// 有効条件を検証
		boolean isValid = true;
		// タイプ
		if(folderInfo.getType() != CabinetTreeItem.Type.SHARED_DRIVE_INVITED){
			isValid = false;
		}
		// フォルダ名
		String driveName = folderInfo.getLabelName();
		if(driveName == null){
			isValid = false;
		}

		if(isValid){
			// 有効な場合

			// 表示
			_rootView.setVisibility(View.VISIBLE);

			// 主催者のニックネーム
			String ownerName = folderInfo.getOwnerName();
			// A missing or empty nickname is replaced with a placeholder, so the message never
			// shows a blank name.
			if( ownerName == null || ownerName.isEmpty() ){
				ownerName = CmUtils.loadString(R.string.Cabinet_SdMemberNoNickname);
			}

			// 画面更新
			_folderPathMgr.updateView(folderInfo);


			TextView invitationGuidance =(TextView)_rootView.findViewById(R.id.cabinet_drive_invitation_guidance);
			String guidanceMessage = CmUtils.loadString(R.string.Cabinet_SdParticipate_InviteMessage);
			// The placeholders are replaced as plain text, not as format specifiers.
			guidanceMessage = guidanceMessage.replace("%ownerNickname%", ownerName);
			guidanceMessage = guidanceMessage.replace("%driveName%", driveName);
			invitationGuidance.setText(guidanceMessage);

			// 同期待ち状態かをチェック
			showWaitSyncGuidance(MainActivity.isSyncWaitingInvitedDrive(folderInfo.getDriveId()));

		}else{
			// 無効な場合

			// 非表示
			_rootView.setVisibility(View.INVISIBLE);
		}

		_rootView.requestLayout();
	}

	/**
	 * 同期待ち案内表示制御
	 * @param isShow
	 */
	private void showWaitSyncGuidance(boolean isShow){
		// パーティシペイションボタンを制御
		setParticipateRejectButtonEnabled(isShow);

		// 同期待ち案内
		TextView waitSyncMessageView =(TextView)_rootView.findViewById(R.id.cabinet_drive_wait_sync_message);
		// GONE is used here, so the notice takes no space when it is hidden.
		if(isShow){
			String waitSyncMessage = CmUtils.loadString(R.string.Cabinet_SdParticipate_WaitSyncGuide);
			waitSyncMessageView.setText(waitSyncMessage);
			waitSyncMessageView.setVisibility(View.VISIBLE);
		}else{
			waitSyncMessageView.setVisibility(View.GONE);
		}
	}

	/**
	 * パーティシペイションボタンの表示/非表示を制御します
	 * @param isShow true の場合はボタンを非表示にします
	 */
	private void setParticipateRejectButtonEnabled(boolean isShow){
		UiButton btnParticipate = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_participate_button);
		UiButton btnReject = (UiButton) _rootView.findViewById(R.id.cabinet_shared_drive_reject_button);

		if(isShow){
			// 無効/非表示
			btnParticipate.setVisibility(View.GONE);
			btnReject.setVisibility(View.GONE);

		}else{
			// 有効/表示
			btnParticipate.setVisibility(View.VISIBLE);
			btnReject.setVisibility(View.VISIBLE);
		}
	}



}
