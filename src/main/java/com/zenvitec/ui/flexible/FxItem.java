package com.zenvitec.ui.flexible;

import android.graphics.Rect;
import android.view.View;

/**
 * Describes one UI part and where it is anchored.
 */
public class FxItem {
	public View uiPartView;							// 対応するUI View
	public FxManagerDef.FxId fxid;					// UI パーツ ID
	public FxManager.FxAnchorState anchorState;	// アンカー状態
	public Rect anchorRect;								// アンカー Rect
}
