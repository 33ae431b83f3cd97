/*
 * Scales a list of elements by horizontal and vertical ratios about a fixed point, and undoes the
 * change with the reciprocal ratios. Before execution, callers set the ratios and fixed point and
 * add elements with resizeElement. executeAndCreateReverseDirection_ builds one resize edit
 * context, applies it to each element that can take it, refreshes the selections holding those
 * elements, and records their ids in an optional caller-supplied set. The ratios, fixed point and
 * element ids are saved to and restored from model properties, with default values left out.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * サイズ変換ディレクション
 */
public class DrResizeDirection extends DrDirection {
	
	//==========================================================
	// Model Property Value Name
	private static final String MODEL_PROPERTY_RESIZE_X		= "x";
	/**
	 * Ratios equal to 1.0 and fixed-point coordinates equal to 0.0 are left out when saving and
	 * come back as those defaults on restore.
	 */
	private static final String MODEL_PROPERTY_RESIZE_Y		= "y";
	private static final String MODEL_PROPERTY_FIXED_POINT_X	= "fx";
	private static final String MODEL_PROPERTY_FIXED_POINT_Y	= "fy";
	private static final String MODEL_PROPERTY_ELEMENT_IDS	= "i";
	
	//----------------------------------------------------------
	// サイズ変更(not null)
	private float m_resizeX;							// サイズ変更Ｘ
	private float m_resizeY;							// サイズ変更Ｙ
	private final PointF m_fixedPoint = new PointF();	// サイズ変換の基点
	//----------------------------------------------------------
	// サイズ変更する要素(not null)
	private ArrayList<DrUtId> m_elementIds;
	//----------------------------------------------------------
	// 変更された要素(nullable)
	private HashSet<DrUtId> m_updatedElementIds;
	
	public float resizeX() {
		return m_resizeX;
	}
	
	/**
	 * Zero is rejected and leaves the previous ratio in place. A negative ratio is accepted and
	 * means a flip, which execution applies only to reversible elements. A value that
	 * checkEquality reports as equal to 1 is stored as exactly 1, so the no-change test in
	 * execution matches it.
	 */
	public void setResizeX(float resizeX) {
		if (resizeX == 0.0f) {
			DrUtLogger.error(0, null);											// 値が 0 である
		} else {
			// 比率が1に近い時は1にする
			if ( DrUtMathUtility.checkEquality(resizeX, 1f, 5) ) {
				resizeX = 1f;
			}
			m_resizeX = resizeX;
		}
	}

	public float resizeY() {
		return m_resizeY;
	}
	
	/**
	 * Same rules as setResizeX, applied to the vertical ratio.
	 */
	public void setResizeY(float resizeY) {
		if ( resizeY == 0.0f ) {
			DrUtLogger.error(0, null);											// 値が 0 である
		} else {
			// 比率が1に近い時は1にする
			if ( DrUtMathUtility.checkEquality(resizeY, 1f, 5) ) {
				resizeY = 1f;
			}
			m_resizeY = resizeY;
		}
	}

	public PointF fixedPoint() {
		return m_fixedPoint;
	}

	/**
	 * Copies the coordinates into the final field; the same point is used for both the forward and
	 * the reverse resize.
	 */
	public void setFixedPoint(PointF fixedPoint) {
		m_fixedPoint.set(fixedPoint);	
	}

	/*
	 * @param element (not null)サイズ変更する要素
	 */
	public void resizeElement(DrElement element) {
		// Ids are appended in call order and not checked for duplicates, so an element added twice
		// is edited twice on each run.
		if (wasExecuted() ) {
			DrUtLogger.error(0, null);											// 要素編集後は無効
		} else if (element == null) {
			DrUtLogger.error(1, null);											// 引数エラー
		} else if ( !element.isActive() ) {
			DrUtLogger.error(2, null);											// アクティブでない
		} else {
			m_elementIds.add( element.uid() );
		}
	}
	
	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}
	
	//==========================================================
	// Public
	
	/**
	 * 実行時にサイズ変更された要素のＩＤを追加する集合の設定
	 * @param value 更新された要素のＩＤの集合(nullable)
	 */
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds = value;
	}

	//==========================================================
	// Package-Local

	@Override
	boolean init_() {
		// Ratios start at 1.0, which execution treats as no change on that axis. The list must
		// exist before resizeElement or restoreFromModel_ add to it.
		m_elementIds = new ArrayList<DrUtId>();
		m_resizeX = 1.0f;
		m_resizeY = 1.0f;
		return true;
	}

	@Override
	DrDirectionType type_() {
		return DrDirectionType.RESIZE;
	}

	@Override
	boolean hasReverse_() {
		return true;															// リバース方向が存在する
	}

	@Override
	boolean canSave_() {
		return true;															// 保存できる
	}

	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// Returns this object as its own reverse when createReverseDirection is true, otherwise
		// null, whether or not anything was edited.
		DrResizeDirection reverseDirection = this;
		//----------------------------------------------------------
		// 不要データ判定
		if ( (m_resizeX == 1.0f && m_resizeY == 1.0f)
			|| m_elementIds.size() == 0 ) {
			// Nothing is edited when both ratios are 1 or the list is empty.
			if (!createReverseDirection) {
				reverseDirection = null;
			}
		} else {
			//----------------------------------------------------------
			// Undo でリバース方向実行
			boolean isUndo = (executionType() == DrCommandExecutionType.UNDO || executionType() == DrCommandExecutionType.REVERSE);
			//----------------------------------------------------------
			// コマンド実行
			float resizeX = (isUndo) ? 1 / m_resizeX : m_resizeX;
			// Undo and reverse runs divide 1 by the stored ratio: 2.0 becomes 0.5, and -1 stays -1
			// because a flip undoes itself. The sign is unchanged, so the flip check below gives
			// the same answer in both directions.
			float resizeY = (isUndo) ? 1 / m_resizeY : m_resizeY;
			// 要素編集コンテキスト
			DrEditContext editContext = new DrEditContext();
			editContext.setResizeContext(resizeX, resizeY, m_fixedPoint);
			// 要素のある選択
			HashMap<DrUtId, DrSelection> updatedSelectionMap = new HashMap<DrUtId, DrSelection>();
			// マネージャ類取得
			DrElementManager elementManager = context().elementManager();
			// 対象要素分 サイズ変更
			for (DrUtId elementId : m_elementIds) {
				// 要素取得
				DrElement element = elementManager.getElementById(elementId);
				// Missing elements are skipped without logging. An element is edited only if it is
				// resizable and, when either ratio is zero or below, also reversible; for example,
				// (-1, 1) changes only reversible elements.
				if (element != null) {
					//----------------------------------------------------------
					// サイズ変更する要素として処理
					// 反転を伴う場合は反転可能な要素のみ
					if ( element.isResizable() && ((resizeX > 0 && resizeY > 0) || element.isReversible() ) ) {
						// 要素編集
						element.editWithContext(editContext);
						// 要素が存在する選択があった場合
						DrSelection selection = context().selectionManager().getSelectionContainsElement(element);
						if (selection != null) {
							// Selections are keyed by uid, so each one is updated once, after all
							// elements are edited.
							updatedSelectionMap.put( selection.uid(), selection );
						}
						// 変更された要素を記録
						if (m_updatedElementIds != null) {
							m_updatedElementIds.add(elementId);
						}
					}
				}
			}
			// 変更のあった選択を更新
			if (updatedSelectionMap.size() > 0) {
				DrSelectionManager selectionManager = context().selectionManager();
				// 選択更新
				for (DrSelection selection : updatedSelectionMap.values()) {
					if (!selection.isEditing()) {						// 現時点で編集中でない場合のみ更新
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

	@Override
	boolean restoreFromModel_(IModel model) {
		//----------------------------------------------------------
		// 復元
		m_resizeX = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RESIZE_X, 1.0f, model);
		// Missing properties fall back to the values that saveToModel_ leaves out: 1.0 for the
		// ratios and 0.0 for the fixed point.
		m_resizeY = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RESIZE_Y, 1.0f, model);
		m_fixedPoint.set(DrAcModel.floatPropertyForName(MODEL_PROPERTY_FIXED_POINT_X, 0.0f, model), DrAcModel.floatPropertyForName(MODEL_PROPERTY_FIXED_POINT_Y, 0.0f, model));
		List<String> elementIdStringList = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, model);
		// A missing id array and any ids that fail to parse are logged; the valid ids are kept,
		// and the method still returns true.
		if (elementIdStringList != null) {
			for ( String elementIdString : elementIdStringList ) {
				DrUtId elementId = DrUtIdGenerator.idFromString(elementIdString);
				if (elementId != null) {
					m_elementIds.add(elementId);
				} else {
					DrUtLogger.error(0, null);										// ＩＤ不正
				}
			}
		} else {
			DrUtLogger.error(1, null);											// 要素ＩＤ配列がない
		}
		return true;
	}

	@Override
	boolean saveToModel_(IModel model) {
		//----------------------------------------------------------
		// 保存
		if (m_resizeX != 1.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_RESIZE_X, m_resizeX, model);
		}
		if (m_resizeY != 1.0f) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_RESIZE_Y, m_resizeY, model);
		}
		if ( m_fixedPoint.x != 0.0f ) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_X, m_fixedPoint.x, model);
		}
		if ( m_fixedPoint.y != 0.0f ) {
			DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FIXED_POINT_Y, m_fixedPoint.y, model);
		}
		// The id array is written even when empty. Ids that do not convert to a string are logged
		// and left out.
		ArrayList<String> elementIdStringList = new ArrayList<String>( m_elementIds.size() );
		for (DrUtId elementId : m_elementIds) {
			String elementIdString = DrUtIdGenerator.stringFromId(elementId);
			if (elementIdString != null) {
				elementIdStringList.add(elementIdString);
			} else {
				DrUtLogger.error(0, null);										// ＩＤ不正
			}
		}
		DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ELEMENT_IDS, elementIdStringList, model);
		return true;
	}

	/**
	 * Releases the list; the updated-id set belongs to the caller, so only the reference to it is
	 * dropped.
	 */
	@Override
	void destroy_() {
		//----------------------------------------------------------
		// 消去
		if (m_elementIds != null) {
			m_elementIds.clear();
			m_elementIds = null;
		}
		m_updatedElementIds = null;
	}
}
