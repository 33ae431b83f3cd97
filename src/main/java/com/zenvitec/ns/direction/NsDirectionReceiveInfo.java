package com.zenvitec.ns.direction;

/**
 * 受信したディレクションの付帯情報。
 */
public class NsDirectionReceiveInfo {
    /** 受信したブース ID */
    public String boothId;
    /** ブース内のシーケンス番号 */
    public long sequenceNo;
    /** 自分が送信したものが送り返されたか */
    public boolean bySendBack;
    /** サーバーでの受信日時 */
    public String timestamp;
}
