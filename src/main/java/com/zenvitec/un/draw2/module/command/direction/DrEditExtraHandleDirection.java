/*
 * Records, per element, a new center point for one of its extra rubber-band handles together with
 * the point that handle had when it was recorded, and moves the handle to one of those points when
 * run. setExtraHandleCenterPoint fills m_internalMap before execution.
 * executeAndCreateReverseDirection_ then applies the next point for normal, register and redo runs
 * and the previous point for undo and reverse runs, so the same object serves as its own reverse.
 * After the edits, each affected selection is refreshed, and the ids of edited elements go into a
 * caller-supplied set when one is given. saveToModel_ writes one child model per entry, and
 * restoreFromModel_ rebuilds the map from those children.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;

public class DrEditExtraHandleDirection extends DrDirection {
	
	//==========================================================
	// Model Property Value Name
	private static final String MODEL_PROPERTY_ELEMENT_ID			= "i";
	/**
	 * Keys for the per-entry child models written by DrEditExtraHandleInternal; an index or
	 * coordinate equal to its default is removed instead of written.
	 */
	private static final String MODEL_PROPERTY_HANDLE_INDEX			= "h";
	private static final String MODEL_PROPERTY_NEXT_CENTER_POINT_X	= "nx";
	private static final String MODEL_PROPERTY_NEXT_CENTER_POINT_Y	= "ny";
	private static final String MODEL_PROPERTY_PREV_CENTER_POINT_X	= "px";
	private static final String MODEL_PROPERTY_PREV_CENTER_POINT_Y	= "py";
	// Model Object Type
	private static final String MODEL_TYPE_INTERNAL					= "i";
	//==========================================================
	
	private HashMap<DrUtId, DrEditExtraHandleInternal>	m_internalMap;
	/**
	 * Nullable and owned by the caller, who passes it in through setUpdatedElementIds and reads it
	 * after execution. Execution only adds ids and never clears the set, so ids from earlier runs
	 * stay unless the caller empties it.
	 */
	private HashSet<DrUtId>								m_updatedElementIds;
	private IModel										m_model;

	//==========================================================
	// Public
	
	public void setExtraHandleCenterPoint(PointF centerPoint, DrOvRubberBandHandleOwner extraHandleOwner, int extraHandleIndex) {
		// Entries can only be added before execution. The index check rejects values at or beyond
		// getHandleCount, and the instanceof test runs before the cast to DrElement.
		if (wasExecuted()) {
			DrUtLogger.error(0, null);											// 要素編集後は無効
		} else if (extraHandleOwner == null) {
			DrUtLogger.error(1, null);											// 引数エラー
		} else if (!(extraHandleOwner instanceof DrElement)) {
			DrUtLogger.error(2, null);											// 要素ではなかった場合
		} else if (extraHandleIndex >= extraHandleOwner.getHandleCount()) {
			DrUtLogger.error(3, null);											// ハンドルインデックス不正
		} else {
			DrElement element = (DrElement)extraHandleOwner;
			if (!element.isActive()) {
				DrUtLogger.error(4, null);										// アクティブでない
			} else {
				DrOvRubberBandHandle extraHandle = extraHandleOwner.getHandleAtIndex(extraHandleIndex);
				DrEditExtraHandleInternal internal = new DrEditExtraHandleInternal();
				internal.setElementId( element.uid() );
				internal.setHandleIndex(extraHandleIndex);
				internal.setNextCenterPoint(centerPoint);
				// The previous point is the handle's current center for its current variation, so
				// an undo puts the handle back where it was when this call was made.
				internal.setPrevCenterPoint(extraHandleOwner.getCenterPointOfHandle(extraHandle, extraHandleOwner.getVariationOfHandle(extraHandle)));
				// Keyed by element id, so a second call for the same element, even with another
				// handle index, replaces the first entry; only one handle per element is kept.
				m_internalMap.put( internal.elementId(), internal );
			}
		}
	}
	
	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}
	
	public void setUpdatedElementIds(HashSet<DrUtId> value) {				// 実行時に編集された要素のＩＤが追加される
		m_updatedElementIds = value;
	}

	//==========================================================
	// Package
	
	boolean init_() {
		// Creates the map that setExtraHandleCenterPoint and restoreFromModel_ both fill; neither
		// of them creates it.
		m_internalMap = new HashMap<DrUtId, DrEditExtraHandleInternal>();
		return true;
	}
	
	DrDirectionType type_() {
		return DrDirectionType.EDIT_EXTRA_HANDLE;
	}
	
	boolean hasReverse_() {
		return true;															// リバース方向が存在する
	}
	
	boolean canSave_() {
		return true;															// 保存できる
	}

	/**
	 * Returns this object as its own reverse when createReverseDirection is true, otherwise null.
	 * An empty map edits nothing but follows the same return rule.
	 */
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		DrEditExtraHandleDirection reverseDirection = this;
		if (m_internalMap.size() == 0) {
			if (!createReverseDirection) {
				reverseDirection = null;
			}
		} else {
			//--------------------------------------------------
			// 実行タイプ判定
			boolean doNormal = false;
			// Chooses which stored point to apply: the next point for NORMAL, REGISTER and REDO,
			// the previous point for UNDO and REVERSE. Any other type is logged and returns before
			// any element is edited.
			switch ( executionType() ) {
				case NORMAL:
				case REGISTER:
				case REDO:
					doNormal = true;
					break;
				case UNDO:
				case REVERSE:
					break;
				default:
					DrUtLogger.error(0, null);
					if (!createReverseDirection) {
						reverseDirection = null;
					}
					return reverseDirection;
			}
			// 要素編集コンテキスト
			DrEditContext editContext = new DrEditContext();
			// 要素のある選択
			HashMap<DrUtId, DrSelection> updatedSelectionMap = new HashMap<DrUtId, DrSelection>();
			// マネージャ類取得
			DrElementManager elementManager = context().elementManager();
			// 全部実行
			for (DrEditExtraHandleInternal internal : m_internalMap.values()) {
				// 要素取得
				DrElement element = elementManager.getElementById( internal.elementId() );
				// An entry is skipped, with its id logged, when the element is gone, is not a
				// handle owner, or has no handle at the stored index. The remaining entries still
				// run, and the single edit context is reset for each element.
				if (element == null) {
					DrUtLogger.error(1, DrUtIdGenerator.stringFromId( internal.elementId() ));
					continue;
				} else if ( !(element instanceof DrOvRubberBandHandleOwner) ) {
					DrUtLogger.error(2, DrUtIdGenerator.stringFromId( internal.elementId() ));
					continue;
				}
				DrOvRubberBandHandleOwner extraHandleOwner = (DrOvRubberBandHandleOwner)element;
				DrOvRubberBandHandle extraHandle = extraHandleOwner.getHandleAtIndex( internal.handleIndex() );
				if (extraHandle == null) {
					DrUtLogger.error(3, DrUtIdGenerator.stringFromId( internal.elementId() ));
					continue;
				}
				// 編集コンテキスト
				editContext.setEditExtraHandleContext( (doNormal) ? internal.nextCenterPoint() : internal.prevCenterPoint(), extraHandle );
				// 要素編集
				element.editWithContext(editContext);
				// 要素が存在する選択があった場合
				DrSelection selection = context().selectionManager().getSelectionContainsElement(element);
				// Selections are keyed by uid, so a selection holding several edited elements is
				// updated once, after all edits, and not once per element.
				if (selection != null) {
					updatedSelectionMap.put( selection.uid(), selection );
				}
				// 変更された要素を記録
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add( element.uid() );
				}
			}
			// 変更のあった選択を更新
			if (updatedSelectionMap.size() > 0) {
				DrSelectionManager selectionManager = context().selectionManager();
				// 選択更新
				for (DrSelection selection : updatedSelectionMap.values()) {
					if (!selection.isEditing()) {								// 現時点で編集中でない場合のみ更新
						selectionManager.updateSelection(selection);
					}
				}
				updatedSelectionMap.clear();
			}
			if (!createReverseDirection) {
				reverseDirection = null;
			}
		}
		return reverseDirection;
	}

	/**
	 * Stores the model and adds one entry per child model, which relies on init_ having created
	 * m_internalMap. A child without an element id is logged and dropped, and a later child with
	 * the same id replaces an earlier one. Returns true even when entries are dropped.
	 */
	boolean restoreFromModel_(IModel model) {
		m_model = model;
		//----------------------------------------------------------
		// 復元
		for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
			DrEditExtraHandleInternal internal = new DrEditExtraHandleInternal();
			internal.restoreFromModel(internalModel);
			if (internal.elementId() != null) {
				m_internalMap.put( internal.elementId(), internal );
			} else {
				DrUtLogger.error(0, null);
			}
		}
		return true;
	}

	boolean saveToModel_(IModel model) {
		//----------------------------------------------------------
		// 各内部情報保存
		for (DrEditExtraHandleInternal internal : m_internalMap.values() ) {
			// Each entry becomes a child model of type MODEL_TYPE_INTERNAL, the form that
			// restoreFromModel_ walks with firstChild and nextSibling.
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);
			DrAcModel.addChild(internalModel, model);						// 子ノードとして登録
		}
		return true;
	}

	/**
	 * Drops references only; the set in m_updatedElementIds belongs to the caller and is not
	 * cleared here.
	 */
	void destroy_() {
		//----------------------------------------------------------
		// 内部情報クリア
		m_model = null;
		//----------------------------------------------------------
		// 拡張ハンドル編集情報をクリア
		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		m_updatedElementIds = null;
	}
	
	//==========================================================
	// Static
	
	static private class DrEditExtraHandleInternal {
		//integer_t
		private int m_handleIndex = -1;
		//float_t
		private final PointF m_nextCenterPoint = new PointF();
		/**
		 * Both points are final and filled by copying, so later changes to the PointF that was
		 * passed in do not alter the stored value.
		 */
		private final PointF m_prevCenterPoint = new PointF();
		//Id
		private DrUtId m_elementId;
		//----------------------------------------------------------
		// Model
		private IModel m_model;
		private IModel model() {
			return m_model;
		}
		private void setModel(IModel value) {
			m_model = value;
		}
		//----------------------------------------------------------
		// object_t
		private DrUtId elementId() {
			return m_elementId;
		}
		private void setElementId(DrUtId value) {
			m_elementId = value;
		}
		//----------------------------------------------------------
		// integer_t
		private int handleIndex() {
			return m_handleIndex;
		}
		private void setHandleIndex(int value) {
			m_handleIndex = value;
		}
		//----------------------------------------------------------
		// float_t
		private PointF nextCenterPoint() {
			return m_nextCenterPoint;
		}
		private void setNextCenterPoint(PointF value) {
			m_nextCenterPoint.set(value);
		}
		private PointF prevCenterPoint() {
			return m_prevCenterPoint;
		}
		private void setPrevCenterPoint(PointF value) {
			m_prevCenterPoint.set(value);
		}
		
		//----------------------------------------------------------
		// 復元
		
		/**
		 * モデルから復元
		 */
		public void restoreFromModel(IModel model) {
			//----------------------------------------------------------
			// 変数初期化
			m_model = model;
			//----------------------------------------------------------
			// 変数復元
			m_elementId					= DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			// Each read falls back to the default that the save methods treat as absent: the
			// current index (-1 on a fresh entry) and 0.0 for coordinates. Example: a next point
			// of (0, 12.5) is saved with only ny, and restoring it gives x = 0 from the default.
			m_handleIndex				= DrAcModel.intPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			m_nextCenterPoint.x			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, 0.0f, model);
			m_nextCenterPoint.y			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, 0.0f, model);
			m_prevCenterPoint.x			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, 0.0f, model);
			m_prevCenterPoint.y			= DrAcModel.floatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, 0.0f, model);
		}
		
		//----------------------------------------------------------
		// 保存
		
		/**
		 * モデルに保存
		 */
		public void saveToModel(IModel model) {
			//----------------------------------------------------------
			// 変数保存
			saveElementIdToModel(model);
			saveHandleIndexToModel(model);
			saveNextCenterPointToModel(model);
			savePrevCenterPointToModel(model);
		}
		
		/**
		 * 要素ＩＤ保存
		 * @callby {@link #saveToModel(IModel)}
		 */
		public void saveElementIdToModel(IModel model) {
			// A null id removes the key instead of writing it.
			if (m_elementId != null)	{
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			}
			else										{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}
		
		/**
		 * 対象ハンドルインデックス保存
		 * @callby {@link #saveToModel(IModel)}
		 */
		public void saveHandleIndexToModel(IModel model) {
			// -1 is the unset value, so it is removed instead of stored; restoring then keeps the
			// default of -1.
			if (m_handleIndex != -1)	{
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			}
			else											{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_HANDLE_INDEX, model);
			}
		}
		
		/**
		 * 次の中心ポイント保存
		 * @callby {@link #saveToModel(IModel)}
		 */
		public void saveNextCenterPointToModel(IModel model) {
			// Each coordinate is written only when it is non-zero. A zero coordinate removes its
			// key and comes back as the 0.0 default on restore.
			if (m_nextCenterPoint.x != 0.0f)	{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, m_nextCenterPoint.x, model);
			}
			else											{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_X, model);
			}	
			if (m_nextCenterPoint.y != 0.0f)	{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, m_nextCenterPoint.y, model);
			}
			else											{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_CENTER_POINT_Y, model);
			}
		}
		
		/**
		 * 前の中心ポイント保存
		 * @callby {@link #saveToModel(IModel)}
		 */
		public void savePrevCenterPointToModel(IModel model) {
			// Same rule as the next point: a previous point of (0, 0) leaves neither px nor py in
			// the model.
			if (m_prevCenterPoint.x != 0.0f)	{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, m_prevCenterPoint.x, model);
			}
			else											{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_X, model);
			}
			if (m_prevCenterPoint.y != 0.0f)	{
				DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, m_prevCenterPoint.y, model);
			}
			else											{
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_CENTER_POINT_Y, model);
			}
		}
	}
}
