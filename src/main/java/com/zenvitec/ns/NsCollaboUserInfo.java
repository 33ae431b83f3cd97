/*
 * A plain data holder for one collaboration user. It is passed to
 * `INsCollaboHandler.userPropertyChanged` along with the changed key and value.
 */
package com.zenvitec.ns;

public class NsCollaboUserInfo {
    /**
     * ユーザーID
     */
    public String userId;
    /**
     * ユーザーニックネーム
     */
    public String nickName;
    /**
     * ユーザーモード
     */
    public int userMode;
    /**
     * プライベートレイヤー情報
     */
    public boolean isPrivateLayer;
    /**
     * タイムスタンプ
     */
    public String timestamp;

    /**
     * 自分自身かどうか
     */
    public boolean isMyself;
}
