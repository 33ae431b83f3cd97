/*
 * Holds a pen ID and an ink ID, taken as-is from an NtPenStyle's penId and inkId fields by the
 * factory; nothing is checked or copied, and the values never change after construction.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.nt.share.NtPenStyle;

/**
 * ストロークのペンIDとインクIDを保持するクラス
 */
public class StrokePenInfo implements IStrokePenInfo {
	private String _penId;
	private String _inkId;
	
	/* class methods */
	public static IStrokePenInfo strokePenInfoFromPenStyle(NtPenStyle penStyle) {
		return new StrokePenInfo(penStyle.penId, penStyle.inkId);
	}
	
	/* init methods */
	protected StrokePenInfo(String penId_, String inkId_) {
		_penId = penId_;
		_inkId = inkId_;
	}
	
	/* implements IStrokePenInfo */
	public String getPenID() {
		return _penId;
	}
	public String getInkID() {
		return _inkId;
	}
}
