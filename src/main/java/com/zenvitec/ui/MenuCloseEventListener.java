/*
 * Declares one callback without arguments, so a listener learns only that the menu closed.
 */
package com.zenvitec.ui;

/**
 * Told when a menu closes, whether an item was chosen or not.
 */
public interface MenuCloseEventListener {
    void onClose();
}
