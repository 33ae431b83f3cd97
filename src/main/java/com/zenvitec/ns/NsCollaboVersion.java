/*
 * Holds the sharing protocol version numbers and the template direction version; each CURRENT
 * constant aliases the newest one, and the pre-release value equals 2.
 */
package com.zenvitec.ns;

/**
 * バージョン情報
 */
public class NsCollaboVersion {
	/**プロトコルバージョン*/
	public static final int PROTOCOL_VERSION_PRE		= 2;//プレバージョン
	public static final int PROTOCOL_VERSION_2		= 2;
	public static final int PROTOCOL_VERSION_3		= 3;
	public static final int PROTOCOL_VERSION_CURRENT	= PROTOCOL_VERSION_3; //現在と適合するバージョン

	/** ShareAnytimeの指示バージョン */
	public static final int DIRECTION_VERSION_1 = 1;
	public static final int DIRECTION_VERSION_CURRENT = DIRECTION_VERSION_1;
}
