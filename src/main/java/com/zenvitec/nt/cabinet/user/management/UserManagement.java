/*
 * Opens the participant dialog, keeps a saved history of address groups, and checks email
 * addresses. Every history change reads the whole list from NtUserDefaults, edits a copy and
 * writes the whole list back under one key. Removing that key makes later reads return an empty
 * list.
 */
package com.zenvitec.nt.cabinet.user.management;

import android.app.FragmentManager;
import android.util.Patterns;

import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.user.management.UserManagementDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 参加者の追加 (メールアドレスの入力と履歴)。
 * The history is a list of groups, newest first, each a map with "usermgr_grouptitle" (may be
 * empty) and "usermgr_addresslist"; it is kept in NtUserDefaults.
 */
public class UserManagement {

	private static final String KEY_GROUP_TITLE = "usermgr_grouptitle";
	private static final String KEY_ADDRESS_LIST = "usermgr_addresslist";

	/**
	 * NtUserDefaults のキー
	 */
	private static final String USER_DEFAULTS_KEY_HISTORY = "UserManagementHistory";

	/**
	 * Shows the participant dialog; the chosen addresses go to callBack.
	 */
	public void openUserManagement(FragmentManager fragmentManager, IUserManagementCallBack callBack, int titleStrId,
			ArrayList<String> alreadyList, int instructionStrId, UserManagementDialog.Mode mode) {
		// The callback goes straight to the dialog, and this object keeps no reference to it.
		UserManagementDialog dlg = new UserManagementDialog(callBack, titleStrId, alreadyList, instructionStrId, mode);
		dlg.show(fragmentManager, UserManagementDialog.TAG);
	}

	/**
	 * Adds a group of addresses at the head of the history.
	 */
	public static void addUserManagementHistory(String groupTitle, ArrayList<String> addressList) {
		// Null or empty lists are ignored, so the history never holds a group with no addresses.
		if (addressList == null || addressList.isEmpty()) {
			return;
		}
		List<Object> history = getUserManagementHistory();
		Map<String, Object> group = new HashMap<String, Object>();
		// A null title is stored as empty, so a reader of a stored group always finds a string
		// under this key.
		group.put(KEY_GROUP_TITLE, (groupTitle != null) ? groupTitle : "");
		// The list is copied so that later changes to the caller's list do not alter the stored
		// group.
		group.put(KEY_ADDRESS_LIST, new ArrayList<String>(addressList));
		// Index 0 keeps the order newest first. Nothing here limits the number of groups or merges
		// a group that repeats an earlier one.
		history.add(0, group);
		NtUserDefaults.getInstance().setValue(USER_DEFAULTS_KEY_HISTORY, history);
	}

	/**
	 * 履歴 (newest first); empty when none is kept.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getUserManagementHistory() {
		List<?> stored = NtUserDefaults.getInstance().getListValue(USER_DEFAULTS_KEY_HISTORY);
		// The list is rebuilt in a new ArrayList so callers can insert into it (as
		// addUserManagementHistory does) without changing the stored list. The group maps inside
		// are shared, not copied.
		return (stored != null) ? new ArrayList<Object>(stored) : new ArrayList<Object>();
	}

	public static void allRemoveUserManagementHistory() {
		NtUserDefaults.getInstance().removeValue(USER_DEFAULTS_KEY_HISTORY);
	}

	public static boolean isMailaddress(String address) {
		// Null gives false. Otherwise the whole string must match the Android email pattern, not
		// just a part of it.
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}
}
