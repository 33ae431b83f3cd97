/*
 * Callback with one method asking an implementer to refresh its add-on store view.
 */
package com.zenvitec.ui.dialog;

public interface AddonStoreView 
{
	public void updateStoreView();
}
