/*
 * Shows the members and pending invitees of one drive, identified by m_driveId, and lets the user
 * remove them, change their role, invite new addresses or open the reinvite dialog. Rows live in
 * MemberListAdapter as maps with the keys name, id, type, status and isOwner. m_deleteItemArray
 * holds the rows that are ticked, and it drives both the delete button and the removal request.
 * Each server call follows the same order: show the wait screen, call CsCloudService on a
 * background thread, then post back to the UI thread to hide the wait screen and update the list
 * or show an error.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsUpdateMemberTypeParams;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsUpdateMemberTypeResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveMemberAdminDialog extends UiDialog implements IUserManagementCallBack {

	TextView m_memberCountLabel;
	UiButton m_deleteBtn;
	UiButton m_reinviteBtn;

	/**
	 * Holds the same map objects as the adapter, not copies, so that remove(data) after a
	 * successful removal finds the matching rows. A row is added or removed only by its checkbox
	 * listener, and the list is cleared only after the server confirms the removal.
	 */
	ArrayList<Map<String, Object>> m_deleteItemArray;

	MemberListAdapter m_memberListDataAdapter;

	/**
	 * Sent as the drive id with every request. It stays null when the no-argument constructor is
	 * used.
	 */
	public String m_driveId;

	/**
	 * Leaves m_driveId null, so it must be assigned before the dialog is created, because
	 * onCreateDialog starts loading the list at once.
	 */
	public DriveMemberAdminDialog() {
		super();
		mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
		m_userManage = new UserManagement();
		m_deleteItemArray = new ArrayList<Map<String, Object>>();
	}

	public DriveMemberAdminDialog(String driveId) {
		super();
		mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
		m_userManage = new UserManagement();
		m_driveId = driveId;
		m_deleteItemArray = new ArrayList<Map<String, Object>>();
	}

	/**
	 * Opens the address entry dialog for invitations and keeps its address history.
	 */
	UserManagement m_userManage;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These flags and the layout id are set before super.onCreateDialog so the base dialog is
		// built with them.
		mDone = false;
		mClose = true;
		mCancel = false;
		mBack = false;
		mViewId = R.layout.dialog_drive_member_admin;
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// Views are only looked up, wired and loaded when there is no saved state. When the dialog
		// is recreated from saved state, the button and label fields are not assigned here.
		if (savedInstanceState == null) {
			// 		ダイアログのサイズを変更する。
			if (CmUtils.isTabletSize()) {
				View containerLayout = dlg.findViewById(R.id.containerLayout);
				ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
				params.width = (int)CmUtils.dipToPx(600);    // 600dp
				params.height = (int)CmUtils.dipToPx(550);   // 550dp

				// ダイアログサイズで画面からはみ出す場合は画面のサイズに強制合わせる。
				View dlgHeaderLayout = dlg.findViewById(R.id.dlgHeaderLayout);
				if (dlgHeaderLayout != null) {
					DisplayMetrics metrics = CmUtils.getDisplayMetrics();
					LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)dlgHeaderLayout.getLayoutParams();

					// The header height from its layout params is treated as dp. For example, on a
					// 1000 px tall screen at density 2 with a 50 dp header, maxHeight is 900 px,
					// so the 550 dp (1100 px) height is clamped to 900.
					int maxHeight = metrics.heightPixels - (int)CmUtils.dipToPx(headerParams.height);
	        		params.height = Math.min(params.height, maxHeight);
		        }
				containerLayout.setLayoutParams(params);
			}

			UiButton btn = (UiButton)dlg.findViewById(R.id.addMemberBtn);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleAddMemberButtonTap();
				}
			});

			m_deleteBtn = (UiButton)dlg.findViewById(R.id.deleteBtn);
			m_deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleDeleteButtonTap();
				}
			});

			m_memberCountLabel = (TextView)dlg.findViewById(R.id.memberCountLabel);

			ListView memberList = (ListView)dlg.findViewById(R.id.memberList);
			// An adapter that already exists is reused, so rows already loaded survive a second
			// call.
			if (m_memberListDataAdapter == null) {
				m_memberListDataAdapter = new MemberListAdapter(getActivity());
			}
			memberList.setAdapter(m_memberListDataAdapter);

			m_reinviteBtn = (UiButton)dlg.findViewById(R.id.reinviteBtn);
			m_reinviteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleReinviteButtonTap();
				}
			});
			// Stays disabled until a loaded list shows at least one invitee.
			m_reinviteBtn.setEnabled(false);

			refreshMemberList();
		}

		return (dlg);
	}

	/**
	 * Replaces every row with the server list for m_driveId. On success it then refreshes the
	 * member count and the reinvite button. On failure it shows an error and dismisses the whole
	 * dialog. It is also called again from the invite path after a successful invitation.
	 */
	void refreshMemberList() {
		CmTaskManager.getInstance().invokeWaitScreenNow();
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
				param.driveId = m_driveId;
				// The service is picked by method name, and the untyped response is cast to the
				// matching response class.
				final CsGetDriveMemberListResponse result = (CsGetDriveMemberListResponse)CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
		            	CmTaskManager.getInstance().revokeWaitScreenNow();
            	        if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							m_memberListDataAdapter.clear();
							m_memberListDataAdapter.addAll(result.list);
							m_memberListDataAdapter.notifyDataSetChanged();

							updateUserCount();

							// 招待者は reinvite 可能か調べる。
							updateReinviteButtonEnable();

            	        }
            	        else {
            	        	// A missing response is reported with code 100.
            	        	int errorCode = (result != null) ? result.errorCode : 100;
            	        	CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), errorCode);

            	        	// 取得に失敗した場合はリスト閉じる。
            	        	dismiss();
            	        }
					}
				});
			}
			});
	}

	/**
	 * Enables the button on the first row whose status is 0 and stops scanning there. If the list
	 * is empty or has no such row, the button is disabled. Every row must carry an Integer status,
	 * or the unboxing throws.
	 */
	public void updateReinviteButtonEnable() {
		final int count = m_memberListDataAdapter.getCount();
		for (int i = 0; i < count; ++i) {
			Map<String, Object> data = m_memberListDataAdapter.getItem(i);
			int status = (Integer)data.get("status");
			if (status == 0) {
				// 招待者がいたら再招待ボタンを有効化する。
				m_reinviteBtn.setEnabled(true);
				return;
			}
		}
		// 招待者が一人もいない場合は再招待ボタンを無効化する。
		m_reinviteBtn.setEnabled(false);
	}

	void updateUserCount() {
		String msgFormat = getResources().getString(R.string.ShareBar_Participants_Count);
		// The count covers all rows, invitees included. For example, 3 members plus 2 invitees
		// gives 5.
		m_memberCountLabel.setText(String.format(msgFormat, m_memberListDataAdapter.getCount()));
	}

	/**
	 * Called after every checkbox change and after a successful removal, so the delete button is
	 * enabled exactly when something is ticked.
	 */
	private void handleMemberListViewSelectionChanged() {
		// 何かが選択されているか確認して
		m_deleteBtn.setEnabled(m_deleteItemArray.size() > 0);
	}

	/**
	 * Does nothing when nothing is ticked. Otherwise it asks for confirmation and, on yes, sends
	 * the whole selection in one removal request.
	 */
	private void handleDeleteButtonTap() {

		if (m_deleteItemArray.isEmpty()) {
			return;
		}
		
		// The cancel-invitation text is the default. For example, two ticked invitees (status 0)
		// keep this text, while one invitee plus one member (status 1) switches to the
		// remove-member text.
		int msgId = R.string.Cabinet_SdAddMemberDlgCancelInviteMsgConfirm;
		
		// 誰か一人でも member がいる場合は、こちらを表示する
		for (Map<String, Object> data : m_deleteItemArray) {
			int status = (Integer)data.get("status");
			if (status == 1) {
				msgId = R.string.CabinetSd_DriveMember_DgMsg_RemoveFromMemberConfirm;
				break;
			}
		}

        CmUtils.yesNoDialog(msgId, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                		CmTaskManager.getInstance().invokeWaitScreenNow();
                		CmTaskManager.getInstance().runOnBackground(new Runnable() {

                			@Override
                			public void run() {

                        		CsExcludeMemberFromDriveParam param = new CsExcludeMemberFromDriveParam();
                      			param.driveId = m_driveId;
                      			// The live selection list itself is sent. It is only cleared
                      			// later, on the UI thread, once the request succeeds.
                      			param.userList = m_deleteItemArray;

            					final CsExcludeMemberFromDriveResponse result =
            								(CsExcludeMemberFromDriveResponse)CsCloudService.executeWithAutoLoginFor(
            											"executeExcludeMemberFromDriveWithParam", param);
            					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            						@Override
            						public void run() {
            			            	CmTaskManager.getInstance().revokeWaitScreenNow();
            			            	// On failure the rows and the selection are both left as
            			            	// they were, so the user can retry.
            			            	if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
            								for (Map<String, Object> data : m_deleteItemArray) {
            									m_memberListDataAdapter.remove(data);
            								}
            								m_deleteItemArray.clear();
            								handleMemberListViewSelectionChanged();

            								updateUserCount();

            								updateReinviteButtonEnable();
            			            	}
            			            	else {
            			            		// エラーアラート
            			            		CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
            			            	}
            						}
            					});
                			}

                		});
                    }
        }, false);
	}

	/**
	 * Collects the name value of every invitee row (status 0) and passes it to the user management
	 * dialog. This dialog is passed as the callback, so the chosen addresses arrive in
	 * OnDone_UserManagementCallBack.
	 */
	private void handleAddMemberButtonTap() {
        ArrayList<String> list = new ArrayList<String> ();
        final int count = m_memberListDataAdapter.getCount();
		for (int i = 0; i < count; ++i) {
			Map<String, Object> data = m_memberListDataAdapter.getItem(i);
			int status = CmUtils.toInt(data.get("status"));
			if (status == 0) {
				String mail = CmUtils.toString(data.get("name"));
				list.add(mail);
			}
		}

        m_userManage.openUserManagement(getActivity().getFragmentManager(), this, R.string.ManageParticipantsDlg_Add_Participants, list,
        		R.string.ManageParticipantsDlg_Address_Guidance, UserManagementDialog.Mode.INVITE_DRIVE);
	}

	/**
	 * Binds each member map to a row with a removal checkbox, a name label and a role radio group.
	 * Recycled row views have their listeners cleared before their state is set.
	 */
	class MemberListAdapter extends ArrayAdapter<Map<String, Object>> {

		private LayoutInflater m_layoutInflater;

		public MemberListAdapter(Context context) {
            super(context, 0);

            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
            	convertView = m_layoutInflater.inflate(R.layout.dialog_drive_member_admin_listitem, null);
            }
            final Map<String, Object> itemData = getItem(position);

            String name = (String)itemData.get("name");
            // A missing or empty name falls back to the no-nickname text.
            if (name == null || name.isEmpty()) {
            	name = getResources().getString(R.string.Cabinet_SdMemberNoNickname);
            }
            final String id = (String)itemData.get("id");
            final int type = (Integer)itemData.get("type");
            final int status = (Integer)itemData.get("status");
            // Any nonzero isOwner counts as owner.
            final boolean isOwner = ((Integer)itemData.get("isOwner") == 0) ? false : true;

            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = settings.getUserInfo();
            // Compares the row id with the signed-in user's id, so the row id must not be null.
            boolean isSelf = (id.equals(userInfo.userId)) ? true : false;

            final CheckBox btn = (CheckBox)convertView.findViewById(R.id.checkBox);
            // 再利用されたビューの前の行のリスナーが反応しないよう外しておく
            btn.setOnCheckedChangeListener(null);
            // The owner and the user's own row cannot be ticked: the checkbox is hidden and
            // unchecked, and it has no change listener.
            if (isOwner || isSelf) {
            	btn.setVisibility(View.INVISIBLE);
            	btn.setChecked(false);
            	btn.setOnClickListener(null);
            }
            else {
            	btn.setVisibility(View.VISIBLE);
	            // The ticked state comes from m_deleteItemArray because views are recycled. The
	            // listener is attached after setChecked so this restore does not add the row again
	            // or remove it.
	            btn.setChecked(m_deleteItemArray.contains(itemData));
	    		btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							m_deleteItemArray.add(itemData);
						}
						else {
							m_deleteItemArray.remove(itemData);
						}
						handleMemberListViewSelectionChanged();
					}
				});
            }

            final TextView textView = (TextView)convertView.findViewById(R.id.name);
            if (status == 0) {
            	// Invitees are shown as the inviting prefix in brackets, followed by the name.
            	textView.setText(String.format("[%s] %s", getActivity().getResources().getString(R.string.MailAddrDlg_TableRowPrefixInviting), name));
            }
            else {
            	textView.setText(name);
            }
            // Tapping the name toggles the checkbox. For rows that can be ticked, this goes
            // through the change listener and updates the selection.
            textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					btn.setChecked(!btn.isChecked());
				}
			});

            final HorizontalScrollView scrollView = (HorizontalScrollView)convertView.findViewById(R.id.scrollView);
            ViewTreeObserver observer = convertView.getViewTreeObserver();
            // After layout, a label narrower than its scroll view is widened to the scroll view's
            // width.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	int scrollViewWidth = scrollView.getWidth();
                	if (textView.getWidth() < scrollViewWidth) {
                		textView.setWidth(scrollViewWidth);
                	}
                }
            });

            UiRadioGroup radio = (UiRadioGroup)convertView.findViewById(R.id.typeRadioGroup);
            UiRadioButton radioEditor = (UiRadioButton)convertView.findViewById(R.id.typeRadioGroup_Editor);
            // The listener is cleared before check() so that setting the stored role does not fire
            // handleRoleChanged and send a request.
            radio.setOnCheckedChangeListener(null);
            radio.check(roleToCtrlId(type));

            // For the owner and the user's own row, only the Editor button is disabled, and no
            // change listener is attached.
            if (isOwner || isSelf) {

            	radioEditor.setEnabled(false);

            }
            else {

            	radioEditor.setEnabled(true);

                radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                		handleRoleChanged(radioGroup, id, itemData);
                    }
                });

            }

            return convertView;
        }
	}

	/**
	 * Sends the new role for one row and, on success, stores it in the row map. On failure it
	 * re-checks the control for the stored type. That change goes through the attached listener
	 * back into this method, which returns early when the stored type is 0 or 2. For example, a
	 * row of type 0 switched to Admin sends type 2.
	 */
	void handleRoleChanged(final RadioGroup radioGroup, final int ctrlId, final Map<String, Object> itemData) {

		// 実際には変化なしの場合は何もしない
		int oldType = (Integer)itemData.get("type");
		// The check is made with ctrlIdToRole, so it compares the mapped role rather than the
		// control id.
		if (ctrlIdToRole(ctrlId) == oldType) {
			return;
		}

		CmTaskManager.getInstance().invokeWaitScreenNow();
		CmTaskManager.getInstance().runOnBackground(new Runnable() {

			@Override
			public void run() {
				final CsUpdateMemberTypeParams param = new CsUpdateMemberTypeParams();
				param.driveId = m_driveId;
				// The request carries only this row's id, name and new type.
				param.userList = new ArrayList<Map<String,Object>>();
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", itemData.get("id"));
				item.put("name", itemData.get("name"));
				item.put("type", ctrlIdToRole(ctrlId));
				param.userList.add(item);
				final CsUpdateMemberTypeResponse result = (CsUpdateMemberTypeResponse)CsCloudService.executeWithAutoLoginFor("executeUpdateMemberTypeWithParam", param);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
		            	CmTaskManager.getInstance().revokeWaitScreenNow();

		            	if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
		            		itemData.put("type", ctrlIdToRole(ctrlId));
		            	}
		            	else {
		            		// UIのラジオボタン状態を元に戻す。
		            		radioGroup.check(roleToCtrlId((Integer)itemData.get("type")));
		        	    	int errorCode = (result != null) ? result.errorCode : 100;
		        	    	CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), errorCode);
		            	}
					}
				});

			}
		});
	}

	/**
	 * Maps types 1 and 2 to the Admin control, and type 0 or any other value to Editor.
	 */
	static int roleToCtrlId(int type) {
		int ctrlId;
		switch (type) {
		case 1:
		case 2:
			ctrlId = R.id.typeRadioGroup_Admin;
			break;
		case 0:
		default:
			ctrlId = R.id.typeRadioGroup_Editor;
			break;
		}
		return ctrlId;
	}

	/**
	 * Maps Admin to 2 and every other control to 0. It does not reverse roleToCtrlId for type 1:
	 * type 1 goes to Admin, which maps back to 2.
	 */
	static int ctrlIdToRole(int id) {
		int type;
		switch (id) {
		case R.id.typeRadioGroup_Admin:
			type = 2;
			break;
		case R.id.typeRadioGroup_Editor:
		default:
			type = 0;
			break;
		}
		return type;
	}

	/**
	 * Opens a separate dialog for the same drive id.
	 */
	private void handleReinviteButtonTap() {
		DriveMemberReInviteDialog dlg = new DriveMemberReInviteDialog(m_driveId);
		dlg.show(getActivity().getFragmentManager(), "DriveMemberReInviteDialog");
	}

	@Override
	public void onDone(View view) {
		this.dismiss();
	}

	/**
	 * Invites each chosen address as type 0, which ctrlIdToRole maps to the Editor control. On
	 * success it reloads the list and then tells the user whether the addresses were already
	 * members or were invited.
	 */
	@Override
	public void OnDone_UserManagementCallBack(final ArrayList<String> mailaddressList, final String inviteMessage) {
		// 招待
 		CmTaskManager.getInstance().invokeWaitScreenNow();

 		// UserManagement の履歴機能を利用する
		final ArrayList<String> mails = new ArrayList<String> (mailaddressList);
		// History is recorded before the request is sent, whatever its outcome.
		m_userManage.addUserManagementHistory("", mails);

		CmTaskManager.getInstance().runOnBackground(new Runnable() {

			@Override
			public void run() {
				final CsInviteToDriveParam param = new CsInviteToDriveParam();
				param.driveId = m_driveId;

				final List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
				for (String mailaddr : mailaddressList) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("email", mailaddr);
					data.put("type", 0);
					list.add(data);
				}
				param.emailList = list;
				param.message = inviteMessage;

				final CsInviteToDriveResponse result =
						(CsInviteToDriveResponse)CsCloudService.executeWithAutoLoginFor("executeInviteToDriveWithParam", param);
				if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
					// This reload is started from the background thread, before the result is
					// posted to the UI thread.
					refreshMemberList();
				}

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
		            	CmTaskManager.getInstance().revokeWaitScreenNow();
						if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							Resources res = getActivity().getResources();
							if (result.isAlreadyMember) {
								CmUtils.confirmDialog(res.getString(R.string.CabinetSdAlreadyMember_Msg), null, null);
							}
							else {
								CmUtils.confirmDialog(res.getString(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess), null, null);
							}
						}
						else {
							// Errors, including a null response, are handed to
							// analiseCabinetUserError as the whole response object.
							CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
						}
					}
				});
			}
		});

	}
}
