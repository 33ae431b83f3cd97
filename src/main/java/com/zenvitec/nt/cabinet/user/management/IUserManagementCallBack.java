/*
 * Callback interface taking a list of selected ids and a names string.
 */
package com.zenvitec.nt.cabinet.user.management;

import java.util.ArrayList;

public interface IUserManagementCallBack {
	public abstract void OnDone_UserManagementCallBack(ArrayList<String> selectedIds, String selectedNames );
}
