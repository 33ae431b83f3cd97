/*
 * Receives the selected user maps when the picker's Done is tapped.
 */
package com.zenvitec.nt.cabinet.user.management;

import java.util.List;
import java.util.Map;

public interface ICabinetUserSelectDialogAfterAction {
	public abstract void action(List<Map<String, Object>> selectedItems);
}
