package com.zenvitec.ns;

import com.zenvitec.ns.direction.NsDirectionReceiveInfo;

/**
 * Receiver of collaboration events such as booth, connection, log mode, user mode and direction
 * results.
 */
public interface INsCollaboHandler {
    /**
     * Log mode states passed to logModeChanged.
     */
    public enum CollaboLogModeStatus {
        LOGMODE_START,		/*!   開始 */
        LOGMODE_END,		/*!  終了 */
        LOGMODE_NONE,		/*!  なし */
    }

    /**
     * ブースがアタッチされたときの通知
     *
     * @param boothId	boothid
     * @param userId	userid
     */
    public void collaboBoothAttached(String boothId, String userId);

    /**
     * ブースが更新されたときの通知
     *
     * @param boothId	boothid
     */
    public void boothUpdated(String boothId);

    /**
     * ディレクト情報を受け取る。
     *
     * @param content 		受け取ったコンテント
     * @param info			受信情報
     */

    public void collaboDirectionReceived (final byte[] content, NsDirectionReceiveInfo info);

    /**
     * 接続状態の変更通知
     *
     * @param status 接続状態
     *
     */
    public void connectStatusChanged(final	NsCollaboManager.ConnectStatus status);

    /**
     * ログモードの変更通知
     *
     * @param boothId  		booth id
     * @param mode				モード状態
     */
    public void logModeChanged(String boothId,CollaboLogModeStatus mode);


    /**
     * ユーザーモードが変更された場合の通知
     * ＠see NsCollaboUserMode
     *
     * @param 	userMode  				ユーザーモード
     * @param 	isSenderMyself  		送信者が自分自身かどうか
     */
    public void userModeChanged(int userMode,boolean isSenderMyself);

    /**
     * ユーザープロパティが変更された場合の通知
     *
     * @param userInfo  		ユーザー情報
     * @param key  			プロパティのキー
     * @param value  			プロパティの値
     */
    public void userPropertyChanged(NsCollaboUserInfo	userInfo,String key,String value);

    /**
     * ディレクト情報の送信結果を返す。
     *
     *
     * @param result  			成功：失敗
     * @param errorCode  		エラーコード
     * @param nickName  		ニックネーム
     */

    public void collaboPostDirectionResult (boolean	result, String errorCode , String nickName);


    /**
     * 協調作業モードの変更
     * ＠see NsCollaboManager.CollaboMode
     *
     *
     * @param 	mode
     */
    public void collaboModeChanged(NsCollaboManager.CollaboMode mode);

}
