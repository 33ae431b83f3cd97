package com.zenvitec.ns.direction;

import java.util.List;

/**
 * ディレクションを受け取るハンドラ。NsDirectionManager.registerHandler() で登録します。
 */
public interface INsDirectionHandler {
    /**
     * ディレクションの宛先となるハンドラ ID
     */
    public String getDirectionHandlerID();

    /**
     * 受信したディレクションを処理します。処理が終わったら onCompleted を呼びます。
     * onCompleted が呼ばれるまで、次のディレクションは渡されません。
     *
     * @param receivedDirections	同じハンドラ、同じブース宛の受信ディレクション (受信順)
     * @param observer				ドキュメントやページの変更を通知する相手
     * @param onCompleted			処理完了時に呼ぶ
     */
    public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onCompleted);
}
