/*
 * Defines a callback that is invoked when a user's property changes.
 */
package com.zenvitec.ns;

public interface INsCollaboUserInfo {

    /**
     * 		Userプロパティ変更時に呼ばれる
     */
    public void updateCollaboUserInfo();
}
