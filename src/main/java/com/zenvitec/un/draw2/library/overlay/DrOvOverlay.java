/*
 * A sprite stage that holds overlay layers and keeps two matrices between canvas (DB) coordinates
 * and viewport coordinates, each the inverse of the other. The matrices are rebuilt either by
 * updateCoordinatesWithZoom, from a translation and zoom, or by updateCoordinates, from display
 * bounds, rotation and zoom. Either update also repositions the root sprite, then calls
 * internalUpdate on every layer so layers follow the new transform. addLayer, insertLayer and
 * removeLayer keep m_layers and the root sprite's children in step, but only DrOvSpriteLayer
 * instances get a sprite child.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////////////////////////////////////
//オーバーレイ
//
public class DrOvOverlay extends Stage{
	/**
	 * Every added layer, including layers that have no sprite child under the root.
	 */
	private final List<DrOvLayer> m_layers = new ArrayList<DrOvLayer>();

	/**
	 * Maps a canvas (DB) point to a viewport point; m_fromViewportToCanvas is always rebuilt as
	 * its inverse.
	 */
	private final Matrix	m_fromCanvasToViewport 	= new Matrix();
	private final Matrix	m_fromViewportToCanvas	= new Matrix();
	/**
	 * Canvas-space visible area: x,y is the canvas origin shown, and width/height is the viewport
	 * size divided by zoom.
	 */
	private final	RectEx m_displayBounds	= new RectEx();
	
	private float m_angleInRadians;
	private float m_zoom;
	private boolean m_queueing;
	private int m_uid;

	
	// Property

	/// 表示可能な範囲（viewPortに対して拡縮・回転・中心移動したもの）
	public	RectEx displayBounds(){ return m_displayBounds; }
	public float angleInRadians(){ return m_angleInRadians; }
	public float zoom(){ return m_zoom; }
	/**
	 * Returns a new PointF, so changing it does not move the overlay.
	 */
	public PointF translate(){ return new PointF(m_displayBounds.x, m_displayBounds.y); }
	/**
	 * Counts the root sprite's children, so layers without a sprite are not included.
	 */
	public	int layerCount(){ return getSprite().getNumChildren(); } 
	public boolean queueing(){ return m_queueing; }

	public DrOvOverlay()
	{
		// The root sprite that every sprite layer's sprite is added under.
		super.setSprite(new Sprite());

		m_displayBounds.set(0, 0, 0, 0);
		m_angleInRadians = 0;
		m_zoom = 1.0f;
		m_fromCanvasToViewport.reset();
		m_fromViewportToCanvas.reset();
		m_queueing = false;
	}

	@Override
	public void setQueueing(boolean value) 
	{
		m_queueing = value; 
		// set queueing to the sprite stage also
		super.setQueueing(value);
	}
	
	/// 表示ON/OFFを取得
	@Override
	public boolean isVisible() 
	{
		return super.getSprite().isVisible();
	}
	
	/// 表示ON/OFFを設定
	public void setIsVisble(boolean flag) 
	{
		super.getSprite().setVisible(flag);
	}

	/// uid属性
	public int uid()
	{
		return m_uid;
	}
	/// uid属性を設定
	public void setUid(int uid)
	{
		m_uid = uid;
	}

	/// ズームレベルとDB座標を指定して座標系を更新する
	
	public void updateCoordinatesWithZoom(float zoom, final PointF translate) {
		// Skips all work when zoom and translation are unchanged; the rotation angle is neither
		// read nor changed here.
		if (zoom != m_zoom ||
				translate.x != m_displayBounds.x || translate.y != m_displayBounds.y) {
			//ズーム
			super.setZoom(zoom);

			Sprite rootSprite = this.getSprite();
			Viewport viewport = this.getViewport();
			
			//- ビューボックス
			// オーバーレイスプライトはviewportからの相対で描画するので0地点をDBっぽくするためにdisplayBoundsと合わせる
			PointF viewportPoint = viewport.viewportToStage(IOSUtil.CGPointZero);

			// 表示位置の差分ぶんだけスプライトを移動
			float translateX = viewportPoint.x - (translate.x * zoom);
			float translateY = viewportPoint.y - (translate.y * zoom);
			
			rootSprite.setX(translateX);
			rootSprite.setY(translateY);
			
			m_zoom = zoom;

			// Example: an 800x600 viewport at zoom 2 gives bounds of 400x300 canvas units.
			m_displayBounds.set(translate.x, translate.y, viewport.getWidth()/zoom, viewport.getHeight()/zoom);
			
			//- 共にDB座標に対する変換
			m_fromCanvasToViewport.setTranslate(-translate.x, -translate.y);
			m_fromCanvasToViewport.postScale(zoom, zoom);
			m_fromCanvasToViewport.invert(m_fromViewportToCanvas);

			// 他のレイヤも追従
			for (DrOvLayer layer : m_layers){
				layer.internalUpdate();
			}
		}
	}
	
	/// ズームとDB座標を指定して座標系を更新する
	public void updateCoordinates(RectEx displayBounds, float angleInRadians, float zoom){
		// 変化があった時だけ更新する

		if (!(displayBounds.equals(m_displayBounds)) || angleInRadians != m_angleInRadians|| zoom != m_zoom){
			// DB表示範囲と回転角度を元にして座標変換マトリクスを更新
			Viewport viewport = this.getViewport();
			if (viewport == null){
				// Falls back to the document's main view when no viewport is attached to this
				// stage.
				viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
			}
			if (viewport == null){
				DrUtLogger.error(0,null);
				// Logs the failure and leaves all state untouched.
				return;
			}
			m_displayBounds.set(displayBounds);
			m_angleInRadians = angleInRadians;
			m_zoom = zoom;

			float scale = 1f / zoom;

			// 表示範囲の中心へ移動
			float cx = IOSUtil.CGRectGetMidX(displayBounds);
			float cy = IOSUtil.CGRectGetMidY(displayBounds);
			// The pre-operations below apply to a point in reverse order: shift the viewport
			// centre to the origin, scale by 1/zoom, rotate, then move to the centre of the
			// display bounds.
			m_fromViewportToCanvas.setTranslate(cx, cy);
			m_fromViewportToCanvas.preRotate((float) Math.toDegrees(angleInRadians));	// 右手・左手座標変換をしない
			m_fromViewportToCanvas.preScale(scale, scale);

			cx = viewport.getWidth()/2f;
			cy = viewport.getHeight()/2f;
			// Example: viewport 800x600, zoom 2, angle 0, bounds centre (500,400). Viewport (0,0)
			// becomes (-400,-300), then (-200,-150), then canvas (300,250).
			m_fromViewportToCanvas.preTranslate(-cx, -cy);
			m_fromViewportToCanvas.invert(m_fromCanvasToViewport);
			
			super.setZoom(zoom);

			{
				//- ビューボックス
				// オーバーレイスプライトはviewportからの相対で描画するのでルート座標0地点のviewport上の位置を求める
				PointF rootPoint = viewport.stageToViewport(IOSUtil.CGPointZero);
				
				//- 実レイヤー上の画面表示位置を基準にした変換
				// DB座標を実レイヤー画面座標に変換した位置
				PointF dbOnRootPoint = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, m_fromCanvasToViewport);
				
				Sprite rootSprite = this.getSprite();
				// The offset between the canvas origin's viewport position and the root's viewport
				// position, scaled to canvas units by 1/zoom.
				rootSprite.setX((dbOnRootPoint.x - rootPoint.x) * scale);
				rootSprite.setY((dbOnRootPoint.y - rootPoint.y) * scale);//db原点位置と画面座標差分を掛け算で調整
				// Rotates the root by the negated angle.
				rootSprite.setRotation(- angleInRadians);
			}

			// 他のレイヤも追従
			for (DrOvLayer layer : m_layers){
				layer.internalUpdate();
			}
		}
	}
	
	/// レイヤーを追加する
	public	void addLayer(DrOvLayer layer) 
	{
		m_layers.add(layer);
		if(layer instanceof DrOvSpriteLayer){
			// Only sprite layers are added to the drawing tree; other layers are just tracked in
			// m_layers.
			super.getSprite().addChild(layer.sprite());
		}
		// Attaching last lets a sprite layer's setOverlay run internalUpdate once its sprite is
		// already in place.
		layer.setOverlay(this);
	}
	
	/// 指定した位置にレイヤーを挿入する
	public boolean insertLayer(DrOvLayer layer, int index)
	{
		// The index is checked against the sprite child count, and an index equal to that count
		// appends.
		if(index <= this.layerCount()){
			m_layers.add(index, layer);
			if(layer instanceof DrOvSpriteLayer){
				super.getSprite().addChildAt(layer.sprite(), index);
			}
			layer.setOverlay(this);
			return true;
		}else{
			return false;
		}
	}

	/// 指定したレイヤーが存在すれば削除する
	public	void removeLayer(DrOvLayer layer) 
	{
		// Layers that are not present are ignored.
		int index = m_layers.indexOf(layer);
		if(index >= 0){
			if(layer instanceof DrOvSpriteLayer){
				getSprite().removeChild(layer.sprite());
			}
			m_layers.remove(index);
			layer.setOverlay(null);
		}
	}

	/// 全てのレイヤーを削除する
	public	void removeAllLayers() 
	{
		// Clears every child of the root before detaching each layer, so no sprite is left under
		// the root.
		super.getSprite().removeChildren();
		for (DrOvLayer layer : m_layers) {
			layer.setOverlay(null);
		}
		m_layers.clear();
	}

	/// 指定したインデックスのレイヤーを取得する
	public DrOvLayer layerAtIndex(int index)
	{
		// Throws IndexOutOfBoundsException when the index is outside m_layers.
		return m_layers.get(index);
	}
	
	/// 指定したIDのレイヤーを取得する
	public DrOvLayer layerWithId(int layerId) 
	{
		for (DrOvLayer layer : m_layers) {
			// When uids repeat, the first match in list order wins.
			if(layer.uid() == layerId) return layer;
		}
		return null;
	}
	
	/// すべてのレイヤーで再描画する
	public void repaintAllLayers() 
	{
		this.invalidate();
	}

	/// すべてのレイヤーを指定された領域の範囲内で再描画する
	public void repaintAllLayersWithRect(RectF rect) 
	{
		this.invalidate(rect);
	}

	/// 全レイヤをクリアする
	public void	clearAllLayers()
	{
		for (DrOvLayer layer : m_layers) {
			layer.clear();
		}
	}

	/// キャンバス座標系からオーバーレイ座標系への座標変換マトリックス取得
	public Matrix matrixFromCanvasToOverlay() 
	{
		// Returns the live matrix, so changes made by a caller alter the overlay's own transform.
		return m_fromCanvasToViewport;
	}
	
	/// オーバーレイ座標系からキャンバス座標系への座標変換マトリックス取得
	public Matrix matrixFromOverlayToCanvas() 
	{
		return m_fromViewportToCanvas;
	}

	/// オーバーレイ座標系からキャンバス座標系へ変換する
	public PointF canvasPointFromOverlayPoint(PointF point)
	{
		// Uses the viewport-to-canvas matrix built by the last coordinate update.
		return IOSUtil.CGPointApplyAffineTransform(point, m_fromViewportToCanvas);
	}

	/// キャンバス座標系からオーバーレイ座標系へ変換する
	public PointF overlayPointFromCanvasPoint(PointF point)
	{
		return IOSUtil.CGPointApplyAffineTransform(point, m_fromCanvasToViewport);
	}
	
	///  タッチ座標を含む場合はYES、そうでなければNOを返します
	public boolean containsPoint(final PointF point) {
		//TODO: 必要なときに実装します
		return true;
	}

	/// すべてのレイヤを破棄する
	public void	destroy()
	{
		// Detaches all layers but does not destroy them.
		this.removeAllLayers();
	}

	/**
	 * Acts on the stage's own visibility, while setIsVisble acts on the root sprite.
	 */
	public void setIsVisible(boolean value) {
		super.setVisible(value);
	}
		

	public float density(){
		Viewport viewport = this.getViewport();
		if (viewport != null) {
			return viewport.getResources().getDisplayMetrics().density;
		} else {
			// Used before a viewport is attached.
			return 1.0f;	// Viewportが設定されていない場合はdensity = 1
		}
	}
	
}
