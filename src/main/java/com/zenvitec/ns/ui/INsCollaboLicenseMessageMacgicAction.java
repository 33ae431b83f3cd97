package com.zenvitec.ns.ui;

/**
 * ライセンス警告文言表示用インターフェイス
 */
public interface INsCollaboLicenseMessageMacgicAction
{
	/**
	 * ライセンス警告表示アクション
	 * @param isNetworkOk ネットワーク接続できる場合はtrue。できない場合はfalse。
	 */
	public void action(boolean isNetworkOk);
}
