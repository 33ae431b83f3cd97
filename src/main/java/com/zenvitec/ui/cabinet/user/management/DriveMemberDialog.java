/*
 * Shows the members of one drive and, when the current user owns it, lets them invite new members
 * or remove existing ones. The member list is fetched on a background thread and handed to
 * DriveMemberListAdapter on the UI thread. Each row is a Map, and the adapter keeps the row's
 * checkbox state in that same map under "checked". The delete button reads that flag back to
 * decide which members to exclude. Invitations start in UserManagementDialog, which receives this
 * dialog as its callback, and the request itself is built in OnDone_UserManagementCallBack.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class DriveMemberDialog extends UiDialog implements IUserManagementCallBack {
	
	/**
	 * Drive that every cloud request and the owner lookup refer to; stays null when the
	 * no-argument constructor is used.
	 */
	String _driveId;
	
	public DriveMemberDialog() {
		
	}
	
	/**
	 * The drive id is kept only in a field; a dialog rebuilt by the framework through the
	 * no-argument constructor is dismissed by UiDialog.onCreateDialog, so it needs none.
	 */
	public DriveMemberDialog(String driveId) {
		mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
		_driveId = driveId;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mViewId = R.layout.dialog_cabinet_drive_member;
		mDone = false;
		mClose =  true;
		mCancel = false;
		mBack = false;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// Views are wired only on a fresh creation: restored without the reconstruct flag, the
		// dialog is dismissed by UiDialog.onCreateDialog.
		if (savedInstanceState == null) {
			
			final ListView listView = (ListView) dlg.findViewById(R.id.memberList);
			
			final View inviteBlock = dlg.findViewById(R.id.inviteBlock);
			SdDriveBean driveBean = SdDriveManager.getInstance().getDriveById(_driveId);
			// A drive that SdDriveManager cannot find counts as not owned, so the dialog falls
			// back to the read-only layout.
			final boolean isOwner = (driveBean != null && driveBean.getOwner()) ? true : false;
			
			if (isOwner) {
				inviteBlock.setVisibility(View.VISIBLE);
				
				UiButton inviteBtn = (UiButton)dlg.findViewById(R.id.inviteButton);
				inviteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Passes this dialog as the IUserManagementCallBack; the addresses chosen
						// there are turned into an invite request in
						// OnDone_UserManagementCallBack.
						UserManagementDialog dlg = new UserManagementDialog(DriveMemberDialog.this, R.string.ManageParticipantsDlg_Add_Participants, null, R.string.ManageParticipantsDlg_Address_Guidance, UserManagementDialog.Mode.INVITE_DRIVE);
						dlg.show(getActivity().getFragmentManager(), "bbb");
					}
				});
				
				
				UiButton deleteBtn = (UiButton)dlg.findViewById(R.id.deleteButton);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						// The selection is collected on the UI thread before the background hop,
						// so the background task never reads the adapter; a row that was never
						// tapped has no "checked" key and is skipped by the null test.
						final ArrayList<Map<String,Object>> deleteUsers = new ArrayList<Map<String,Object>>();
						int count = _adapter.getCount();
						for (int i=0; i < count; i++) {
							Map<String, Object> item = _adapter.getItem(i);
							Boolean isChecked = (Boolean) item.get("checked");
							if (isChecked != null && isChecked) {
								deleteUsers.add(item);
							}
						}
						
						// With nothing checked, the button does nothing at all.
						if (!deleteUsers.isEmpty()) {
							CmTaskManager.getInstance().runOnBackground(new Runnable() {
								@Override
								public void run() {
									// Sends one exclude request per member, in the order the
									// members appear in the list; each request carries a
									// single-entry userList holding only that member's id and
									// name.
									for (final Map<String, Object> user : deleteUsers) {
										CsExcludeMemberFromDriveParam param = new CsExcludeMemberFromDriveParam();
										param.driveId = _driveId;
										List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("id", (String) user.get("id"));
										map.put("name", (String) user.get("name"));
										userList.add(map);
										param.userList = userList;
										
										final CsExcludeMemberFromDriveResponse result = (CsExcludeMemberFromDriveResponse) CsCloudService.executeWithAutoLoginFor("executeExcludeMemberFromDriveWithParam", param);
										
										 // Each result is posted back separately. `user` is the
										 // same map instance the adapter holds, so remove(user)
										 // finds and drops exactly that row.
										 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

				                                @Override
				                                public void run() {
				                                    if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
				                                    	_adapter.remove(user);
				                                    	_adapter.notifyDataSetChanged();
				                                    } else {
				                                    	CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
				                                    }
				                                }
				                            });
										
										// The loop stops at the first failure. For example, with
										// three members checked and the second request failing,
										// the first row is removed, one error is shown, and the
										// third row stays in the list, still checked.
										if (result == null || result.errorCode != CsCloudServiceErrorCode.NO_ERROR) break;
									}
								}
							});
						}
						
						
					}
				});
			} else { // 自分が招待者以外は非表示
				// Non-owners get neither the invite nor the delete handler, and the adapter is
				// told to hide every checkbox.
				inviteBlock.setVisibility(View.GONE);
			}
			
			
			
			listView.setDividerHeight(1);
			// The list is fetched only when this instance has no adapter yet; a later creation on
			// the same instance reuses the rows already loaded.
			if (_adapter == null) {
				// isOwner is fixed when the adapter is built and decides checkbox visibility for
				// every row.
				_adapter = new DriveMemberListAdapter(getActivity(), isOwner);
				
				CmTaskManager.getInstance().runOnBackground(new Runnable() {
					
					@Override
					public void run() {
						CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
						param.driveId = _driveId;
						
						final CsGetDriveMemberListResponse result = (CsGetDriveMemberListResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
						 CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                             @Override
                             public void run() {
                            	 if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                                 	
                                 	// Rows from result.list must carry Integer values under
                                 	// "isOwner", "status" and "type", because getView unboxes all
                                 	// three.
                                 	_adapter.addAll(result.list);
                                 	listView.setAdapter(_adapter);
                                 	_adapter.notifyDataSetChanged();
                                 	
                                 } else {
                                 	// This branch also runs when result is null.
                                 	if (result != null) {
                                 		CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), result.errorCode);
                                 	} else {
                                 		CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
                                 	}
                                 	// If the list cannot be loaded, the dialog is closed after the
                                 	// error is shown instead of staying open empty.
                                 	DriveMemberDialog.this.dismiss();
                                 }
                             }
                         });
					}
				});
			}
			// Attached straight away, while it is still empty on a first creation; rows appear
			// once the background load calls addAll.
			listView.setAdapter(_adapter);
		}
		return dlg;
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDone(View view) {
		super.onDone(view);
	}
	
	
	@Override
	public void OnDone_UserManagementCallBack(
			ArrayList<String> mailaddressList, String inviteMessage) {
		
		final ArrayList<String> sendMailList = mailaddressList;
		
		// ドライブに招待する
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				CsInviteToDriveParam param = new CsInviteToDriveParam();
				param.driveId = _driveId;
				List<Map<String, Object>> emailList = new ArrayList<Map<String, Object>>();
				// Each address becomes its own {email, type} map. An empty address list still
				// sends a request, with an empty emailList.
				for (String email : sendMailList) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("email", email);
					map.put("type", 0);
					emailList.add(map);
				}
				param.emailList = emailList;
				param.message = "";
				
				final CsInviteToDriveResponse result = (CsInviteToDriveResponse) CsCloudService.executeWithAutoLoginFor("executeInviteToDriveWithParam", param);
				
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        // Success shows one of two confirmations, chosen by isAlreadyMember; a
                        // failure, including a null response, goes to analiseCabinetUserError.
                        if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                        	Resources res = getActivity().getResources();
                        	if (result.isAlreadyMember) {
                        		CmUtils.confirmDialog(res.getString(R.string.CabinetSdAlreadyMember_Msg), null, null);
                        	} else {
                        		CmUtils.confirmDialog(res.getString(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess), null, null);
                        	}
                        } else {
                        	CabinetUserUtils.analiseCabinetUserError(getActivity(), result);	
                        }
                    }
                });
			}
		});
		
	}
	
	/**
	 * Renders member rows. The checkbox is shown only when the viewer owns the drive and the row
	 * is not the owner's own row. A tap toggles the row's "checked" entry in its map, which keeps
	 * the selection intact when views are recycled.
	 */
	public class DriveMemberListAdapter extends ArrayAdapter<Map<String, Object>> {
		
		boolean _isOwner;
		
		public DriveMemberListAdapter(Context context, boolean isOwner) {
			super(context, 0);
			_isOwner = isOwner;
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Recycled views keep the previous row's checkbox state, text and listeners, so every
			// one of them is set again below for the current row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_cabinet_drive_member_listitem, null);
            }
			
			final Map<String, Object> item = getItem(position);
			// A value of 1 marks the owner's own row; any other integer counts as a regular
			// member.
			final boolean itemIsOwner = ((Integer)item.get("isOwner")) == 1 ? true : false;
			
			final CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			if (_isOwner) { // 自分が招待者なら
				if (itemIsOwner) { // 招待者本人なら
					// INVISIBLE keeps the checkbox's space, so the owner row lines up with the
					// checkable rows. Viewers who are not the owner get GONE further down.
					check.setVisibility(View.INVISIBLE);
				}
				else { // 招待者以外
					check.setVisibility(View.VISIBLE);
					
					Boolean isChecked = (Boolean) item.get("checked");
					// Restores the checkbox from the map rather than from the recycled view.
					check.setChecked(isChecked != null && isChecked ? true : false);
				}
			} else { // 自分が招待者以外
				check.setVisibility(View.GONE);
			}
			
			final TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			String name = (String) item.get("name");
			if (name == null || name.isEmpty()) {
				name = getResources().getString(R.string.Cabinet_SdMemberNoNickname);
			}
			int status = (Integer) item.get("status");
			// A status of 0 adds the inviting prefix, giving for example "[<prefix>] Ann"; any
			// other status shows the bare name.
			if (status == 0) {
				nameText.setText(String.format("[%s] %s", getActivity().getResources().getString(R.string.MailAddrDlg_TableRowPrefixInviting), name));
			} else {
				nameText.setText(name);
			}
			
			final TextView roleText = (TextView) convertView.findViewById(R.id.roleText);
			
			// Types 0 to 3 choose a role label; any other value leaves roleText unchanged.
			switch ((Integer) (item.get("type"))) {
			case 0:
				roleText.setText(R.string.Cabinet_SdDriveEditor);				
				break;
				
			case 1:
				roleText.setText(R.string.CabinetSdUserTypeOwnew);				
				break;
				
			case 2:
				roleText.setText(R.string.Cabinet_SdDriveAdmin);				
				break;
				
			case 3:
				roleText.setText(R.string.Cabinet_SdDriveViewer);
				break;

			default:
				break;
			}
			
			// One listener covers the checkbox, the name and the role, so tapping anywhere on the
			// row toggles it. A CheckBox has already flipped itself when clicked, so only taps on
			// the two text views flip it by hand, and the result is then written back to the row
			// map.
			if (_isOwner && !itemIsOwner) {
				View.OnClickListener listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!(v instanceof CheckBox)) {
							check.setChecked(!check.isChecked());
						}
						item.put("checked", check.isChecked());
					}
				};
				check.setOnClickListener(listener);
				nameText.setOnClickListener(listener);
				roleText.setOnClickListener(listener);
			} else {
				// Clears listeners a recycled view may still hold from a selectable row.
				check.setOnClickListener(null);
				nameText.setOnClickListener(null);
				roleText.setOnClickListener(null);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Created once per dialog instance, and only ever changed on the UI thread: through addAll
	 * after the load, or remove after each exclude.
	 */
	DriveMemberListAdapter _adapter;
}
