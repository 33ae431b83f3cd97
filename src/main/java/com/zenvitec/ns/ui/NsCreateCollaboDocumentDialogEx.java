/*
 * A modal dialog that gathers the settings for starting a collaboration session on the open note:
 * a title, three member lists (presenter, speaker, visitor), a password, a distribution mode and
 * an optional shared-drive target. The constructor reads the password hash and encryptor from the
 * current document and restores the last-used distribution mode. onCreateDialog wires each button
 * to a sub-dialog, and each sub-dialog is handed this instance. onDone validates the title and the
 * shared-drive choice, passes everything to m_action.onComplete, and stores the chosen mode for
 * the next time the dialog opens. The layout, view ids and label texts differ depending on whether
 * the server supports protocol version 3.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.SelectNote;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCreateCollaboDocumentDialogEx extends UiDialog {
	
	/**
	 * Callback that receives the collected settings once Start passes validation; the drive id and
	 * tags it gets are null unless the shared-drive mode is selected.
	 */
	public interface IAction
	{
		public void onComplete(String roomType,
								String title,
								List<Map<String,Object>> presenterArray,
								List<Map<String,Object>> speakerArray,
								List<Map<String,Object>> visitorArray,
								NtCommand distributeCommand,
								String distributeSharedDriveId,
								List<String> distributeSharedDriveTags,
								String password,
								PBE encryptor);
	}

	/**
	 * Called from onDone after validation; when null, onDone still stores the distribution mode
	 * but reports nothing.
	 */
	public IAction m_action;
	public INsCollaboAction m_cancelAction;
	UiEditText m_titleEdit;
	/**
	 * Title captured in onSaveInstanceState so a rebuilt dialog shows the user's edit rather than
	 * m_title; it is cleared once applied so it is used only one time.
	 */
	String m_saveTitle = null;
	
	UiButton m_memberBtn;

	UiButton m_distributeBtn;

	UiButton m_distributeSharedDriveBtn;

	/**
	 * Defaults to "casual"; a share template can replace it, and under the old protocol onDone
	 * recomputes it from the member count.
	 */
	public String m_roomType = "casual";
	/**
	 * Each entry built in this class holds the keys type, address, userId and nickname; the same
	 * list objects are given to the member settings dialog rather than copies.
	 */
	ArrayList<Map<String,Object>> m_formalPresenterArray = new ArrayList<Map<String,Object>>();
	ArrayList<Map<String,Object>> m_formalSpeakerArray = new ArrayList<Map<String,Object>>();
	ArrayList<Map<String,Object>> m_formalVisitorArray = new ArrayList<Map<String,Object>>();
	public String m_passwordHash;
	PBE m_encryptor;
	/**
	 * Selected distribution mode; its ordinal is persisted under
	 * "MMJCollaboPrevDistributeCommand".
	 */
	public NtCommand m_distributeCommandId;
	
	public String m_distributeSharedDriveId;
	/**
	 * When non-empty, these tags pick a folder inside the drive; when null or empty, the whole
	 * drive is the target.
	 */
	public List<String> m_distributeSharedDriveTags;
	
	
	public  String m_title;
	/**
	 * m_userId and m_email identify the owner, who is never added as a member; both must be
	 * non-null before members are imported, because equals and equalsIgnoreCase are called on
	 * them.
	 */
	public  String m_userId;
	public  String m_email;
	public  String m_nickName;
	
	/**
	 * Optional preset of room type and member lists, read once in onCreateDialog and then set to
	 * null.
	 */
	public  Map<String,Object> m_shareTemplateDic;
	/**
	 * Fixed at construction and used to pick the layout variant, view ids and label strings.
	 */
	boolean m_isProtocolVersion3;

	/**
	 * Without an editor controller, the password hash and encryptor stay null.
	 */
	public NsCreateCollaboDocumentDialogEx() {
		NtEditorWindowController editorViewCtrler = NtEditorWindowController.getInstance();
		if (editorViewCtrler != null) {
			NtDocument document = editorViewCtrler.getDocument();
			m_passwordHash = document.getPassword();
			m_encryptor = document.getEncryptor();
		}
		// The stored int is used directly as an index into NtCommand.values(), so the enum order
		// must stay stable for saved preferences to map back to the same command.
		m_distributeCommandId = NtCommand.values()[
			NtUserDefaults.getInstance().getIntValue("MMJCollaboPrevDistributeCommand", NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION.ordinal())];
		// If sync is not in use, a saved shared-drive mode falls back to CMD_COLLABO_DISTRIBUTE.
		if (m_distributeCommandId==NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE && !CabinetUserUtils.isUseSync()) {
			m_distributeCommandId = NtCommand.CMD_COLLABO_DISTRIBUTE;
		}

		m_isProtocolVersion3 = NsCollaboManager.getInstance().isSupportedProtocolVersion(3);		  
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These base fields are set before the base call, so the dialog it builds uses this layout
		// and title.
		super.setModal(true);
		super.mDone = false;
		super.mViewId = R.layout.dialog_collabo_create_document;
		super.mTitleId = R.string.ShareBar_Guidance_Btn_Start;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// Views are looked up and wired only on first creation; on a restore the fields keep the
		// references set earlier.
		if (savedInstanceState == null)
		{
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Old-protocol servers get the alternate panel, and each lookup below then uses the
			// matching "Old" view id.
			if ( !m_isProtocolVersion3)
			{
				View basePanel = dlg.findViewById(R.id.basePanel);
				View basePanelForOldProtocol = dlg.findViewById(R.id.basePanelForOldProtocol);
				basePanel.setVisibility(View.GONE);
				basePanelForOldProtocol.setVisibility(View.VISIBLE);
			}

			m_titleEdit = (UiEditText)dlg.findViewById(m_isProtocolVersion3 ? R.id.titleEdit : R.id.titleEditOld);
			m_memberBtn = (UiButton)dlg.findViewById(m_isProtocolVersion3 ? R.id.memberBtn : R.id.memberBtnOld);
			m_memberBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleMemberSettingButtonTap();
				}
			});

			UiButton uiBtn = (UiButton)dlg.findViewById(m_isProtocolVersion3 ? R.id.passwordBtn : R.id.passwordBtnOld);
			uiBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePasswordSettingButtonTap();
				}
			});

			m_distributeBtn = (UiButton)dlg.findViewById(m_isProtocolVersion3 ? R.id.distributeBtn : R.id.distributeBtnOld);
			m_distributeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleDistributeSelectButtonTap();
				}
			});
			m_distributeSharedDriveBtn = (UiButton)dlg.findViewById(m_isProtocolVersion3 ? R.id.distributeSharedDriveBtn : R.id.distributeSharedDriveBtnOld);
			m_distributeSharedDriveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleDistributeSharedDriveSelectButtonTap();
				}
			});
			
			Button btn = (Button)dlg.findViewById(m_isProtocolVersion3 ? R.id.startBtn : R.id.startBtnOld);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NsCreateCollaboDocumentDialogEx.this.onDone(v);
				}
			});
			
			// On rebuild, only the saved title is restored; the preset drive and template are
			// applied only on the first build, so their members are not imported twice.
			if (m_saveTitle != null)
			{
				m_titleEdit.setText(m_saveTitle);
				m_saveTitle = null;
			}
			else
			{
				m_titleEdit.setText(m_title);
				// A preset drive forces shared-drive mode; on protocol 3 it also imports the
				// drive's members at once.
				if (m_distributeSharedDriveId!=null) {
					m_distributeCommandId = NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE;
					if (m_isProtocolVersion3) {
						addMemberFromSharedDrive(m_distributeSharedDriveId);
					}
				}
				if (m_shareTemplateDic!=null) {
					m_roomType = (String)m_shareTemplateDic.get("roomType");
					addMemberFromShareTemplateDic(m_formalPresenterArray, (List<Map<String,Object>>)m_shareTemplateDic.get("presenterArray"));
					addMemberFromShareTemplateDic(m_formalSpeakerArray, (List<Map<String,Object>>)m_shareTemplateDic.get("speakerArray"));
					addMemberFromShareTemplateDic(m_formalVisitorArray, (List<Map<String,Object>>)m_shareTemplateDic.get("visitorArray"));
					m_shareTemplateDic = null;
				}
			}

			// Labels are refreshed only after the member lists and the mode are final, because
			// both labels depend on them.
			updateMenberLabel();
			updateDistributeLabel();
		}
		
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Reads the title before the base saves state, so onCreateDialog can restore it.
		m_saveTitle = m_titleEdit.getText().toString();
	
		super.onSaveInstanceState(outState);
	}
	
	public void updateMenberLabel()
	{
		// Only the old layout shows a count; the leading 1 is the owner, so 2 presenters, 1
		// speaker and 0 visitors shows 4.
		if (!m_isProtocolVersion3) {
			int memberNum = 1 + m_formalPresenterArray.size() + m_formalSpeakerArray.size() + m_formalVisitorArray.size();
			String message = getResources().getString(R.string.CreateShareNoteDlg_Btn_Participants_Sub);
			m_memberBtn.setSubTitle(String.format(message, memberNum));
		}
	}
	
	void updateDistributeLabel()
	{
		int resId;
		// Any command not listed here, such as CMD_COLLABO_DISTRIBUTE, gets the
		// CreateShareNoteDlg_Not_Distribute string.
		switch (m_distributeCommandId) {
			case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
				resId = m_isProtocolVersion3 ? R.string.CreateShareNoteDlg_Distribute_Note_By_SharedDrive : R.string.ShareMenu_Distribute_Note_By_SharedDrive;
				break;
			case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
				resId = m_isProtocolVersion3 ? R.string.CreateShareNoteDlg_Distribute_Note_By_Application : R.string.SendWindow_Application;
				break;
			case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
				resId = m_isProtocolVersion3 ? R.string.CreateShareNoteDlg_Distribute_Url_By_Application : R.string.ShareMenu_Distribute_URL_By_Application;
				break;
			default:
				resId = R.string.CreateShareNoteDlg_Not_Distribute;
				break;
		}
		m_distributeBtn.setMainTitle(getResources().getString(resId));
		// Refreshed here because the shared-drive button's visibility depends on the mode just
		// shown.
		updateDistributeSharedDriveLabel();
	}
	
	public void updateDistributeSharedDriveLabel()
	{
		String distributeSharedDriveName =  "";
		boolean isFolder = false;
		// Outside shared-drive mode the name stays empty, so the button is hidden; inside it, the
		// placeholder text ensures the button is always visible.
		if (m_distributeCommandId==NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE) {
			if (m_distributeSharedDriveId!=null) {
				if (m_distributeSharedDriveTags!=null && m_distributeSharedDriveTags.size()>0) {
					SdDriveDocumentManager driveDocMgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(m_distributeSharedDriveId);
					if (driveDocMgr!=null) {
						// The folder name is the last tag that resolves, so a result of ["A","B"]
						// shows "B" under the folder title string.
						List<String> folderTags = driveDocMgr.getAbsPathMatchTags(m_distributeSharedDriveTags);
						if (folderTags!=null && folderTags.size()>0) {
							distributeSharedDriveName = folderTags.get(folderTags.size()-1);
							isFolder = true;
						}
					}
				}
				if (!isFolder) {
					SdDriveBean driveBean = SdDriveManager.getInstance().getDriveById(m_distributeSharedDriveId);
					if (driveBean!=null) {
						distributeSharedDriveName = driveBean.getName();
					} else {
						// An unknown drive clears the selection, so onDone will show the
						// not-selected alert instead of passing a stale id.
						m_distributeSharedDriveId = null;
						m_distributeSharedDriveTags = null;
					}
				}
			}
			if (distributeSharedDriveName.length()==0) {
				distributeSharedDriveName = getResources().getString(R.string.CreateShareNoteDlg_SharedDrive_Btn_Not_Select);
			}
		}
		m_distributeSharedDriveBtn.setMainTitle(getResources().getString(isFolder ? R.string.Cabinet_Make_Folder_Name : R.string.CreateShareNoteDlg_SharedDrive_Btn));
		m_distributeSharedDriveBtn.setSubTitle(distributeSharedDriveName);
		m_distributeSharedDriveBtn.setVisibility(distributeSharedDriveName.length()==0 ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The member dialog edits the same list objects, so changes made there appear here without
	 * copying.
	 */
	private void handleMemberSettingButtonTap()
	{
		NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
		dlg.m_createCollaboDlg = this;
		dlg.m_roomType = m_roomType;
		dlg.m_ownerUserId = m_userId;
		dlg.m_ownerNickName = m_nickName;
		dlg.m_ownerAddress = m_email;
		dlg.m_presenterArray = m_formalPresenterArray;
		dlg.m_speakerArray = m_formalSpeakerArray;
		dlg.m_visitorArray = m_formalVisitorArray;
		dlg.m_myUserId = m_userId;
		dlg.m_myAddress = m_email;
		dlg.show(getFragmentManager(), "NsCollaboMemberSettingsDialog");
	}

	private void handlePasswordSettingButtonTap() {
		NsCollaboPasswordSettingDialog dlg = new NsCollaboPasswordSettingDialog();
		dlg.m_createDlg = this;
		dlg.show(getFragmentManager(), "NsCollaboPasswordSettingDialog");
	}

	private void handleDistributeSelectButtonTap() {
		NsCollaboDistributeSelectDialog dlg = new NsCollaboDistributeSelectDialog();
		dlg.m_createCollaboDlg = this;
		dlg.show(getFragmentManager(), "NsCollaboDistributeSelectDialog");
	}

	/**
	 * Opens the picker in shared-drive mode, preselected with the current drive and tags; on
	 * confirm it stores the choice, refreshes the label and, on protocol 3, asks whether to import
	 * the drive's members.
	 */
	private void handleDistributeSharedDriveSelectButtonTap() {
		final SelectNote dlg = new SelectNote(R.string.SharedDriveSelectDlg_Title, null);
		dlg.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if ( done ) {
					m_distributeSharedDriveId = dlg.DriveID;
					m_distributeSharedDriveTags = dlg.Tags;
					updateDistributeSharedDriveLabel();
					if ( m_isProtocolVersion3 ) {
						CmUtils.yesNoDialog(R.string.CreateShareNoteDlg_Msg_AddMember_FromSharedDrive, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Reads the field when the user answers, which is the drive just
								// selected.
								addMemberFromSharedDrive(m_distributeSharedDriveId);
							}
						}, false);
					}
				}
			}
		});
		dlg.selectMode = SelectNote.Mode.SelectSharedDrive;
		dlg.setInitDriveId(m_distributeSharedDriveId, m_distributeSharedDriveTags);
		dlg.show(getFragmentManager(), "SelectNote");
	}
	
	
	/**
	 * Any Throwable from looking up the drive or its member list is logged and treated as no
	 * members. Status 0 adds a mail user whose address comes from "name", status 1 adds a user
	 * with id and nickname, and other or missing statuses are skipped. All new entries go to the
	 * presenter list, after a check against the owner and all three lists.
	 */
	private void addMemberFromSharedDrive(String driveID)
	{
		List<Map<String,Object>> members = null;
		try
		{
			SdDriveDocumentManager driveDocMgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveID);
			if (driveDocMgr!=null) {
				members = driveDocMgr.memberList();
			}
		}
		catch (Throwable e)
		{
			CmLog.error(e,"addMemberFromSharedDrive.");
		}
		
		if (members!=null) {
			boolean bAdded = false;
			for(Map<String,Object> memberDic : members)
			{
				Integer usertype = (Integer)memberDic.get("status");
				if (usertype==null) {
					continue;
				}
				switch (usertype) {
					case 0:
						{
							final String address = (String)memberDic.get("name");
							if (isAlreadyAddedAddress(address)==false) {
								// The anonymous HashMap subclass fills itself in its initializer,
								// which is why address and userId are final locals.
								Map<String,Object> infoDic = new HashMap<String,Object>(){{
									put("type", "mailUser");
									put("address", address);
									put("userId", "");
									put("nickname", "");
								}};
								m_formalPresenterArray.add(infoDic);
								bAdded = true;
							}
						}
						break;
					case 1:
						{
							final String userId = (String)memberDic.get("id");
							final String nickName = (String)memberDic.get("name");
							if (isAlreadyAddedUserId(userId)==false) {
								Map<String,Object> infoDic = new HashMap<String,Object>(){{
									put("type", "dcUser");
									put("address", "");
									put("userId", userId);
									put("nickname", nickName);
								}};
								m_formalPresenterArray.add(infoDic);
								bAdded = true;
							}
						}
						break;
					default:
						break;
				}
			}
			// The label is refreshed only if at least one member was added.
			if (bAdded) {
				updateMenberLabel();
			}
		}
	}

	/**
	 * Null never matches. The owner's id, or an exact match in any of the three lists, counts as
	 * already added.
	 */
	private boolean isAlreadyAddedUserId(String userId) {
		boolean find = false;
		if (userId==null) {
			return find;
		}
		if (m_userId.equals(userId)) {
			return true;
		}
		for (List<Map<String,Object>> targetArray : new List[]{m_formalPresenterArray, m_formalSpeakerArray, m_formalVisitorArray}) {
			for (Map<String, Object> targetDic: targetArray) {
				String targetUserId = (String) targetDic.get("userId");
				if (targetUserId!=null && targetUserId.equals(userId)) {
					return true;
				}
			}
		}
		return find;
	}

	private boolean isAlreadyAddedAddress(String address) {
		boolean find = false;
		if (address==null) {
			return find;
		}
		if (m_email.equalsIgnoreCase(address)) {
			return true;
		}
		for (List<Map<String,Object>> targetArray : new List[]{m_formalPresenterArray, m_formalSpeakerArray, m_formalVisitorArray}) {
			for (Map<String, Object> targetDic: targetArray) {
				String targetAddress = (String) targetDic.get("address");
				if (targetAddress!=null && targetAddress.equalsIgnoreCase(address)) {
					return true;
				}
			}
		}
		return find;
	}
	@Override
	public void onDone(View view) {
		// Checks run in order (empty title, invalid title, missing drive), and each failure shows
		// a message and returns without calling m_action or saving the mode.
		m_title = m_titleEdit.getText().toString();
		if (m_title == null || m_title.length() == 0)
		{
			CmUtils.confirmDialog(R.string.CreateShareNoteDlg_Error_No_Title, 0, null);
			return;
		}
		
		String inputTitleerrorMsg = CabinetUtils.getValidDocumentTitleError(m_title);
		if (inputTitleerrorMsg!=null && inputTitleerrorMsg.length()>0) {
			CmUtils.confirmDialog(inputTitleerrorMsg, null, null);
			return;
		}

		String distributeSharedDriveId=null;
		List<String> distributeSharedDriveTags=null;
		if (m_distributeCommandId==NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE) {
			if (m_distributeSharedDriveId!=null) {
				distributeSharedDriveId = m_distributeSharedDriveId;
				distributeSharedDriveTags = m_distributeSharedDriveTags;
			} else { // put up alert
				// Dismissing the alert reopens the drive picker so the user can pick a drive
				// directly.
				NsCollaboUtils.showAlertMessage(getResources().getString(R.string.CreateShareNoteDlg_Error_Not_Select_SharedDrive), new INsCollaboAction() {
					@Override
					public void action(boolean cancelled) {
						handleDistributeSharedDriveSelectButtonTap();
					}
				});
				return;
			}
		}

		// This queries the protocol again instead of using the cached flag; under the old protocol
		// any member makes the room "formal", and zero members keeps it "casual".
		if (!NsCollaboManager.getInstance().isSupportedProtocolVersion(3)) {
			m_roomType = (m_formalPresenterArray.size()+m_formalSpeakerArray.size()+m_formalVisitorArray.size())==0 ? "casual" : "formal";
		}
		
		if (m_action != null) {
			m_action.onComplete(m_roomType, 
								m_title,
								m_formalPresenterArray, 
								m_formalSpeakerArray, 
								m_formalVisitorArray,
								m_distributeCommandId,
								distributeSharedDriveId,
								distributeSharedDriveTags,
								m_passwordHash, 
								m_encryptor);
		}
		
		// Saved even when m_action is null, so the next constructor starts from this mode.
		NtUserDefaults.getInstance().setValue("MMJCollaboPrevDistributeCommand", m_distributeCommandId.ordinal());
	}
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
		if (m_cancelAction != null) {
			m_cancelAction.action(true);
		}
	}
	
	/**
	 * Copies template entries of type "dcUser" or "mailUser" into destArray, skipping the owner by
	 * id or by address without regard to case, and dropping any other type. Each entry must carry
	 * a "type" value. Entries are added by reference and are not checked against members already
	 * present.
	 */
	void addMemberFromShareTemplateDic(List<Map<String,Object>> destArray, List<Map<String,Object>> srcArray) {
		if ( srcArray != null ) {
			for ( Map<String,Object> infoDic: srcArray ) {
				String userType = (String)infoDic.get("type");
				if ( userType.equals("dcUser") ) {
					String userId = (String)infoDic.get("userId");
					if ( m_userId.equals(userId) ) {
						continue;
					}
				} else if ( userType.equals("mailUser") ) {
					String address = (String)infoDic.get("address");
					if ( m_email.equalsIgnoreCase(address) ) {
						continue;
					}
				} else {
					continue;
				}
				destArray.add(infoDic);
			}
		}
	}
}
