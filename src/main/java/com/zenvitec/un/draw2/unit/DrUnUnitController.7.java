package com.zenvitec.un.draw2.unit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.mask.DrOvMaskLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModule;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import com.zenvitec.un.draw2.unit.undo.DrUnSharedUndoPerformer;
import java.util.List;

//==============================================================================
/**
 * 描画ユニットのコントローラ.
 */
public class DrUnUnitController extends NtUnitController
implements 
	DrUnUnitDefinitions,
	ViewportListener,
	MenuEventListener,
	INsDirectionHandler,
	DrGsGestureEventListener,
	DrUndoManager,
	DrCollaborationManager,
	DrCommandEventListener
{
	private static final String MODEL_TYPE = "$draw";

	private boolean m_active;
	private boolean m_applyEditDataWithUndoRegistration;
	private boolean m_autoClipping;
	private IAutoScrollSupporter m_autoScrollSupporter;
	private DrSelection m_autoScrollTargetSelection;
	private boolean m_autoWristGuardEnabled;
	private boolean m_closed;
	private DrUnUnitContext m_context;
	private boolean m_coordinatesUpdated;
	float m_defaultDragThreshold;
	long m_defaultHoldThreshold;
	private DrGsGestureRecognizer m_gestureRecognizer;
	private DrGsGestureRecognizer m_gestureRecognizer2;
	private DrOvMaskLayer m_maskLayer;
	private boolean m_notifyingTouch;
	private DrOvOverlay m_overlay;
	private boolean m_registerEditDataWhenUndoOrRedo;
	DrUnTagProxy m_tagProxy;
	private int m_touchCount;
	private SparseArray<DrUnUnitMode> m_unitModeMap;
	private IModel m_model = _model;
	private Sprite m_sprite = _sprite;

	//------------------------------------------------------------------------------
	//! @name Public API
	//------------------------------------------------------------------------------
	//@{

	/**
	 * グローバル境界をローカル座標情報へ変換する。
	 * 
	 *@param globalBounds グローバル境界
	 *@param globalZoom グローバル拡大率
	 *@param (out) localGeometry ローカル座標情報
	 *@return true(成功)
	 */
	public boolean checkLocalValueOfGlobalBounds( final RectF globalBounds, final float globalZoom, final GeometricProps localGeometry )
	{
		boolean result = false;
		
		// A closed controller leaves localGeometry untouched and returns false.
		if( m_closed ){
			DrUtLogger.error( 0, null );
			return result;
		}
		
		float viewportAngle = m_context.displayAngleInRadians(); // ラジアン
		// 変換前: ワールド座標
		PointF leftTop = new PointF(globalBounds.left, globalBounds.top);
		PointF rightBottom = IOSUtil.CGPointMake(globalBounds.right, globalBounds.bottom);
		
		// 変換実行
		leftTop = DrAcSprite.localPointFromGlobalPoint(leftTop, m_context.canvas());
		rightBottom = DrAcSprite.localPointFromGlobalPoint(rightBottom, m_context.canvas());
		
		// Undo the display rotation about the rect's own center so width and height are measured
		// unrotated; rotating about the origin would move the rect away from the converted
		// corners.
		if( viewportAngle != 0.0f ){
			float centerX = (leftTop.x + rightBottom.x) / 2;
			float centerY = (leftTop.y + rightBottom.y) / 2;
			// 中心点を軸に表示角度の分だけ逆回転させる
			Matrix transform = new Matrix();
			transform.setRotate( (float) Math.toDegrees(-viewportAngle), centerX, centerY );
			leftTop = IOSUtil.CGPointApplyAffineTransform( leftTop, transform );
			rightBottom = IOSUtil.CGPointApplyAffineTransform( rightBottom, transform );
		}
		
		// A missing stage or a zero stage zoom falls back to 1 rather than dividing by zero.
		// Example: canvas zoom 2 on a stage at zoom 0.5 gives a content scale of 4.
		float viewportZoom = getStage() != null && getStage().getZoom() != 0.0f ? m_context.canvasZoom() / getStage().getZoom() : 1.0f; // キャンバス倍率をステージ倍率で割る
		
		// ローカルRectエリア
		localGeometry.origin = new PointF( leftTop.x, leftTop.y );
		// Width or height comes out negative if the rotated corners cross over; nothing here
		// normalizes them.
		localGeometry.size = new SizeF( rightBottom.x - leftTop.x, rightBottom.y - leftTop.y );
		// The stored rotation is the display angle in radians, the same value that was undone
		// above.
		localGeometry.rotation = viewportAngle;
		localGeometry.contentScale = viewportZoom;
		result = true;
		return result;
	
	}
	
	//@}


	//------------------------------------------------------------------------------
	//! @name Property accessors
	//------------------------------------------------------------------------------
	//@{

	//
	// Basic
	//

	/**
	 * [R/W] 範囲外を裁断する（部分クリップ）
	 * <br>
	 */
	public boolean autoClipping() {
		return m_autoClipping;
	}
	
	public void setAutoClipping( boolean autoClipping ) {
		if( m_closed ){
			DrUtLogger.error( 0, null );
			return;
		}
		m_autoClipping = autoClipping;

		// The flag is stored even when no clipping can be applied yet, so a later activate or
		// deactivate still honors it.
		if( m_sprite == null || IOSUtil.CGRectIsEmpty(m_context.contentBounds()) ){
			return;
		}
		
		// 編集中はクリップを外し、非編集中はクリップする
		if( m_autoClipping ){
			if( m_active ){
				if( m_sprite.isClipping() ){
					DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
						public void run() {
							m_sprite.setClipping( false );
						}
					});
				}
			}else{
				if( m_sprite.isClipping() == false ){
					DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
						public void run() {
							m_sprite.setClipping( true );
						}
					});
				}
			}
		}else{
			if( m_sprite.isClipping() ){
				DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
					public void run() {
						m_sprite.setClipping( false );
					}
				});
			}
		}
	}


	/**
	 * [R/W] 編集データ適用時にundo登録するか
	 * <br>
	 */
	public boolean applyEditDataWithUndoRegistration() {
		return m_applyEditDataWithUndoRegistration;
	}
	
	public void setApplyEditDataWithUndoRegistration( boolean value ) {
		m_applyEditDataWithUndoRegistration = value;
	}


	/**
	 * [R/W] undo/redo時に編集データを登録するか
	 * <br>
	 */
	public boolean registerEditDataWhenUndoOrRedo() {
		return m_registerEditDataWhenUndoOrRedo;
	}
	
	public void setRegisterEditDataWhenUndoOrRedo( boolean value ) {
		m_registerEditDataWhenUndoOrRedo = value;
	}

	//@}
	
	//------------------------------------------------------------------------------
	/**
	 * コンテンツプロパティを適用する.
	 */
	void applyContentProperties()
	{
		// スプライトにコンテント情報を設定する.
		this.updateBaseSprite();
		// Must run after updateBaseSprite only in that both read the same context values; the
		// saved model keeps only non-default properties.
		this.saveContentProperties();
		
		
		// Coordinates and mask are only refreshed while editing; activate refreshes them itself
		// when editing starts.
		if( m_active )
		{
			// 座標系を更新する.
			this.updateCoordinates();

			// 切り抜きを更新する.
			this.updateMask();
		}
	}

	//------------------------------------------------------------------------------
	//! @name Factory methods
	//------------------------------------------------------------------------------
	//@{

	//
	// Info
	//
	
	/**
	 * [W/R] [static]
	 * @return {Number} モデルバージョン番号
	 */
	public static int VERSION() {
		// Must match the version written by createEmptyModel.
		return 5;
	}
	/**
	 * [W/R] [static]
	 * @return {String} モデルタイプ
	 */
	public static String MODEL_TYPE() {
		return MODEL_TYPE;
	}

	
	//
	// Actions
	//
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager )
	{
		// A null rect, zero angle and scale 1 leave all content properties at their defaults, so
		// none are written.
		return createEmptyModel( targetModelManager, IOSUtil.CGRectNull, 0, 1 );
	}
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager, RectF rect, float angle, float scale )
	{
		return createEmptyModel( targetModelManager, ( null != rect ) ? new RectEx(rect) : null, angle, scale );
	}
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager, RectEx rect, float angle, float scale )
	{
		// 対象モデルマネージャーが未設定
		if( null == targetModelManager ){
			// エラー発生
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// --------------------
		// モデル生成
		// --------------------
		IModel targetModel = targetModelManager.newModel( MODEL_TYPE );

		// 
		// バージョン
		// 
		
		// バージョンは新規作成時の現在のバージョンに設定する.
		targetModel.setVersion( 5 );
		
		// 
		// 動的プロパティ
		// 
		
		DrAcModel.setIntPropertyForName( "R", 0, targetModel );
		DrAcModel.setIntPropertyForName( "LV", 5, targetModel );
		DrAcModel.setIntPropertyForName( "LR", 0, targetModel );
		DrAcModel.setIntPropertyForName( "MV", 5, targetModel );
		DrAcModel.setIntPropertyForName( "MR", 0, targetModel );
		// ユニットID
		String unitID = CmLocalIdManager.getInstance().generateSubIdWithType( "unit" );
		DrAcModel.setStringPropertyForName( "unitId", unitID, targetModel );
		

		// 
		// 静的プロパティ
		// 

		// コンテントプロパティ
		float contentAngle = DrUtMathUtility.adjustRadian(angle);			// 角度
		float contentScale = scale;									// 倍率
		
		// A zero scale is logged and replaced by 1, since sizes are later multiplied by it and
		// scales are divided through.
		if( 0 == contentScale ){
			DrUtLogger.error( 1, null );
			contentScale = 1;
		}

		
		// Properties equal to their defaults (0 for position, size and angle, 1 for scale) are not
		// written; readers must treat a missing property as the default.
		if( false == IOSUtil.CGRectIsNull(rect) )
		{
			// 原点
			if( 0 != rect.x ){
				DrAcModel.setFloatPropertyForName( "x", rect.x, targetModel );
			}
			if( 0 != rect.y ){
				DrAcModel.setFloatPropertyForName( "y", rect.y, targetModel );
			}

			// サイズ
			if( 0 != rect.width ){
				DrAcModel.setFloatPropertyForName( "width", rect.width, targetModel );
			}
			if( 0 != rect.height ){
				DrAcModel.setFloatPropertyForName( "height", rect.height, targetModel );
			}
		}
		// 回転角
		if( 0 != contentAngle ){
			// 回転モディファイア（ラジアン）
			DrAcModel.setFloatPropertyForName( "rotation", contentAngle, targetModel );
		}
		// 倍率
		if( 1 != contentScale ){
			DrAcModel.setFloatPropertyForName( "contentScale", contentScale, targetModel );
		}

		// 終了
		return targetModel;
	}
	
	/**
	 * [static] 子ユニットを含むユニットを生成する.
	 */
	public static IModel createModelWithChildUnitModel( final IModel childUnitModel )
	{
		return createModelWithChildUnitModel( childUnitModel, IOSUtil.CGRectNull, 0, 1 );
	}
	
	/**
	 * [static] 子ユニットを含むユニットを生成する.
	 */
	public static IModel createModelWithChildUnitModel( final IModel childUnitModel, final RectEx rect, final float angle, final float scale )
	{
		// 子モデルが未設定
		if( null == childUnitModel ){
			// エラー発生
			DrUtLogger.error( 0, null );
			return null;
		}

		//
		// unitElement作成.
		//
		IModel unitElementModel = DrUnitElement.newUnitElementModelWithUnitModel( childUnitModel );

		if( null == unitElementModel ) {
			// エラー発生
			DrUtLogger.error( 1, null );
			// 終了
			return null;
		}

		//
		// ユニットエレメントマネージャーを生成.
		//
		IModel elementManagerModel = DrElementManager.newElementManagerModelWithElementModels( IOSUtil.listWithObjects(new IModel[]{ unitElementModel }), childUnitModel );

		if( null == elementManagerModel ) {
			// エラー発生
			DrUtLogger.error( 2, null );
			// 終了
			return null;
		}

		//
		// ユニットモジュールモデルを生成.
		//
		IModel moduleModel = DrModule.newModuleModelWithElementManagerModel( elementManagerModel, null, null, childUnitModel );

		if( null == moduleModel ) {
			// エラー発生
			DrUtLogger.error( 3, null );
			// 終了
			return null;
		}
		// --------------------
		// ユニットモデル
		// --------------------
		// ユニット空モデルを生成
		IModel targetModel = createEmptyModel( childUnitModel.getModelManager(), rect, angle, scale );
		if( null == targetModel ) {
			// エラー発生
			DrUtLogger.error( 4, null );
			// 終了
			return null;
		}

		// --------------------
		// モジュールモデルを登録する
		// --------------------
		DrAcModel.setModelPropertyForName( "M", moduleModel, targetModel );

		// 
		// 子モデル（child）
		// 
		DrAcModel.addChild( childUnitModel, targetModel );

		// 終了
		return targetModel;
	}
	//@}

	//------------------------------------------------------------------------------
	//! @name Undo manager
	//------------------------------------------------------------------------------
	//@{

	private static DrUnSharedUndoPerformer sharedUndoPerformer = new DrUnSharedUndoPerformer();
	
	/**
	 * [static]
	 * 共有のUndoPerformerを登録する。
	 * @param targetModelManager
	 */
	public static void registerPerformer( final IModelManager targetModelManager )
	{
		// One static performer is shared by every controller under the key "U"; registering null
		// under that key removes it.
		targetModelManager.registerUndoPerformer( "U", sharedUndoPerformer );
	}
	
	/**
	 * [static]
	 * 共有のUndoPerformerの登録を解除する。
	 * @param targetModelManager
	 */
	public static void unregisterPerformer( final IModelManager targetModelManager )
	{
		targetModelManager.registerUndoPerformer( "U", null );
	}
	
	//@}


	//------------------------------------------------------------------------------
	//! @name other helpers : model cleanup related
	//------------------------------------------------------------------------------
	//@{

	/**
	 * cleanupの検査対象として無視すべきモデルのタイプを列挙する.
	 */
	public static List<String> getSkippableModelTypesForCleanup()
	{
		// Models of these types are skipped by cleanup checks.
		return IOSUtil.listWithObjects( new String[]{ "E", "G" } );
	}
	//@}

	//------------------------------------------------------------------------------
	//! @name Internal
	//------------------------------------------------------------------------------
	//@{

	/**
	 * コンテント情報をモデルへ保存する.
	 * 既定値のプロパティは削除する.
	 */
	private void saveContentProperties()
	{
		if( m_model == null ){
			return;
		}

		// A null bounds rect is saved as all zeros, which removes the position and size
		// properties.
		RectEx bounds = m_context.contentBounds();
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		if( false == IOSUtil.CGRectIsNull(bounds) ){
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		float contentAngle = m_context.contentAngleInRadians();
		float contentScale = m_context.contentScale();

		if( 0 != x ){
			DrAcModel.setFloatPropertyForName( "x", x, m_model );
		}else{
			DrAcModel.removePropertyForName( "x", m_model );
		}
		if( 0 != y ){
			DrAcModel.setFloatPropertyForName( "y", y, m_model );
		}else{
			DrAcModel.removePropertyForName( "y", m_model );
		}
		// サイズ（倍率を乗算しておく）
		if( 0 != width ){
			DrAcModel.setFloatPropertyForName( "width", width * contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "width", m_model );
		}
		if( 0 != height ){
			DrAcModel.setFloatPropertyForName( "height", height * contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "height", m_model );
		}
		// Each property is removed when it equals its default, so the model stays in the same
		// minimal form createEmptyModel produces.
		if( 0 != contentAngle ){
			DrAcModel.setFloatPropertyForName( "rotation", contentAngle, m_model );
		}else{
			DrAcModel.removePropertyForName( "rotation", m_model );
		}
		if( 1 != contentScale ){
			DrAcModel.setFloatPropertyForName( "contentScale", contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "contentScale", m_model );
		}
	}

	/**
	 * 編集状態にする.
	 */
	private void activate()
	{
		// Guards against registering listeners twice; m_active itself is only set inside the
		// main-thread runnable.
		if( m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				Viewport viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
				Layer overLayer = viewport.getOverLayer();
				overLayer.setStage( m_overlay );

				// 既定の閾値を退避する（非編集化時に戻す）
				m_defaultHoldThreshold = viewport.getHoldThreshold();
				m_defaultDragThreshold = viewport.getDragThreshold();

				// 自動リストガードの有無で使うジェスチャ認識器を切り替える
				m_autoWristGuardEnabled = m_context.autoWristGuardEnabled();
				NtInteractiveEventManager eventManager = getAppFrame().getInteractiveEventManager();
				if( m_autoWristGuardEnabled ){
					eventManager.addTouchListener( m_gestureRecognizer2 );
					eventManager.addLongPressListener( m_gestureRecognizer2 );
				}else{
					eventManager.addTouchListener( m_gestureRecognizer );
					eventManager.addLongPressListener( m_gestureRecognizer );
				}
				m_touchCount = 0;
				m_notifyingTouch = false;
				eventManager.addViewportListener( DrUnUnitController.this );

				// Must be true before updateCoordinates, which only updates the recognizers and
				// overlay while active.
				m_active = true;
				updateCoordinates();
				updateMask();

				// 編集中はクリップを外す
				if( m_autoClipping && !IOSUtil.CGRectIsEmpty(m_context.contentBounds()) && m_sprite != null && m_sprite.isClipping() ){
					m_sprite.setClipping( false );
				}
				updateLongPressSettings();
				m_tagProxy.setHandlerEnablement( true );
			}
		});
	}

	/**
	 * 編集状態を解除する.
	 */
	private void deactivate()
	{
		if( !m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// Tag handlers are disabled and touches cancelled first, so no gesture runs while
				// listeners and overlay are being torn down.
				m_tagProxy.setHandlerEnablement( false );
				cancelAllTouches();

				// 描画中の通知を終える
				if( m_notifyingTouch ){
					NtEditorWindowController editorWindowController = m_context.editorWindowController();
					if( editorWindowController != null ){
						editorWindowController.userDrawingEnd();
					}
					m_notifyingTouch = false;
				}

				NtInteractiveEventManager eventManager = getAppFrame().getInteractiveEventManager();
				if( m_autoWristGuardEnabled ){
					eventManager.removeTouchListener( m_gestureRecognizer2 );
					eventManager.removeLongPressListener( m_gestureRecognizer2 );
				}else{
					eventManager.removeTouchListener( m_gestureRecognizer );
					eventManager.removeLongPressListener( m_gestureRecognizer );
				}

				// 非編集中はクリップする
				if( m_autoClipping && !IOSUtil.CGRectIsEmpty(m_context.contentBounds()) && m_sprite != null && !m_sprite.isClipping() ){
					m_sprite.setClipping( true );
				}

				Viewport viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
				viewport.resetOverLayer();
				m_overlay.clearAllLayers();

				// 退避しておいた閾値を戻す
				viewport.setHoldThreshold( m_defaultHoldThreshold );
				viewport.setDragThreshold( m_defaultDragThreshold );
				eventManager.removeViewportListener( DrUnUnitController.this );

				// Selection, unit modes, context menu and auto-scroll state only live while
				// editing and are reset here.
				deselect();
				m_unitModeMap.clear();
				if( showingContextMenu() ){
					dismissContextMenuWithAnimation( true );
				}

				if( m_autoScrollSupporter != null ){
					m_autoScrollSupporter.autoScrollingEnded();
					m_autoScrollSupporter = null;
					m_autoScrollTargetSelection = null;
				}
				// Cleared last, so cancelAllTouches above still sees the controller as active.
				m_active = false;
			}
		});
	}

	/**
	 * 全タッチを取り消す.
	 */
	private void cancelAllTouches()
	{
		if( !m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// Only the recognizer chosen at activation is cancelled.
				if( m_autoWristGuardEnabled ){
					m_gestureRecognizer2.cancelAll();
				}else{
					m_gestureRecognizer.cancelAll();
				}
			}
		});
	}

	/**
	 * 座標系を更新する.
	 */
	private void updateCoordinates()
	{
		final RectEx areaBounds = m_context.areaBounds();
		final RectEx displayBounds = m_context.displayBounds();
		final float displayAngleInRadians = m_context.displayAngleInRadians();
		final float displayZoom = m_context.canvasZoom();

		// Recognizers follow the display geometry only while editing; the mesh bounds below are
		// updated either way.
		if( m_active ){
			m_gestureRecognizer.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
			m_gestureRecognizer2.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
			DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
				public void run() {
					m_overlay.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
				}
			});
		}

		RectEx meshBounds = m_context.meshManager().bounds();
		// With no mesh bounds yet, a square ten times the area width is centered on the area.
		// Example: an area 100 wide centered at (50, 50) gives a 1000 by 1000 square from (-450,
		// -450).
		if( IOSUtil.CGRectIsNull(meshBounds) ){
			// 未設定時は領域の中心を軸に、領域幅の10倍の正方形とする
			float centerX = IOSUtil.CGRectGetMidX( areaBounds );
			float centerY = IOSUtil.CGRectGetMidY( areaBounds );
			float size = areaBounds.width * 10;
			float halfSize = size / 2;
			m_context.meshManager().updateBounds( IOSUtil.CGRectMake(centerX - halfSize, centerY - halfSize, size, size) );
		}else if( !IOSUtil.CGRectContainsRect(meshBounds, areaBounds) ){
			// 領域を含むように拡張する
			m_context.meshManager().updateBounds( IOSUtil.CGRectUnion(meshBounds, areaBounds) );
		}
		m_coordinatesUpdated = true;
	}

	/**
	 * スプライトにコンテント情報を設定する.
	 */
	private void updateBaseSprite()
	{
		if( m_sprite == null ){
			return;
		}

		final float contentAngle = m_context.contentAngleInRadians();
		final float contentScale = m_context.contentScale();
		// Content bounds are centered; the sprite needs origin-based bounds after applying
		// rotation and scale.
		RectEx bounds = DrUtMathUtility.originBaseBoundsFromCenterBaseBoundsInRadians( m_context.contentBounds(), contentAngle, contentScale );
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		if( false == IOSUtil.CGRectIsNull(bounds) ){
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		final float spriteX = x;
		final float spriteY = y;
		final float spriteWidth = width;
		final float spriteHeight = height;

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// キューイング中でなければ、ここでまとめて反映する
				boolean queueingBySelf = false;
				// If no one else is queueing canvas updates, queueing is turned on around the
				// seven setters so they apply together, then turned off; queueing begun elsewhere
				// is left on.
				if( !m_context.canvasQueueing() ){
					m_context.setCanvasQueueing( true );
					queueingBySelf = true;
				}
				DrAcSprite.setX( spriteX, m_sprite );
				DrAcSprite.setY( spriteY, m_sprite );
				DrAcSprite.setWidth( spriteWidth, m_sprite );
				DrAcSprite.setHeight( spriteHeight, m_sprite );
				DrAcSprite.setAngleInRadians( contentAngle, m_sprite );
				DrAcSprite.setScaleX( contentScale, m_sprite );
				DrAcSprite.setScaleY( contentScale, m_sprite );
				if( queueingBySelf ){
					m_context.setCanvasQueueing( false );
				}
			}
		});
	}

	/**
	 * 切り抜きを更新する.
	 */
	private void updateMask()
	{
		// The mask is in local content coordinates, so its origin is always (0, 0); it is only
		// reset when the size changed.
		final RectEx clippingBounds = IOSUtil.CGRectMake( 0, 0, m_context.contentBounds().width, m_context.contentBounds().height );
		if( !IOSUtil.CGRectEqualToRect(clippingBounds, m_maskLayer.clippingBounds()) ){
			DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
				public void run() {
					m_maskLayer.setClippingBounds( clippingBounds );
				}
			});
		}
	}
	//@}

} //end-of DrUnUnitController extends NtUnitController
//==============================================================================
