/*
 * Lists the addresses of one address group, each as a checkable row, and returns a selection to an
 * IUserManagementCallBack. Rows are rebuilt from m_mapGroup, with the group title first, then
 * addresses not yet in m_alreadyList, then those already in it. Done returns the checked
 * addresses. The add-all item action returns every address not already added, or shows a message
 * if there are none. A static _instance is set by the no-argument constructor and by getInstance,
 * and cleared on dismiss.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class UserGroupDialog extends UiDialog implements  IUserManagementItemCallBack   {
	
	/**
	 * Receiver of the chosen addresses; it stays null on instances made through the no-argument
	 * constructor or getInstance.
	 */
	IUserManagementCallBack m_callback;
	/**
	 * Addresses the caller has already chosen; they are compared case-insensitively.
	 */
	ArrayList<String> m_alreadyList;
	/**
	 * Group data read under the keys "usermgr_grouptitle" (a String) and "usermgr_addresslist" (a
	 * List<String>).
	 */
	Map<String, Object> m_mapGroup;
	
	
	//シングルトン
	private static UserGroupDialog _instance = null;
	/**
	 * Lazily builds an instance with the no-argument constructor, so an instance created here has
	 * no callback, group or already-added list.
	 */
	public static UserGroupDialog getInstance(){
		if (_instance == null) {
			_instance = new UserGroupDialog();
		}
		return _instance;
	}
	
	public UserGroupDialog() {
		// Only this constructor registers itself as _instance; the three-argument constructor
		// leaves _instance untouched.
		_instance = this;
	}
	
	public UserGroupDialog(IUserManagementCallBack callback, ArrayList<String> alreadyList, Map<String, Object> mapGroup) {
		mTitleId = R.string.UserManagement_Insert_History_Title;
		m_callback = callback;
		m_alreadyList = alreadyList;
		m_mapGroup = mapGroup;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Clearing it on dismiss lets the next getInstance call build a fresh dialog.
		_instance = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mViewId = R.layout.dialog_usergroup;
		_this = this;
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		if (savedInstanceState == null) {
			ListView listView = (ListView) dlg.findViewById(R.id.addressList);
			
			listView.setDividerHeight(1);
			// Rows are built from the group only on the first creation; after that, a new adapter
			// is made from the previous one, which is passed as the third argument.
			if (_adapter == null) {
				_adapter = new UserManagementListAdapter(getActivity(), this, null);
				buildAdapter();
			} else {
				
				_adapter = new UserManagementListAdapter(getActivity(), this, _adapter);
			}
			listView.setAdapter(_adapter);
		}
		
		return dlg;
	}
	
	// グループのアドレスからリストを構築する
		private void buildAdapter() {
			if (_adapter == null) {
				return;
			}
			// Rebuilding starts from an empty adapter; with no group map the list stays empty.
			_adapter.clear();
			if (m_mapGroup != null) {
				String groupTitle =  (String) m_mapGroup.get("usermgr_grouptitle");
				UserManagementItem item = new UserManagementItem();
				item.initAsTitle(groupTitle, UserManagementItem.TitleType.GROUP);
				_adapter.add(item);
				
				// 未選択のリストを先に見せる。
				// 選択済みリストは後から追加する。
				ArrayList<UserManagementItem> addressList = new ArrayList<UserManagementItem>();
				ArrayList<UserManagementItem> alreadyAddressList = new ArrayList<UserManagementItem>();
				
				// Example: with m_alreadyList = ["a@x"] and the group ["A@x", "b@y"], the rows
				// become the title, then b@y, then A@x, which is marked as added because the match
				// ignores case.
				for (String address : (List<String>) m_mapGroup.get("usermgr_addresslist")) {
					
					boolean isAdded = UserManagementDialog.containsIgnoreCase(m_alreadyList, address);
					
					UserManagementItem item1 = new UserManagementItem();
					item1.initAsAddress(address, isAdded);
					
					if (isAdded){
						alreadyAddressList.add(item1);
					}
					else{
						addressList.add(item1);
					}
				}
				_adapter.addAll(addressList);
				_adapter.addAll(alreadyAddressList);
			}
		}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDone(View view) {
		ArrayList<String> list = new ArrayList<String>();
		
		// Only rows whose isCheckedAddress is true are returned, in display order.
		int count = _adapter.getCount();
		for (int i=0; i < count; i++) {
			UserManagementItem item = _adapter.getItem(i);
			if (item.isCheckedAddress()) {
				list.add(item._name);
			}
		}
		
		// The callback runs before the dialog closes; the invite message is passed as null.
		m_callback.OnDone_UserManagementCallBack(list, null);
		super.onDone(view);
		
	}

	/**
	 * Single-item actions need no handling here, since the checked rows are read from the adapter
	 * in onDone.
	 */
	@Override
	public void OnManagementItemAddItem(String name_mail) {
	}

	@Override
	public void OnManagementItemRemoveAll() {
	}

	@Override
	public void OnManagementItemAddAll() {

		ArrayList<String> list = new ArrayList<String>();
		
		int count = _adapter.getCount();
		for (int i=0; i < count; i++) {
			UserManagementItem item = _adapter.getItem(i);
			// Add-all ignores the checkboxes and takes every address row that is not already
			// added.
			if (item._type == UserManagementItem.Type.ADDRESS && item._isAlreadyAdded == false) {
				list.add(item._name);
			}
		}
		
		// 追加項目がない場合は追加しない
		if (list.isEmpty()) {
			// When every address is already added, a message is shown and the dialog stays open.
			CmUtils.confirmDialog(R.string.UserManagement_Already_All_Messagee, 0, null);
		}
		else {
			m_callback.OnDone_UserManagementCallBack(list, null);
			super.onDone(null);
		}
	}

	@Override
	public void OnManagementItemOpenGroup(int groupIndex) {
	}
	
	
	@Override
	public void OnManagementItemAddItemNotFiltering(String personID) {
	}

	@Override
	public void OnManagementItemRemoveItemNotFiltering(String personID) {
	}

	
	// attribute
	
	UserGroupDialog _this;
	
	/**
	 * Row 0 is the group title whenever a group map was supplied; all later rows are addresses.
	 */
	UserManagementListAdapter _adapter;
	
}
