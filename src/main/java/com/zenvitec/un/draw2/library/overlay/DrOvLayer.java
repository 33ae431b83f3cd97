/*
 * Declares what the overlay expects from each layer it holds. A layer is attached through
 * setOverlay and exposes a Sprite for drawing. The overlay calls internalUpdate whenever its
 * coordinate system changes, so the layer can follow it.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.RectF;

import com.zenvitec.df.sprite.Sprite;

////////////////////////////////////////////////////////////////
// DrOvLayerProtocol
//
public interface DrOvLayer {
	
	/**
	 * The overlay this layer is attached to, or null when detached.
	 */
	public DrOvOverlay overlay();
	
	/**
	 * Called by the overlay when the layer is added (overlay) or removed (null).
	 */
	public void setOverlay(DrOvOverlay overlay);

	/// 親レイヤで座標変換をせず、そのスプライト階層内の座標にそのまま描画するかどうかを表す
	public boolean ignoreCoordinates();
	
	/// 親レイヤで座標変換をせず、そのスプライト階層内の座標にそのまま描画するかどうかを設定する
	///
	/// デフォルトはNOです。
	public void setIgnoreCoordinates(boolean flag);
	
	public boolean isVisible();
	public void setIsVisible(boolean flag);
	
	/// 表示を有効にする時に、描画内容が空なら表示を無効にするかどうかを表す
	public boolean autoVisible();
	
	/// 表示を有効にする時に、描画内容が空なら表示を無効にするかどうかを設定する
	///
	/// デフォルトはNOです。
	public void setAutoVisible(boolean flag);
	
	/// スプライトが内部的に持つ任意のID値
	public int uid();
	
	/// スプライトが内部的に持つ任意のID値を設定する
	public void setUid(int uid);
	
	/**
	 * The kind of layer, from DrOvLayerType.
	 */
	public DrOvLayerType type();
	
	// レイヤーを再描画する
	public void repaint();

	// レイヤーを指定された領域の範囲内で再描画する
	public void repaintWithRect(RectF rect);

	/**
	 * Erases drawn items but keeps the layer attached.
	 */
	public void clear();// レイヤーのアイテムを全て消す
	
	public void destroy();// 完全に消す
	
	/**
	 * Sprite that the overlay adds under its root when the layer is sprite-backed.
	 */
	public Sprite sprite();
	
	/**
	 * Re-syncs the layer with the overlay's current zoom, translation and rotation.
	 */
	public void internalUpdate();
}
