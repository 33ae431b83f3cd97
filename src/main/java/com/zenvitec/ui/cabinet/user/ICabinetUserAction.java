package com.zenvitec.ui.cabinet.user;

/**
 * User Action Listener
 */
public interface ICabinetUserAction {
    /**
     * On Action
     */
    public void action(boolean bStarted);  
}
