/*
 * Shape element that adds a pen style and a list of extra rubber-band handles to the
 * rectangle-based element, and keeps both in its model. The pen style is read from the model in
 * initWithTranslate_, matched against the context's style manager in activate_, changed through
 * setPenStyle and updatePenStyle, and released in deactivate_. updateExtraHandles builds the extra
 * handles from the overridable getExtraHandle*_ hooks and sets each handle's uid to its list
 * index. Each handle-owner callback turns a handle back into that index and then calls the
 * matching hook. Rubber-band changes and handle refreshes are posted to the main thread, while the
 * list itself is rebuilt on the calling thread. Static helpers read, create and edit shape models,
 * where an absent property stands for its default value.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;

import java.util.ArrayList;
import java.util.Map;

/**
 * 図形要素クラス<br>
 */
public class DrShapeElement extends DrRectBaseElement implements DrOvRubberBandHandleOwner
	{
	// ------------------------------------------------------------------------------------------------------------
	// protected定数
	// ------------------------------------------------------------------------------------------------------------
	
	protected static final String MODEL_PROPERTY_SHAPE_TYPE				= "t";
	/**
	 * The model keys are single letters. "e" is written only when extra handles are disabled, and
	 * "s" only when the element is not segmental, so a missing key means enabled or segmental.
	 */
	protected static final String MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT	= "e";
	protected static final String MODEL_PROPERTY_PEN_STYLE				= "p";
	protected static final String MODEL_PROPERTY_IS_SEGMENTAL			= "s";

	// ------------------------------------------------------------------------------------------------------------
	// private変数
	// ------------------------------------------------------------------------------------------------------------

	private DrStPenStyle m_penStyle;
	
	/**
	 * Extra handles in index order: each handle's uid equals its position and its owner is this
	 * element. The list is null when the subclass reports no extra handles, and after destroy_.
	 */
	private ArrayList <DrOvRubberBandHandle> m_extraHandles;
	/**
	 * Set to true in initWithTranslate_ and then replaced by the model value. While it is false,
	 * getHandleCount reports zero even if the list holds handles.
	 */
	private boolean m_extraHandlesEnablement;

	// ------------------------------------------------------------------------------------------------------------
	// 公開メソッド
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * 形状タイプ取得<br>
	 * @return 形状タイプ
	 */
	public DrShapeType shapeType()
		{
		// Each public accessor first checks isDestroyed, logs, and returns a neutral value (NONE,
		// null, false, 0 or -1), so a call on a destroyed element changes nothing.
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return DrShapeType.NONE;
			}
		// The base hook returns NONE; subclasses override shapeType_ to report their concrete
		// shape.
		return shapeType_();
		}
	
	/**
	 * ペンスタイル取得(線)<br>
	 * @return ペンスタイル
	 */
	public DrStPenStyle penStyle()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return null;
			}
		return m_penStyle;
		}
	
	/**
	 * ペンスタイル設定(線)<br>
	 * @param penStyle ペンスタイル
	 */
	public void setPenStyle (DrStPenStyle penStyle)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return;
			}
		
		// A null style skips checkPenStyle_ and goes through, which clears the pen style and
		// removes the model property. A non-null style that the subclass rejects leaves everything
		// as it was.
		if (penStyle != null && checkPenStyle_ (penStyle) == false)
			{
			DrUtLogger.error (1, null);
			return;
			}
		
		// The previous style is captured before updatePenStyle overwrites m_penStyle, so
		// applyPenStyle_ receives both the new and the old style.
		DrStPenStyle oldPenStyle = m_penStyle;
		if (updatePenStyle (penStyle))
			{
			// Covers and drawing are refreshed only when the subclass hook reports that applying
			// the style changed something. The base applyPenStyle_ returns false, so this class
			// alone never repaints here.
			if (applyPenStyle_ (m_penStyle, oldPenStyle))
				{
				// An inactive element only records the style; covers and drawing are refreshed
				// only while the element is active.
				if (isActive())
					{
					updateCovers ();
					repaint_ ();
					}
				}
			}
		}
	
	/**
	 * 線分要素か否か取得<br>
	 * @return true -> 線分要素 false -> 線分要素ではない
	 */
	public boolean isSegmental()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		return isSegmental_ ();
		}
	
	/**
	 * 塗りつぶし有効／無効<br>
	 * @return 塗りつぶし有効／無効
	 */
	public boolean isFillable()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		return isFillable_();
		}
	
	/**
	 * ハンドル数取得
	 * @return ハンドル数取得
	 */
	@Override
	public int getHandleCount()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return 0;
			}
		
		// Disabling handles hides them from the count without discarding the list, so enabling
		// them again brings back the same handle objects.
		if (m_extraHandlesEnablement && m_extraHandles != null)
			{
			return m_extraHandles.size();
			}
		return 0;
		}

	/**
	 * ハンドル取得
	 * @param index ハンドルインデクス
	 * @return ハンドル
	 */
	@Override
	public DrOvRubberBandHandle getHandleAtIndex (int index)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return null;
			}
		
		// An index at or beyond the list size returns null instead of throwing.
		if (m_extraHandles != null && index < m_extraHandles.size())
			{
			return m_extraHandles.get (index);
			}
		return null;
		}

	/**
	 * ハンドルインデクス取得
	 * @param handle ハンドル
	 * @return ハンドルインデクス
	 */
	@Override
	public int getIndexOfHandle (DrOvRubberBandHandle handle)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return -1;
			}

		if (handle == null)
			{
			DrUtLogger.error (1, null);
			return -1;
			}
		
		if (m_extraHandles == null)
			{
			DrUtLogger.error (2, null);
			return -1;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		// The uid is the list index assigned in updateExtraHandles. It is accepted only after a
		// range check and an identity check against the stored handle.
		if (index >= 0 && index < m_extraHandles.size())
			{
			// A handle from another element or from a replaced list can carry an in-range uid. For
			// example, uid 1 with a different object stored at index 1 gives -1 without logging.
			if (m_extraHandles.get (index) != handle) index = -1;
			}
		else
			{
			// Example: with three handles, a uid of 5 lands here, logs code 3 and returns -1.
			DrUtLogger.error (3, null);
			index = -1;
			}
		return index;
		}

	/**
	 * バリエーション取得
	 * <p>
	 * ハンドルに対応しているバリエーションを取得する。
	 * 
	 * @return		モデル形式のバリエーション
	 */
	@Override
	public Map<String, Number> getVariationOfHandle (DrOvRubberBandHandle handle)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return null;
			}
		
		if (handle == null)
			{
			DrUtLogger.error(1, null);
			return null;
			}
				
		if (m_extraHandles == null)
			{
			DrUtLogger.error (2, null);
			return null;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		// Only the range of the uid is checked before asking getExtraHandleVariationAtIndex_,
		// which returns null in this class.
		if (index >= 0 && index < m_extraHandles.size())
			{
			return getExtraHandleVariationAtIndex_ (index);
			}
		else
			{
			DrUtLogger.error (3, null);
			return null;
			}
		}

	/**
	 * バリエーション取得(中心点指定)
	 * <p>
	 * ハンドルに対応しているバリエーションを取得する。
	 * 
	 * @return		モデル形式のバリエーション
	 */
	@Override
	public Map<String, Number> getVariationOfHandle (DrOvRubberBandHandle handle, PointF centerPoint)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return null;
			}
		
		if (handle == null)
			{
			DrUtLogger.error(1, null);
			return null;
			}
			
		if (m_extraHandles == null)
			{
			DrUtLogger.error (2, null);
			return null;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size()) 
			{
			// With a center point given, the subclass builds the variation from that position
			// instead of the handle's current state.
			return getExtraHandleVariationAtIndex_ (index, centerPoint);
			}
		else
			{
			DrUtLogger.error (3, null);
			return null;
			}
		}

	/**
	 * バリエーション設定<br>
	 * ハンドルに対応しているバリエーションを設定する。<br>
	 * @param handle ハンドル
	 * @param variation バリエーション
	 */
	@Override
	public void setVariationOfHandle (DrOvRubberBandHandle handle, Map <String, Number> variation)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return;
			}
		
		if (handle == null)
			{
			DrUtLogger.error (1, null);
			return;
			}
		
		if (variation == null)
			{
			DrUtLogger.error (2, null);
			return;
			}
		
		if (m_extraHandles == null)
			{
			DrUtLogger.error (3, null);
			return;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			// The variation map goes straight to the subclass hook; this class stores nothing
			// itself.
			setExtraHandleVariationAtIndex_ (index, variation);
			}
		else
			{
			DrUtLogger.error (4, null);
			}
		}
	
	/**
	 * 不明なバリエーション適用
	 * <p>
	 * 不明なハンドルバリエーションを処理
	 * @param variation モデル形式のバリエーション
	 */
	@Override
	public boolean applyUnknownVariation (Map<String, Number> variation)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		
		if (variation == null)
			{
			DrUtLogger.error (1, null);
			return false;
			}
		
		// Variations that match no known handle are passed to the subclass, which returns whether
		// it could use them. The base hook returns false.
		return applyUnknownExtraHandleVariation_(variation);
		}

	/**
	 * バリエーションの同値性チェック<br>
	 * ハンドルに対応するバリエーションの同値性をチェックする。<br>
	 * @param handle ハンドル
	 * @param variation1 バリエーション1
	 * @param variation2 バリエーション2
	 * @return true -> 同値 false -> 同値でない
	 */
	@Override
	public boolean checkVariationsEqualityOfHandle (	DrOvRubberBandHandle handle,
														Map <String, Number> variation1, 
														Map <String, Number> variation2	)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		
		if (handle == null)
			{
			DrUtLogger.error (1, null);
			return false;
			}
		
		if (variation1 == null)
			{
			DrUtLogger.error (2, null);
			return false;
			}
		
		if (variation2 == null)
			{
			DrUtLogger.error (3, null);
			return false;
			}
		
		if (m_extraHandles == null)
			{
			DrUtLogger.error (3, null);
			return false;
			}

		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			// Equality is decided per handle by the subclass. The base hook returns false, so even
			// identical maps compare unequal unless a subclass overrides it.
			return checkExtraHandleVariationsEqualityAtIndex_ (index, variation1, variation2);
			}
		else
			{
			DrUtLogger.error (4, null);
			}
		return false;
		}

	/**
	 * ハンドル移動チェック<br>
	 * ハンドルを動かした場合の変位が、移動できるかどうかをチェックする。<br>
	 * @param handle ハンドル
	 * @param newCenterPoint 新中心点
	 * @param oldCenterPoint 旧中心点
	 * @return true -> 移動できる false -> 移動できない
	 */
	@Override
	public boolean checkMovementOfHandle (	DrOvRubberBandHandle handle,
											PointF newCenterPoint, 
											PointF oldCenterPoint	)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		
		if (handle == null)
			{
			DrUtLogger.error (1, null);
			return false;
			}
		
		if (m_extraHandles == null)
			{
			DrUtLogger.error (2, null);
			return false;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			// Movement is refused by default; a subclass must override
			// checkExtraHandleMovementAtIndex_ to let a handle move.
			return checkExtraHandleMovementAtIndex_ (index, newCenterPoint, oldCenterPoint);
			}
		else
			{
			DrUtLogger.error (3, null);
			}
		return false;
		}

	/**
	 * バリエーションから中心点取得<br>
	 * ハンドルに対応するバリエーションから中心点を取得する。<br>
	 * @param handle ハンドル
	 * @param variation バリエーション
	 * @return 中心点
	 */
	@Override
	public PointF getCenterPointOfHandle (DrOvRubberBandHandle handle, Map <String, Number> variation)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			// The failure result is the point (Float.MAX_VALUE, Float.MAX_VALUE), the same value
			// the base center-point hooks return when no subclass provides one.
			return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
			}
		
		if (handle == null)
			{
			DrUtLogger.error (1, null);
			return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
			}
		
		if (variation == null)
			{
			DrUtLogger.error (2, null);
			return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
			}

		if (m_extraHandles == null)
			{
			DrUtLogger.error (3, null);
			return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			return getExtraHandleCenterPointAtIndex_ (index, variation);
			}
		else
			{
			DrUtLogger.error (4, null);
			}
		return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
		}

	/**
	 * 中心点評価<br>
	 * 指定された操作中の中心点を評価する。<br>
	 * @param handle ハンドル
	 * @param centerPoint 中心点
	 * @return 評価された中心点
	 */
	@Override
	public PointF evaluateCenterPointOfHandle (	DrOvRubberBandHandle handle,
												PointF centerPoint )
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return centerPoint;
			}
		
		// Here the list is checked before the handle. On every failure the incoming point is
		// returned unchanged.
		if (m_extraHandles == null || m_extraHandles.size() == 0)
			{
			DrUtLogger.error (1, null);
			return centerPoint;
			}
		
		if (handle == null)
			{
			DrUtLogger.error (2, null);
			return centerPoint;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			// The subclass may return an adjusted point; the base hook returns centerPoint as
			// given.
			return evaluateExtraHandleCenterPointAtIndex_ (index, centerPoint);
			}
		else
			{
			DrUtLogger.error (3, null);
			}
		return centerPoint;
		}

	/**
	 * 中心点評価キャンセル<br>
	 * 評価中の中心点をキャンセルする。<br>
	 * @param handle ハンドル
	 */
	@Override
	public void cancelEvaluationOfHandle (DrOvRubberBandHandle handle)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return;
			}
		
		if (m_extraHandles == null || m_extraHandles.size() == 0)
			{
			DrUtLogger.error (1, null);
			return;
			}
		
		if (handle == null)
			{
			DrUtLogger.error (2, null);
			return;
			}
		
		// ハンドルの所有者は必ず本要素のはずだからuid()は必ず範囲内のはずだが、おきてを破るものがあるかもしれないので
		int index = handle.uid();
		if (index >= 0 && index < m_extraHandles.size())
			{
			// Cancels any evaluation state the subclass keeps for this handle; the base hook does
			// nothing.
			cancelExtraHandleEvaluationAtIndex_ (index);
			}
		else
			{
			DrUtLogger.error (3, null);
			}
		}

	/**
	 * 常にハンドルバリエーションで編集する場合true<br>
	 * 常にハンドルバリエーションで編集するかどうかを取得する。<br>
	 * trueの場合、領域などの変形をハンドルバリエーションで行う。<br>
	 * falseの場合、領域などの変形をrectTranslateで行う。<br>
	 * @return true -> ハンドルバリエーションで編集 false -> rectTranslateで編集
	 */
	@Override
	public boolean editWithHandleVariationAlways()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		// When the subclass returns true, rectangle edits are made through handle variations
		// instead of rectTranslate. The base hook returns false.
		return editWithExtraHandleVariationAlways_();
		}

	/**
	 * ハンドル有効無効取得
	 * @return ハンドル有効無効
	 */
	@Override
	public boolean handlesEnablement()
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return false;
			}
		return m_extraHandlesEnablement;
		}
	
	/**
	 * ハンドル有効無効設定
	 * @param handlesEnablement ハンドル有効無効
	 */
	@Override
	public void setHandlesEnablement (boolean handlesEnablement)
		{
		if (isDestroyed())
			{
			DrUtLogger.error (0, null);
			return;
			}
		// The model is written only when the value actually changes. Enabling removes the "e" key
		// and disabling stores false, which matches the default of true read in
		// initWithTranslate_.
		if (m_extraHandlesEnablement != handlesEnablement)
			{
			m_extraHandlesEnablement = handlesEnablement;
			
			if (model() != null)
				{
				saveExtraHandlesEnablementToModel (model(), m_extraHandlesEnablement);
				}
			}
		}

	// ------------------------------------------------------------------------------------------------------------
	// DrRectBaseElementサブクラス実装保護メソッド
	// ------------------------------------------------------------------------------------------------------------
	
	/**
	 * @override
	 * 平行移動初期化(内部版)<br>
	 */
	@Override
	protected boolean initWithTranslate_ (	float translateX, float translateY, 
											float scaleWidth, float scaleHeight,
											boolean reverseX, boolean reverseY,
											float angleInDegrees,
											float contentScale )
		{
		// Set to the default before reading the model, so a model without the key gives enabled
		// handles.
		m_extraHandlesEnablement = true;
		
		if (model() != null)
			{
			// The pen style is resolved in order: first a style the style manager already holds
			// for this model, otherwise a style rebuilt from the model itself.
			IModel penStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE, model());
			if (penStyleModel != null)
				{
				DrStStyle style = context().styleManager().getStyleByModel (penStyleModel);
				if (style != null)
					{
					// A managed style of another kind cannot serve as a pen. The property is
					// removed from the model and m_penStyle stays null.
					if (style instanceof DrStPenStyle)
						{
						m_penStyle = (DrStPenStyle)style;
						}
					else	
						{
						DrUtLogger.error (0, null);
						savePenStyleToModel (model(), null);
						}
					}
				else
					{
					style = DrStStyle.restoreStyleFromModel (penStyleModel);
					if (style != null && style instanceof DrStPenStyle)
						{
						m_penStyle = (DrStPenStyle)style;
						// The rebuilt copy is not a managed style, so its uid is cleared.
						// activate_ later looks for an equal registered style to replace it.
						m_penStyle.setUid (null);	// 復元したスタイルのuidを消す
						}
					else	
						{
						DrUtLogger.error (1, null);
						savePenStyleToModel (model(), null);
						}
					}
				if (m_penStyle != null)
					{
					// Whatever its source, a style that checkPenStyle_ rejects is dropped and
					// removed from the model, which leaves activate_ to install a default.
					if (checkPenStyle_ (m_penStyle) == false)
						{
						DrUtLogger.error (2, null);
						m_penStyle = null;
						savePenStyleToModel (model(), null);
						}
					}
				}
			m_extraHandlesEnablement = DrAcModel.boolPropertyForName 
							(MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, m_extraHandlesEnablement, model());
			}
		
		// Always returns true; a missing or rejected pen style does not fail initialization.
		return true;
		}
	
	// ------------------------------------------------------------------------------------------------------------
	// DrRectBaseElementサブクラス実装保護メソッド
	// ------------------------------------------------------------------------------------------------------------
	
	/**
	 * @override
	 * 要素タイプ取得<br>
	 * @see 親クラスDrElement参照<br>
	 * @return 要素タイプ
	 */
	@Override
	protected DrElementType type_()
		{
		return DrElementType.SHAPE;
		}

	/**
	 * @override
	 * カバーの数取得(内部版)<br>
	 * @see 親クラスDrElement参照<br>
	 * @return カバーの数
	 */
	@Override
	protected int coverCount_()
		{
		return super.coverCount_();
		}

	/**
	 * @override
	 * カバーの領域取得(内部版)<br>
	 * @see 親クラスDrElement参照<br>
	 * @param coverIndex カバーインデクス
	 * @return カバー領域(外接矩形座標)
	 */
	@Override
	protected RectEx coverAtIndex_ (int coverIndex)
		{
		return super.coverAtIndex_ (coverIndex);
		}

	/**
	 * @override
	 * 常にハイライト描画<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 常にハイライト描画 false -> ハイライトされている時だけ描画
	 */
	@Override
	protected boolean repaintHighlightAlways_()
		{
		return super.repaintHighlightAlways_();
		}

	/**
	 * @override
	 * 選択可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 選択可能 false -> 選択可能ではない
	 */
	@Override
	protected boolean isSelectable_()
		{
		return true;
		}
	
	/**
	 * @override
	 * 移動可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 移動可能 false -> 移動可能ではない
	 */
	@Override
	protected boolean isMovable_()
		{
		return true;
		}
	
	/**
	 * @override
	 * 拡大縮小可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 拡大縮小可能 false -> 拡大縮小可能ではない
	 */
	@Override
	protected boolean isResizable_()
		{
		return true;
		}
	
	/**
	 * @override
	 * 反転可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 反転可能 false -> 反転可能ではない
	 */
	@Override
	protected boolean isReversible_()
		{
		return true;
		}
	
	/**
	 * @override
	 * 回転可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 回転可能 false -> 回転可能ではない
	 */
	@Override
	protected boolean isRotatable_()
		{
		return true;
		}
	
	/**
	 * @override
	 * 消去可能か否か<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 消去可能 false -> 消去可能ではない
	 */
	@Override
	protected boolean isErasable_()
		{
		// Shapes can be selected, moved, resized, reversed and rotated, but this returns false, so
		// they are not erasable.
		return false;
		}

	/**
	 * @override
	 * コンテキストを使用して編集処理実行<br>
	 * @see 親クラスDrElement参照<br>
	 * @return true -> 編集結果が変化した false -> 編集結果が変化していない
	 */
	@Override
	protected boolean editWithContext_ (DrEditContext editContext)
		{
		// The base edit runs first. Its result is not used; only this method's own variation
		// result is returned.
		super.editWithContext_ (editContext);
		
		boolean editVariationChanged = false;
		// All four geometric edit types share one path through applyVariationWithTranslate_, which
		// here defers to the rectangle base.
		switch (editContext.editType())
			{
			case TRANSLATE:
			case RESIZE:
			case SCALE:
			case ROTATE:
				{
				editVariationChanged = applyVariationWithTranslate_ (
												editContext.rectTranslateX(), editContext.rectTranslateY(), 
												editContext.rectScaleWidth(), editContext.rectScaleHeight(),
												editContext.rectIsReversingX(), editContext.rectIsReversingY(),
												editContext.angleInDegrees(),
												editContext.contentScale() );
				}
				break;
				
			case EDIT_EXTRA_HANDLE:
				{
				// The handle's uid selects the hook index, and the new center comes from the edit
				// context. Example: dragging the handle with uid 2 calls
				// applyExtraHandleCenterPointAtIndex_(2, point).
				int index = editContext.extraHandle().uid();
				if (index >= 0 && index < m_extraHandles.size())
					{
					editVariationChanged = applyExtraHandleCenterPointAtIndex_ 
							(index, editContext.extraHandleCenterPoint());
					}
				else
					{
					DrUtLogger.error (0, null);
					}
				}
				break;
			default:
				// Any other edit type is logged and reported as unchanged.
				DrUtLogger.error (1, null);
				break;
			}
		return editVariationChanged;
		}

	/**
	 * @override
	 * コンテキストを使用してハイライト<br>
	 * @see 親クラスDrElement参照<br>
	 * @param highlightContext コンテキスト
	 */
	@Override
	protected void highlightWithContext_ (DrHighlightContext highlightContext)
		{
		super.highlightWithContext_ (highlightContext);
		}
	
	/**
	 * @override
	 * 点から要素のカバーまでの距離を計算<br>
	 * @see 親クラスDrElement参照<br>
	 * @param point 点
	 * @param coverIndex カバーインデクス
	 * @return ペン幅＋要素からカバー矩形までの距離
	 */
	@Override
	protected float distanceToPoint_ (PointF point, int coverIndex)
		{
		return super.distanceToPoint_ (point, coverIndex);
		}
	
	/**
	 * @override
	 * 線分から要素のカバーまでの距離を計算<br>
	 * @see 親クラスDrElement参照<br>
	 * @param segmentStart 線分の開始点
	 * @param segmentEnd 線分の終了点
	 * @param coverIndex カバ－インデックス
	 * @return ペン幅＋要素からカバー矩形までの距離
	 */
	@Override
	protected float distanceToSegment_ (PointF segmentStart, PointF segmentEnd, int coverIndex)
		{
		return super.distanceToSegment_ (segmentStart, segmentEnd, coverIndex);
		}

	/**
	 * @override
	 * 図形要素のサンプル点数取得<br>
	 * @see 親クラスDrElement参照<br>
	 * @return サンプル点数
	 */
	@Override
	protected int samplePointCount_()
		{
		return super.samplePointCount_();
		}

	/**
	 * @override
	 * インデクス番目サンプル点取得<br>
	 * @see 親クラスDrElement参照<br>
	 * @param index インデクス
	 * @return サンプル点
	 */
	@Override
	protected PointF samplePointAtIndex_ (int index)
		{
		return super.samplePointAtIndex_(index);
		}

	/**
	 * @override
	 * 要素消滅(内部版)<br>
	 * <p>
	 * この要素が所有する各種リソースを破棄する。<br>
	 * サブクラスで各々の動的生成されたリソースの破棄を実装する場合、super destroy_() の呼び出しを
	 * 「各種リソースの破棄の最後」に実行すること。<br>
	 * </p>
	 * @see 親クラスDrElement参照<br>
	 */
	@Override
	protected void destroy_()
		{
		// This element's resources are dropped before super.destroy_, which the method comment
		// requires to run last.
		m_penStyle = null;

		if (m_extraHandles != null)
			{
			for (int index = 0; index < m_extraHandles.size(); index++)
				{
				DrOvRubberBandHandle extraHandle = m_extraHandles.get (index);
				// Each handle's owner is cleared, so no handle keeps a reference back to this
				// element after destruction.
				extraHandle.setOwner (null);
				}
			m_extraHandles.clear();
			m_extraHandles = null;
			}
		
		super.destroy_();
		}
	
	/**
	 * @override
	 * 要素再描画<br>
	 * 
	 * <p>
	 * 要素を再描画する。<br>
	 * </p>
	 */
	@Override
	protected void repaint_()
		{
		super.repaint_();
		}
	
	/**
	 * @override
	 * 要素活性化(内部版)<br>
	 * 
	 * <p>
	 * サブクラスで各々の動的生成されたリソースのセットアップを実装する場合、super activate_() の呼び出しを「各種リソースのセットアップの最初」に実行すること。<br>
	 * </p>
	 * 
	 * @see 親クラスDrElement参照
	 */
	@Override
	protected void activate_()
		{
		// super.activate_ runs first, as required for subclasses that set up resources.
		super.activate_();
		
		if (m_penStyle != null)
			{
			// A pen style restored from the model may be an unregistered copy. If an equal
			// registered style passes checkPenStyle_, the element switches to that shared instance
			// and saves it to the model.
			if (context().styleManager().checkStyle (m_penStyle) == false)	// m_penStyleがスタイルマネージャーに記録されていない場合
				{
				DrStStyle style = context().styleManager().getStyleEqualsToStyle (m_penStyle);
				if (style != null && style instanceof DrStPenStyle)
					{
					if (checkPenStyle_ ((DrStPenStyle)style))	// 記録されていたスタイルの方が有効な場合
						{
						DrStPenStyle oldPenStyle = m_penStyle;
						m_penStyle = (DrStPenStyle)style;
						if (model() != null)
							{
							savePenStyleToModel (model(), m_penStyle);
							}
						// The result of applyPenStyle_ is not used here, and no cover update or
						// repaint follows inside activate_.
						applyPenStyle_ (m_penStyle, oldPenStyle);
						}
					}
				}
			
			// スタイルの使用
			context().styleManager().useStyle (m_penStyle);
			}
		else
			{
			// Without a pen style, a default is installed for the listed shape types. Any other
			// type only logs; this includes NONE, which the base shapeType_ returns.
			DrUtLogger.error (0, null);

			// 有効なpenStyleモデルが失われてしまった場合、デフォルト値を設定
			switch (shapeType_())
				{
				case UNKNOWN:
				case SIMPLE_SHAPE:
				case TRIANGLE:
				case RECTANGLE:
				case DISK_SHAPE:
				case ARROW_SHAPE:
				case BALLOON_SHAPE:
				case STAR_SHAPE:
					// The context's default simple pen style is cloned under this element's model
					// and installed through setPenStyle. That saves it to the model, and registers
					// it with the style manager when isActive() is true.
					setPenStyle ((DrStPenStyle)context().defaultSimplePenStyle().cloneWithFamily (model()));
					break;
				default:
					DrUtLogger.error (1, null);
					break;
				}
			}
		}

	/**
	 * @override
	 * 要素非活性化(内部版)<br>
	 * 
	 * <p>
	 * サブクラスで各々の動的生成されたリソースのシャットダウンを実装する場合、super deactivate_() の呼び出しを「各種リソースのシャットダウンの最後」に実行すること。<br>
	 * </p>
	 * 
	 * @see 親クラスDrElement参照
	 */
	@Override
	protected void deactivate_()
		{
		// The style is released before super.deactivate_, which must come last. This pairs with
		// the useStyle call in activate_.
		if (m_penStyle != null)
			{
			context().styleManager().disuseStyle (m_penStyle);
			}
		
		super.deactivate_();
		}

	/**
	 * @override
	 * 編集幅縮小限界<br>
	 * @see 親クラスDrRectBaseElement参照<br>
	 * @return 編集幅縮小限界
	 */
	@Override
	protected float minScaleWidth_()
		{
		// Zero limits let width and height shrink all the way to zero while editing.
		return 0;
		}
	
	/**
	 * @override
	 * 編集高さ縮小限界<br>
	 * @see 親クラスDrRectBaseElement参照<br>
	 * @return 編集高さ縮小縮限界
	 */
	@Override
	protected float minScaleHeight_()
		{
		return 0;
		}
	
	/**
	 * @override
	 * 平行移動適用(内部版)<br>
	 * 
	 * <p>
	 * 平行移動を適用し自身の配置を変更する。<br>
	 * </p>
	 */
	@Override
	protected boolean applyVariationWithTranslate_ (float translateX, float translateY, 
													float scaleWidth, float scaleHeight,
													boolean reverseX, boolean reverseY,
													float angleInDegrees,
													float contentScale )
		{
		// Delegates to the rectangle base; editWithContext_ returns this result as its changed
		// flag.
		return super.applyVariationWithTranslate_ (translateX, translateY, scaleWidth, scaleHeight, reverseX, reverseY, angleInDegrees, contentScale);
		}
	
	// ------------------------------------------------------------------------------------------------------------
	// 保護メソッド
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * @override
	 * 指定した開始矩形と開始回転角度に対する編集ハイライト矩形を算出<br>
	 * @see 本クラスの親DrRectBaseElement参照<br>
	 * @param highlightContext ハイライトコンテキスト
	 * @param startRect 開始矩形
	 * @param startAngleInRadians 開始回転角度(ラジアン)
	 * @return 編集ハイライト矩形
	 */
	@Override
	protected RectEx highlightRectWithContext_ (DrHighlightContext highlightContext, RectEx startRect, float startAngleInRadians)
		{
		return super.highlightRectWithContext_ (highlightContext, startRect, startAngleInRadians);
		}
	
	/**
	 * @override
	 * ハイライト枠スタイル<br>
	 * <p>
	 * 図形要素の選択枠用スタイルを返す。<br>
	 * </p>
	 * @see 親クラスDrRectBaseElement参照<br>
	 * @return ハイライト枠スタイル
	 */
	@Override
	protected DrStSimplePenStyle highlightFrameStyle_()
		{
		// The frame style and its padding both come from the context and are shared by all shape
		// elements.
		return context().defaultShapeFrameStyle();
		}

	/**
	 * @override
	 * ハイライト枠のパディング
	 * <p>
	 * 図形要素の選択枠パディングを返す。
	 * </p>
	 * @see 親クラスDrElement参照<br>
	 * @return パディング値
	 */
	@Override
	protected float highlightFramePadding_()
		{
		return context().settings().shapeFramePadding;
		}
	
	/**
	 * @override
	 * @return	<code>DrShapeType.NONE</code>
	 */
	protected DrShapeType shapeType_()
		{
		// NONE sends a plain DrShapeElement without a pen style to the logging branch of activate_
		// instead of a default style.
		return DrShapeType.NONE;
		}

	// ------------------------------------------------------------------------------------------------------------
	// サブクラス実装保護メソッド
	// ------------------------------------------------------------------------------------------------------------
	
	/**
	 * @override
	 * @return	<code>false</code>
	 */
	protected boolean isSegmental_()
		{
		return false;
		}
	
	/**
	 * @override
	 * @return	<code>false</code>
	 */
	protected boolean isFillable_()
		{
		return false;
		}
	
	/**
	 * @override
	 * @return true
	 */
	protected boolean checkPenStyle_ (DrStPenStyle penStyle)
		{
		// Accepts every style; subclasses narrow which pen styles they can draw with.
		return true;
		}
	
	/**
	 * @override
	 * @return false
	 */
	protected boolean applyPenStyle_ (DrStPenStyle penStyle, DrStPenStyle oldPenStyle)
		{
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドルの数<br>
	 * @return 追加ハンドルの数<br>
	 */
	protected int getExtraHandleCount_()
		{
		// Zero extra handles makes updateExtraHandles set m_extraHandles to null.
		return 0;
		}
	
	/**
	 * @override
	 * 追加ハンドル中心点取得<br>
	 * @param index ハンドルインデクス<br>
	 * return 中心点
	 */
	protected PointF getExtraHandleCenterPointAtIndex_ (int index)
		{
		// The base hooks describe a shape with no extra handles, so the center-point hooks return
		// the (Float.MAX_VALUE, Float.MAX_VALUE) point.
		return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
		}
	
	/**
	 * @override
	 * バリエーションから追加ハンドル中心点取得<br>
	 * @param index ハンドルインデクス<br>
	 * @return 中心点
	 */
	protected PointF getExtraHandleCenterPointAtIndex_ (int index, Map <String, Number> variation)
		{
		return IOSUtil.CGPointMake (Float.MAX_VALUE, Float.MAX_VALUE);
		}
	
	/**
	 * @override
	 * 追加ハンドル有効無効取得<br>
	 * @param index ハンドルインデクス<br>
	 * @return true -> 有効 false -> 無効
	 */
	protected boolean getExtraHandleEnablementAtIndex_ (int index)
		{
		// Handles are disabled by default; updateExtraHandles and updateExtraHandleAtIndex copy
		// this value to each handle.
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドルのバリエーションを取得<br>
	 * パラメータindexで指定した地点のハンドルがもつバリエーションを取得する。<br>
	 * @param index ハンドルインデクス<br>
	 * @return パラメータindexで指定した地点のハンドルがもつバリエーション<br>
	 */
	protected Map <String, Number> getExtraHandleVariationAtIndex_ (int index)
		{
		// This null is passed straight back to the caller by getVariationOfHandle.
		return null;
		}
	
	/**
	 * @override
	 * 追加ハンドルのバリエーションを取得<br>
	 * パラメータindexで指定した地点のハンドルがもつバリエーションを取得する。<br>
	 * パラメータcenterPointが指定されたときは、そのハンドル中心点からバリエーションを作成する。<br>
	 * @param index ハンドルインデクス<br>
	 * @return パラメータindexで指定した地点のハンドルがもつバリエーション<br>
	 */
	protected Map <String, Number> getExtraHandleVariationAtIndex_ (int index, PointF centerPoint)
		{
		return null;
		}
	
	/**
	 * @override
	 * 追加ハンドルのバリエーションを設定<br>
	 * パラメータindexで指定した地点のハンドルがもつバリエーションを設定する。<br>
	 * @param index ハンドルインデクス<br>
	 * @param variation モデル形式のバリエーション<br>
	 */
	protected void setExtraHandleVariationAtIndex_ (int index, Map <String, Number> variation)
		{
		// The base stores nothing, so setVariationOfHandle has an effect only when a subclass
		// overrides this hook.
		return;
		}
	
	/**
	 * @override
	 * 不明なバリエーション処理<br>
	 * 不明なハンドルバリエーションを処理<br>
	 * @param variation モデル形式のバリエーション<br>
	 * @return true ハンドルバリエーションを処理できた<br>
	 */
	protected boolean applyUnknownExtraHandleVariation_ (Map<String, Number> variation)
		{
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドルバリエーション同値性チェック<br>
	 * 追加ハンドルに対応するバリエーションの同値性をチェックする。<br>
	 * @param index ハンドルインデクス<br>
	 * @param variation1 バリエーション1<br>
	 * @param variation2 バリエーション2<br>
	 * @return	{@code true} - 同値<br>
	 * 			{@code false} - 同値でない<br>
	 */
	protected boolean checkExtraHandleVariationsEqualityAtIndex_ (	int index,
																	Map <String, Number> variation1, 
																	Map <String, Number> variation2	)
		{
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドル移動確認<br>
	 * 追加ハンドル移動を確認する。<br>
	 * @param index ハンドルインデクス<br>
	 * @param newCenterPoint 新中心点<br>
	 * @param oldCenterPoint 旧中心点<br>
	 * @return	{@code true} - 移動できる<br>
	 * 			{@code false} - 移動できない<br>
	 */
	protected boolean checkExtraHandleMovementAtIndex_ (	int index,
															PointF newCenterPoint, 
															PointF oldCenterPoint	)
		{
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドル評価<br>
	 * 追加ハンドル評価<br>
	 * @param index ハンドルインデクス<br>
	 * @param centerPoint 中心点<br>
	 * @return 評価された中心点<br>
	 */
	protected PointF evaluateExtraHandleCenterPointAtIndex_ (int index, PointF centerPoint)
		{
		return centerPoint;
		}

	/**
	 * @override
	 * 追加ハンドル評価キャンセル
	 * @param index ハンドルインデクス<br>
	 */
	protected void cancelExtraHandleEvaluationAtIndex_ (int index)
		{
		return;
		}

	/**
	 * @override
	 * 追加ハンドル常時編集
	 * 常にハンドルバリエーションで編集を行う場合true
	 * true -> ハンドルバリエーションで編集<br>
	 * false -> デフォルトのバリエーションで編集<br>
	 */
	protected boolean editWithExtraHandleVariationAlways_()
		{
		return false;
		}
	
	/**
	 * @override
	 * 追加ハンドル適用<br>
	 * 追加ハンドル適用<br>
	 * @param index ハンドルインデクス<br>
	 * @param centerPoint 中心点<br>
	 * @return true -> バリエーションが適用された<br>
	 */
	protected boolean applyExtraHandleCenterPointAtIndex_ (int index, PointF centerPoint)
		{
		// Returning false tells editWithContext_ that the extra-handle edit changed nothing.
		return false;
		}
	
	/**
	 * ペンスタイルをアップデート(内部版)
	 */
	protected boolean updatePenStyle (DrStPenStyle penStyle)
		{
		boolean result = false;
		
		// This is a reference comparison: passing the current instance does nothing and returns
		// false.
		if (m_penStyle != penStyle)
			{
			if (isActive())
				{
				// penStyleと同じスタイルがすでに登録されていれば、そちらを使う
				DrStStyle style = context().styleManager().getStyleEqualsToStyle (penStyle);
				// An equal registered style replaces the argument, so equal styles share one
				// managed instance. Example: with current style A and an argument B equal to
				// registered A, penStyle becomes A and the call returns false without touching the
				// model.
				if (style != null && style instanceof DrStPenStyle)
					{
					penStyle = (DrStPenStyle)style;
					if (penStyle == m_penStyle) return result;
					}
				
				// The old style is released before the new one is taken, which keeps use and
				// disuse calls paired. While inactive, neither call is made, and activate_ calls
				// useStyle later.
				if (m_penStyle != null) context().styleManager().disuseStyle (m_penStyle);
				if (penStyle != null) context().styleManager().useStyle (penStyle);
				}
			// The field and the model are updated even when inactive. A null style removes the
			// model property through savePenStyleToModel.
			m_penStyle = penStyle;
			if (model() != null)
				{
				savePenStyleToModel (model(), m_penStyle);
				}
			result = true;
			}
		
		return result;
		}
	
	/**
	 * ハンドルインデクス取得
	 * インデクス番目ハンドル取得に対応
	 * @param extraHandle 追加ハンドル
	 * @return ハンドルインデクス
	 */
	protected int getIndexOfExtraHandle (DrOvRubberBandHandle extraHandle)
		{
		// Goes through getIndexOfHandle, so the same destroyed, null, range and identity checks
		// apply.
		return getIndexOfHandle (extraHandle);
		}

	/**
	 * ハンドルの中心点と有効パラメータを更新
	 * @param index ハンドルインデクス
	 */
	protected void updateExtraHandleAtIndex (final int index)
		{
		// The index must be below the list size; a null list means no extra handles exist.
		if (m_extraHandles == null || index >= m_extraHandles.size())
			{
			DrUtLogger.error (0, null);
			return;
			}

		final DrOvRubberBandHandle extraHandle = m_extraHandles.get (index);
		// The center point and enabled state are queried inside the runnable, so they reflect the
		// subclass state when the main thread runs it, not when this method is called.
		DrUtApplicationUtility.performActionOnMainThread (new Runnable()
			{
			@Override
			public void run()
				{
				extraHandle.setCenterPoint (getExtraHandleCenterPointAtIndex_ (index));
				extraHandle.setIsEnabled (getExtraHandleEnablementAtIndex_ (index));
				}
			});
		return;
		}
	
	/**
	 * 追加ハンドル管理更新<br>
	 */
	protected void updateExtraHandles()
		{
		DrOvRubberBand rubberBand = null;

		// The rubber band is used only if the element has a uid, belongs to a selection, and that
		// selection is not being edited. Otherwise the handles are rebuilt without touching any
		// rubber band.
		if (uid() != null && context().selectionManager() != null)
			{
			DrSelection selection = context().selectionManager().getSelectionContainsElementWithId (uid());
			if (selection != null && selection.isEditing() == false)
				{
				rubberBand = selection.rubberBand();
				}
			}

		// Existing handles are removed from the rubber band and the list is cleared, so every
		// rebuild starts empty.
		if (m_extraHandles != null && m_extraHandles.size() > 0)
			{
			if (rubberBand != null)
				{
				final DrOvRubberBand rubberBand_ = rubberBand;
				// The runnable iterates a copy of the attached handles, so the clear and rebuild
				// below do not change what it removes.
				final ArrayList <DrOvRubberBandHandle> oldExtraHandles = new ArrayList <DrOvRubberBandHandle> (m_extraHandles);
				DrUtApplicationUtility.performActionOnMainThread (new Runnable()
					{
					@Override
					public void run()
						{
						for (DrOvRubberBandHandle extraHandle : oldExtraHandles)
							{
							rubberBand_.removeExtraHandle (extraHandle);
							}
						}
					});
				}
			m_extraHandles.clear();
			}
		
		// The count is read again from the subclass on every call. For example, a hook returning 0
		// sets the list to null, and getHandleCount then reports 0.
		int handleCount = getExtraHandleCount_();
		
		if (handleCount == 0)
			{
			m_extraHandles = null;
			return;
			}
		// A cleared list is reused; a new list is created with handleCount as its initial
		// capacity.
		if (m_extraHandles == null) m_extraHandles = new ArrayList <DrOvRubberBandHandle> (handleCount);

		Bitmap image = context().settings().rubberBandExtraHandleImage;
		for (int index = 0; index < handleCount; index++)
			{
			// All handles share the extra-handle image from the settings. Each handle takes its
			// center and enabled state from the hooks, its index as uid and this element as owner,
			// which the owner callbacks need to map a handle back to its index.
			final DrOvRubberBandHandle extraHandle = new DrOvRubberBandHandle (image);
			extraHandle.setCenterPoint (getExtraHandleCenterPointAtIndex_ (index));
			extraHandle.setIsEnabled (getExtraHandleEnablementAtIndex_ (index));
			extraHandle.setUid (index);
			extraHandle.setOwner (this);
			m_extraHandles.add (extraHandle);
			// Adding each handle to the rubber band is passed to performActionOnMainThread, after
			// the removal runnable above.
			if (rubberBand != null)
				{
				final DrOvRubberBand rubberBand_ = rubberBand;
				DrUtApplicationUtility.performActionOnMainThread (new Runnable()
					{
					@Override
					public void run()
						{
						rubberBand_.addExtraHandle (extraHandle);
						}
					});
				}
			}
		}

	// ------------------------------------------------------------------------------------------------------------
	// 静的メソッド
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * 形状要素モデルチェック<br>
	 * 
	 * <p>
	 * 渡されたモデルが形状要素のモデルとして有効なモデルかどうかをチェックする。<br>
	 * </p>
	 * 
	 * @param model モデル
	 * @return true -> 形状要素モデル有効 false -> 無効
	 */
	public static boolean checkShapeElementModel (IModel model)
		{
		// A shape model must pass the rectangle-base check and carry the SHAPE element type.
		return 		DrRectBaseElement.checkRectBaseElementModel (model)
				&& DrElement.getTypeFromModel (model) == DrElementType.SHAPE;
		}

	/**
	 * モデルから形状タイプを取得<br>
	 * @param model モデル
	 * @return 形状タイプ
	 */
	public static DrShapeType getShapeTypeFromModel (IModel model)
		{
		if (model == null)
			{
			return DrShapeType.UNKNOWN;
			}
		// A model without the "t" key also gives UNKNOWN.
		return DrAcModel.intPropertyForName (MODEL_PROPERTY_SHAPE_TYPE, DrShapeType.UNKNOWN, model);
		}
	
	/**
	 * 親モデルからペンスタイルモデルを取得(線)<br>
	 * @param model 親モデル
	 * @return ペンスタイルモデル
	 */
	public static IModel getPenStyleModelFromModel (IModel model)
		{
		if (model == null) return null;
		return DrAcModel.modelPropertyForName (MODEL_PROPERTY_PEN_STYLE, model);
		}
	
	/**
	 * 親モデルから線分要素フラグ取得<br>
	 * @param model モデル
	 * @return true -> 線分要素 false -> 線分要素ではない
	 */
	public static boolean getIsSegmentalFromModel (IModel model)
		{
		if (model == null) return false;
		// A missing "s" key reads as true, matching setIsSegmentalToModel, which deletes the key
		// for segmental elements. A null model reads as false.
		return DrAcModel.boolPropertyForName (MODEL_PROPERTY_IS_SEGMENTAL, true, model);
		}

	// ------------------------------------------------------------------------------------------------------------
	// 静的生成・put静的メソッド
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * 空モデル生成<br>
	 * 
	 * <p>
	 * 図形要素のモデルを初期化するのに必要なプロパティのみが設定された状態の新たな空モデルを生成する。<br>
	 * </p>
	 * 
	 * @param family 親
	 * @return 図形要素のモデル
	 */
	public static IModel newEmptyShapeElementModelWithFamily (IModel family)
		{
		IModel model = DrRectBaseElement.newEmptyRectBaseElementModelWithFamily (family);
		if (model != null)
			{
			// The type is stored under "T" as SHAPE. Segmental is written explicitly as false,
			// because an absent "s" key would read as true.
			DrAcModel.setIntPropertyForName ("T", DrElementType.SHAPE, model);
			setIsSegmentalToModel (model, false);
			}
		else
			{
			DrUtLogger.error (0, null);
			}
		return model;
		}

	/**
	 * モデルにペンスタイルモデルを設定(線)<br>
	 * @param model モデル
	 * @param penStyleModel ペンスタイルモデル
	 */
	public static void setPenStyleModelToModel (IModel model, IModel penStyleModel)
		{
		if (model != null)
			{
			// A penStyleModel that fails checkPenStyleModel is logged, and the existing property
			// is left as it was.
			if (DrStPenStyle.checkPenStyleModel (penStyleModel))
				{
				DrAcModel.setModelPropertyForName (MODEL_PROPERTY_PEN_STYLE, penStyleModel, model);
				}
			else
				{
				DrUtLogger.error (0, null);
				}
			}
		}

	/**
	 * モデルに線分要素フラグを設定<br>
	 * @param isSegmental true -> 線分要素 false -> 線分要素ではない
	 */
	public static void setIsSegmentalToModel (IModel model, boolean isSegmental)
		{
		if (model != null)
			{
			// Only the non-default false is stored; true is expressed by removing the key.
			if (isSegmental)
				{
				DrAcModel.removePropertyForName (MODEL_PROPERTY_IS_SEGMENTAL, model);
				}
			else
				{
				DrAcModel.setBoolPropertyForName (MODEL_PROPERTY_IS_SEGMENTAL, false, model);
				}
			}
		}
	
	/**
	 * ペンスタイル変更<br>
	 * 
	 * <p>
	 * 以下の属性に対応する。<br>
	 * ペンタイプ<br>
	 * 線幅<br>
	 * 線色　RGB<br>
	 * 線色　アルファ<br>
	 * </p>
	 * 
	 * @param shapeElement 変更するシェイプ要素
	 * @param newPenStyle 新ペンスタイル
	 * @return 変更したシェイプ要素
	 */
	public static DrShapeElement changePenStyleOfShapeElement (DrShapeElement shapeElement, DrStPenStyle newPenStyle)
		{
		if (shapeElement == null)
			{
			DrUtLogger.error (0, null);
			return null;
			}
		if (newPenStyle == null)
			{
			DrUtLogger.error (1, null);
			return shapeElement;
			}
		
		// Arrow styles are first rebuilt as a simple style in the same family, with their settings
		// and ink id copied, so the later steps work with a DrStSimplePenStyle.
		if (newPenStyle.penType() == DrStPenType.ARROW)
			{
			// 矢印ペンスタイルはDrStSimplePenStyleに変換する
			DrStSimplePenStyle simpleStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily (newPenStyle.model());
			newPenStyle.copyToStyle (simpleStyle);
			simpleStyle.setInkId (newPenStyle.inkId());
			newPenStyle = simpleStyle;
			}
		
		// Only segmental elements get a new style; any other element is returned without
		// setPenStyle being called. Segmental elements are cast to DrSegmentalShapeElement below,
		// so this path needs that class.
		if (shapeElement.isSegmental())
			{
			DrStSimplePenStyle nextPenStyle;
			
			switch (newPenStyle.penType())
				{
				case SIMPLE:
					// The cast relies on a style of SIMPLE pen type being a DrStSimplePenStyle
					// instance.
					nextPenStyle = (DrStSimplePenStyle)newPenStyle;
					break;
					
				case CALLIGRAPHIC:
				case FOUNTAIN:
					{
					// Calligraphic and fountain styles are rebuilt as a simple pen. Width, RGB,
					// alpha and ink come from the new style, while cap, join, miter, dash and fill
					// are kept from the element's current simple style.
					nextPenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily (newPenStyle.model());
					
					// newPenStyleからの設定項目
					nextPenStyle.setLineWidth (newPenStyle.lineWidth());					// 線幅
					nextPenStyle.setLineColorRGB (	newPenStyle.lineColorRed(), 
													newPenStyle.lineColorGreen(), 
													newPenStyle.lineColorBlue() );			// 線色RGB
					nextPenStyle.setLineAlpha(newPenStyle.lineAlpha());						// 線色アルファ
					nextPenStyle.setInkId (newPenStyle.inkId());
					
					// oldPenStyleからの設定項目
					DrStSimplePenStyle oldPenStyle = ((DrSegmentalShapeElement)shapeElement).simplePenStyle();
					nextPenStyle.setLineCap (oldPenStyle.lineCap());				// 線端
					nextPenStyle.setLineJoin (oldPenStyle.lineJoin());				// 線の結合
					nextPenStyle.setMiterLimit (oldPenStyle.miterLimit());				// マイター限界
					if (oldPenStyle.lineDash() != null)
						{
						// The old dash is measured as a scale against lineDashBaseInterval1. The
						// dash is then reset to the base interval pair and scaled by that factor;
						// for example, a measured scale of 2 gives the base pair scaled by 2.
						float lineDashScale = oldPenStyle.getLineDashScaleWithBaseDashInterval
								(shapeElement.context().settings().lineDashBaseInterval1, true);
						nextPenStyle.setLineDash (new float[] {	shapeElement.context().settings().lineDashBaseInterval1, 
															shapeElement.context().settings().lineDashBaseInterval2	});
						nextPenStyle.updateLineDashWithScale (lineDashScale, true);			// 破線の点線の間隔
						}
					nextPenStyle.setFillType (oldPenStyle.fillType());				// 塗りタイプ
					// Fill colors are copied into a new list, so the new style does not hold the
					// old style's list.
					nextPenStyle.setFillColors (oldPenStyle.fillColors() == null ? null : new ArrayList<> (oldPenStyle.fillColors()));			// 塗り色配列
					nextPenStyle.setFillAlpha (oldPenStyle.fillAlpha());				// 塗りアルファ
					}
					break;
				default:
					DrUtLogger.error (2, null);
					// Unhandled pen types are logged and keep the element's current simple style.
					nextPenStyle = ((DrSegmentalShapeElement)shapeElement).simplePenStyle();
					break;
				}
			
			// Goes through setPenStyle, so the usual destroyed check, checkPenStyle_,
			// style-manager matching and repaint rules apply.
			shapeElement.setPenStyle (nextPenStyle);
			}
		
		return shapeElement;
		}
	
	// ------------------------------------------------------------------------------------------------------------
	// プライベートメソッド
	// ------------------------------------------------------------------------------------------------------------

	/**
	 * Penスタイルモデル保存(DrShapeElement共通処理)<br>
	 * 
	 * <p>
	 * 渡されたモデルにpenstyle(ペンスタイルモデル)プロパティーを保存する。<br>
	 * <p>
	 * modelがnullの場合は何もせず、<br>
	 * penStyleがnullの場合はpenstyleプロパティーを削除する。<br>
	 * つまりpenStyleはnullを取り得るものとする。<br>
	 * </p>
	 * @param model 保存先のモデルオブジェクト
	 * @param penStyle 保存するペンスタイル
	 */
	private static void savePenStyleToModel (IModel model, DrStPenStyle penStyle)
		{
		if (model != null)
			{
			// A style without a model cannot be stored, so it is treated like null and the "p"
			// property is removed.
			if (penStyle != null && penStyle.model() != null)
				{
				DrAcModel.setModelPropertyForName (MODEL_PROPERTY_PEN_STYLE, penStyle.model(), model);
				}
			else
				{
				DrAcModel.removePropertyForName  (MODEL_PROPERTY_PEN_STYLE, model);
				}
			}
		}
	
	/**
	 * ハンドル有効無効モデル保存<br>
	 * 
	 * <p>
	 * 渡されたモデルに保存する。<br>
	 * </p>
	 * @param model 保存先のモデルオブジェクト
	 */
	private static void saveExtraHandlesEnablementToModel (IModel model, boolean extraHandlesEnablement)
		{
		if (model != null)
			{
			// Only false is written. True removes the key, which initWithTranslate_ then reads
			// with its default of true.
			if (extraHandlesEnablement == false)
				{
				DrAcModel.setBoolPropertyForName (MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, false, model);
				}
			else
				{
				DrAcModel.removePropertyForName  (MODEL_PROPERTY_EXTRA_HANDLES_ENABLEMENT, model);
				}
			}
		}
	}
