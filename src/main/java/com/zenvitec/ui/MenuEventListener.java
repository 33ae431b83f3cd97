/*
 * One callback for a menu choice; FolderTreeViewFragment implements it for its drop menus.
 */
package com.zenvitec.ui;

import android.view.View;

/**
 * Receives the item chosen in a menu (CustomMenuView, context menus). item is the chosen item's
 * tag or command, param the item's optional information.
 */
public interface MenuEventListener {
    void onSelect(View view, Object item, Object param);
}
