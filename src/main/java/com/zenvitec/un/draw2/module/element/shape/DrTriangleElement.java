/*
 * Models a triangle whose apex slides along the top edge of its bounds while the two base corners
 * stay at bottom-left and bottom-right. The outline is kept as three segments (apex to
 * bottom-left, then bottom-right, then back to apex), and the apex is exposed as one extra handle
 * whose state is a position from 0 to 1 across the bounds width, carried in a variation map under
 * key "p". Dragged or stored handle values are pinned to the top edge, turned into a position and
 * applied by rewriting all three segments, then refreshing segments and handles. Most handle
 * overrides check segmentCount() first and return a neutral value when the element is empty.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.HashMap;
import java.util.Map;

//-------------------------------------------------------------------------------
//! @brief 三角形素要素クラス
//!
//! 角度をもつ三角形のためのユーティリティを提供します.
//!
//-------------------------------------------------------------------------------
public class DrTriangleElement extends DrSegmentalShapeElement {
	
	//-------------------------------------------------------------------------------
	//# Members
	//-------------------------------------------------------------------------------
	// @name Constants
	// @{
	private static final String VARIATION_KEY_EXTRA_HANDLE_POSITION="p";
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドル位置を設定
	//! @param handlePosition ハンドル位置.
	//!
	//! 三角形の頂点の位置を接合境界幅に対する 0 から 1 の位置で設定します.
	//!
	//-------------------------------------------------------------------------------
	
	public void setExtraHandlePosition(float handlePosition){
		// Position 0 puts the apex over the left edge and 1 over the right; out-of-range input is
		// brought into 0 to 1 before use.
		float[] handlePositions;
		
		if(isDestroyed()){
			DrUtLogger.error(0,null);
		}
		else{
			// An element with no segments has no triangle to reshape, so the call only logs.
			if(segmentCount()==0){
				DrUtLogger.error(1,null);
			}
			else{
				handlePositions=DrUtMathUtility.tempFloatArray();
				handlePositions[0]=handlePosition;
				
				// A false result is logged but the adjusted value is still used, so the call never
				// aborts on a bad position.
				if(!DrUtMathUtility.adjustFloatValue(handlePositions, 0F, 1F, -1)){
					DrUtLogger.error(2,null);
				}
				handlePosition=handlePositions[0];
				
				// Uses the current segment bounds as the base, so the triangle keeps its width,
				// height and base corners and only the apex moves.
				applyHandlePosition(handlePosition, segmentBounds(), true, true);
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	//# Override: DrShapeElement
	//-------------------------------------------------------------------------------
	// MARK: - Override: DrShapeElement
	// @name Override: DrShapeElement
	// @{
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 変換による初期化
	//!
	//! @return 変換による初期化を行ったか
	//!
	//-------------------------------------------------------------------------------
	
	@Override
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY, float contentScale){
		return false;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 図形種別を所得
	//!
	//! @return 三角形に対応する図形種別
	//!
	//-------------------------------------------------------------------------------
	
	@Override protected DrShapeType shapeType_(){
		return DrShapeType.TRIANGLE;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 初回の自動的な編集状態遷移の可否
	//!
	//!
	//!
	//-------------------------------------------------------------------------------
	
	@Override protected boolean editOriginally_(){
		return false;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 塗りつぶし操作可否
	//!
	//! @return 塗りつぶし操作可否
	//!
	//-------------------------------------------------------------------------------
	
	@Override protected boolean isAbleToFill_(){
		return true;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief セグメント接合境界の適用
	//!
	//! @param[in] segmentBounds セグメント接合境界
	//! @param[in] segmentWidth セグメント接合境界の登録デバイスに対する基準幅
	//!
	//!
	//-------------------------------------------------------------------------------
	
	@Override
	protected void applySegmentBounds_(RectEx segmentBounds, float segmentWidth){
		// Skips the inherited bounds handling for an empty element, which has no outline to fit.
		if(segmentCount()!=0){
			super.applySegmentBounds_(segmentBounds,segmentWidth);
		}
	}
	
	
	@Override
	protected void applySegments_(){
	}
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドル数を所得()
	//!
	//! @return 追加ハンドル数()
	//!
	//-------------------------------------------------------------------------------
	
	@Override
	protected int extraHandleCount_(){
		// At most one extra handle exists, the apex; every index argument in the overrides below
		// is therefore ignored.
		return ((segmentCount()==0)?0:1);
	}
	
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントを所得(基準幅設定)
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//! @return 追加ハンドルポイント
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected PointF extraHandlePointAtIndex_(int index){
		// A point at Float.MAX_VALUE on both axes stands in for a handle when there are no
		// segments; otherwise the handle is the first segment's start, the apex.
		return ((segmentCount()==0)?IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE):handlePoint());
	}
	
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントを所得(バリエーション参照)
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//! @param[in] variation バリエーション
	//!
	//! @return 追加ハンドルポイント
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected PointF extraHandlePointAtIndex_(int index,Map<String,Number> variation){
		float handlePosition;
		PointF o_point=null;

		if(segmentCount()==0){
			o_point=IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}
		else{
			// A negative result is the marker from handlePositionFromVariation for a variation
			// lacking the "p" entry.
			handlePosition=handlePositionFromVariation(variation);
			if(handlePosition<0f){
				DrUtLogger.error(0,null);
				
				{
					// Falls back to the top-left corner of the bounds, the point position 0 would
					// also give.
					RectEx bounds=segmentBounds();
					
					o_point=IOSUtil.CGPointMake(bounds.x, bounds.y);
				}
			}
			else{
				// Example: bounds x 10, y 20, width 100 and position 0.25 give the point (35, 20).
				o_point=handlePointFromHandlePosition(handlePosition, segmentBounds());
			}
		}
		return o_point;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドル有効性を所得
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//! @return 追加ハンドル有効性
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected boolean extraHandleEnablementAtIndex_(int index){
		return segmentCount()==0 ? false : true;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルのバリエーションを所得
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//! @return バリエーション
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected Map<String,Number> extraHandleVariationAtIndex_(int index){
		// Rebuilds the variation from the apex's current x rather than from any stored value.
		return segmentCount()==0?null:variationFromHandlePosition(handlePosition());
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルのバリエーションを所得(ポイント参照)
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//! @param[in] point ポイント
	//!
	//! @return バリエーション
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected Map<String,Number> extraHandleVariationAtIndex_(int index,PointF point){
		PointF adjustedPoint;
		float handlePosition;
		
		if(segmentCount()==0){
			return null;
		}
		else{
			// The dragged point is first pinned to the top edge so the resulting position is
			// always taken along the bounds width.
			adjustedPoint=adjustHandlePoint(point, true);
			handlePosition=handlePositionFromHandlePoint(adjustedPoint, segmentBounds());
			
			return variationFromHandlePosition(handlePosition);
		}
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルのバリエーションを設定
	//!
	//! @param[in] variation バリエーション
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected void setExtraHandleVariation_(Map<String,Number> variation,int index){
		float handlePosition;
		
		if(segmentCount()!=0){
			// A variation without "p" is logged and leaves the shape as is.
			handlePosition=handlePositionFromVariation(variation);
			if(handlePosition<0f){
				DrUtLogger.error(0,null);
			}
			else if(handlePosition()!=handlePosition){
				applyHandlePosition(handlePosition, segmentBounds(), true, true);
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルのバリエーションの同一性をチェック
	//!
	//! @param[in] variation0 バリエーション0
	//! @param[in] variation1 バリエーション1
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//! @return バリエーションの同一性
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected boolean checkEqualityOfExtraHandleVariation(Map<String,Number> variation0,Map<String,Number> variation1,int index){
		float handlePosition0,handlePosition1;
		boolean o_result=false;
		
		// Both variations must carry a "p" entry; if either lacks it the result is false even when
		// both are empty.
		handlePosition0=handlePositionFromVariation(variation0);
		if(handlePosition0<0f){
			DrUtLogger.error(0,null);
		}
		else{
			handlePosition1=handlePositionFromVariation(variation1);
			if(handlePosition1<0f){
				DrUtLogger.error(1,null);
			}
			else{
				// Positions are compared with checkEquality at the same precision argument of 5
				// used for points and adjustments elsewhere here.
				o_result=DrUtMathUtility.checkEquality(handlePosition0, handlePosition1, 5);
			}
		}
		
		return o_result;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルの移動を認識
	//!
	//! @param[in] index 追加ハンドルのインデックス
	//! @param[in] newCenterPoint 新しい中心ポイント
	//! @param[in] oldCenterPoint 古い中心ポイント
	//!
	//! @return 移動を認識したか
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected boolean checkMovementOfExtraHandleAtIndex_(int index,PointF newCenterPoint,PointF oldCenterPoint){
		// Reports movement only when segments exist and the two centre points are not equal under
		// checkEquality with precision 5.
		return segmentCount()==0 ? false : DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5)?false:true;
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントを評価()
	//!
	//! 追加ハンドルの中心ポイントを編集中のコンテンツ範囲内に調節します.
	//!
	//! @param[in] centerPoint 中心ポイント()
	//! @param[in] index 追加ハンドルのインデックス()
	//!
	//! @return 調節された追加ハンドルポイント()
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected PointF evaluateExtraHandlePoint_(PointF centerPoint,int index){
		// Pins the point to the top edge without logging, since points outside the edge are
		// expected while dragging.
		return segmentCount()==0?centerPoint:adjustHandlePoint(centerPoint, false);
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief ポイントの評価を取り消し()
	//!
	//! 有効でない追加ハンドルのインデックスが通知されます.
	//!
	//! @param[in] index 有効でない追加ハンドルのインデックス()
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected void cancelEvaluationOfExtraHandleAtIndex_(int index){
		super.cancelEvaluationOfExtraHandleAtIndex_(index);
	}
	
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルドラッグ中のバリエーションの常時編集を適用するかを所得()
	//!
	//! 追加ハンドルのドラッグ中からバリエーションの編集操作を行う場合は YES.
	//!
	//! @return 追加ハンドルドラッグ中のバリエーションの常時編集を適用するか()
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected boolean editExtraHandleWithVariationAlways_(){
		return false;
	}
	
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントを適用(基準幅設定)
	//!
	//! @param[in] handlePoint 追加ハンドルポイント
	//! @param[in] index 追加ハンドルのインデックス
	//!
	//! @return 追加ハンドルの変更の有無
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected boolean applyExtraHandlePoint_(PointF handlePoint,int index){
		boolean o_result=false;
		
		if(segmentCount()!=0){
			// The point is pinned to the top edge, then converted to a position against the same
			// bounds the segments are rebuilt from.
			float handlePosition=handlePositionFromHandlePoint(adjustHandlePoint(handlePoint, true),segmentBounds());
			
			// Returns true only when the segments were rewritten, so an unchanged apex reports no
			// change to the caller.
			if(handlePosition()!=handlePosition){
				applyHandlePosition(handlePosition, segmentBounds(), true, true);
				o_result=true;
			}
		}
		return o_result;
	}
	
	
	//! @name Handling Identification
	//! @{
	//-------------------------------------------------------------------------------
	//!
	//! @brief ポイントを含む判定
	//!
	//! @param[in] point ポイント
	//!
	//! @return ポイントを含むか
	//!
	//-------------------------------------------------------------------------------
	
	@Override protected boolean containsPoint_(PointF point){
		return false;
	}
	
	//! @}
	
	//! @name Making Highlight
	//! @{
	//-------------------------------------------------------------------------------
	//!
	//! @brief ハイライトパスを所得(セグメント接合境界設定)
	//!
	//! @param[in] segmentBounds セグメント接合境界
	//! @param[in] segmentWidth セグメント接合境界の登録デバイスに対する基準幅
	//!
	//! @return ハイライトパス
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float segmentWidth){
		return ((segmentCount()==0)?null:super.highlightPathWithSegmentBounds_(segmentBounds,segmentWidth));
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントに対するハイライト範囲を所得()
	//!
	//! 省略した場合 -highlightRect が使用されます。
	//!
	//! @param[in] handlePoint 追加ハンドルポイント()
	//! @param[in] index 追加ハンドルのインデックス()
	//!
	//! @return ハイライト範囲()
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected RectEx highlightRectWithExtraHandlePoint_(PointF handlePoint,int index){
		// The apex never leaves the top edge, so the triangle for any handle point stays within
		// the current segment bounds.
		return segmentBounds();
	}
	
	// @}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 追加ハンドルポイントに対するハイライトパスを所得()
	//!
	//! 省略した場合 -highlightRect の範囲の矩形が使用されます。
	//!
	//! @param[in] handlePoint 追加ハンドルポイント()
	//! @param[in] index 追加ハンドルのインデックス()
	//!
	//! @return ハイライトパス()
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected Path highlightPathWithExtraHandlePoint_(PointF handlePoint,int index){
		PointF adjustedPoint;
		PointF upperPoint, leftPoint, rightPoint;
		
		if(segmentCount()==0){
			return null;
		}
		else{
			// Builds the outline the triangle would have with the apex at this point, using fresh
			// points, so the element's segments are not touched.
			adjustedPoint=adjustHandlePoint(handlePoint, true);
			upperPoint=new PointF();leftPoint=new PointF();rightPoint=new PointF();
			
			checkSegmentPointsWithBaseBounds(segmentBounds(), handlePositionFromHandlePoint(adjustedPoint, segmentBounds()), upperPoint, leftPoint, rightPoint);
			
			Path outerPath= Path.create();
			outerPath.moveTo(upperPoint.x,upperPoint.y);
			outerPath.lineTo(leftPoint.x, leftPoint.y);
			outerPath.lineTo(rightPoint.x,rightPoint.y);
			// The fourth line returns to the apex, closing the path explicitly.
			outerPath.lineTo(upperPoint.x,upperPoint.y);
			
			return outerPath;
		}
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief 変換する図形パスを所得
	//!
	//! @return 変換する図形パス
	//!
	//-------------------------------------------------------------------------------
	@Override
	protected Path replacementPath_(){
		return null;
	}
	
	
	//! @}
	
	//! @name Handling Resources
	//! @{
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief リソースの解放
	//!
	//-------------------------------------------------------------------------------
	@Override protected void destroy_(){
		super.destroy_();
	}
	
	//! @}
	
	//-------------------------------------------------------------------------------
	//# Methods: Initializing
	//-------------------------------------------------------------------------------
	// MARK: - Methods: Initializing
	//! @name Methods: Initializing
	//! @{
	//-------------------------------------------------------------------------------
	//!
	//! @brief セグメントにより図形をもつ空の素要素モデルを生成
	//!
	//! @param[in] family ファミリモデル
	//!
	//! @return 素要素モデル
	//!
	//-------------------------------------------------------------------------------
	public static IModel newEmptyTriangleElementModelWithFamily(IModel family){
		// Same flow as the simple-shape model factory but tagged TRIANGLE under property name "t".
		IModel model=DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
		if(model!=null){
			DrAcModel.setIntPropertyForName("t", DrShapeType.TRIANGLE, model);
		} else {
			DrUtLogger.error(0,null);
		}
		return model;
	}
	//-------------------------------------------------------------------------------
	//!
	//! @brief 基準接合境界から図形を生成し、登録(初期ハンドルポイント設定)
	//!
	//! @param[in] baseBounds 基準接合境界
	//! @param[in] handlePosition 初期ハンドル位置
	//! @param[in] simplePenStyle ペンスタイル
	//! @param[in] family ファミリモデル
	//! @param[in] context モジュールコンテキスト
	//! @param[in] editContext 編集コンテキスト
	//!
	//! @return 素要素インスタンス
	//!
	//-------------------------------------------------------------------------------
	public static DrTriangleElement newTriangleElementWithBaseBounds(RectEx baseBounds,float handlePosition,DrStSimplePenStyle simplePenStyle,IModel family,DrModuleContext context,DrEditContext editContext){
		IModel model;
		DrTriangleElement triangleElement=null;
		float[] handlePositions;
		
		// Non-finite bounds or a negative width or height are logged and yield null; zero width or
		// height passes.
		if(!DrUtMathUtility.checkFiniteRect(baseBounds)){
			DrUtLogger.error(0,null);
		}
		else if(baseBounds.width<0f||baseBounds.height<0f){
			DrUtLogger.error(1,null);
		}
		else{
			handlePositions=DrUtMathUtility.tempFloatArray();
			handlePositions[0]=handlePosition;
			
			// Out-of-range start positions are adjusted into 0 to 1 instead of rejected; a false
			// result is only logged.
			if(!DrUtMathUtility.adjustFloatValue(handlePositions, 0F, 1F, -1)){
				DrUtLogger.error(2,null);
			}
			handlePosition=handlePositions[0];
			
			model=null;
			// Without a family the element is initialized with a null model, as in the
			// simple-shape factory.
			if(family!=null){
				model=DrTriangleElement.newEmptyTriangleElementModelWithFamily(family);
			}
			
			triangleElement=(DrTriangleElement)new DrTriangleElement().initWithModel(model, context, null);
			triangleElement.setPenStyle(simplePenStyle);
			
			// Segments must be built after initWithModel and setPenStyle because
			// constructWithBaseBounds creates them from model().
			triangleElement.constructWithBaseBounds(baseBounds, handlePosition);
			
			if(editContext!=null){
				triangleElement.editWithContext(editContext);
			}
		}
		return triangleElement;
	}
	//-------------------------------------------------------------------------------
	//!
	//! @brief 基準接合境界から三角形を構築(ハンドルポイント設定)
	//!
	//! @param[in] baseBounds 基準接合境界
	//! @param[in] handlePosition ハンドル位置
	//!
	//!
	//-------------------------------------------------------------------------------
	
	private void constructWithBaseBounds(RectEx baseBounds,float handlePosition){
		PointF upperPoint, leftPoint, rightPoint;
		DrSgSegment segment;
		
		upperPoint=new PointF();leftPoint=new PointF();rightPoint=new PointF();
		// Example: bounds (10, 20, 100, 50) with position 0.25 give apex (35, 20), left (10, 70)
		// and right (110, 70).
		checkSegmentPointsWithBaseBounds(baseBounds, handlePosition, upperPoint, leftPoint, rightPoint);
		
		segment=DrSgSegment.newSegmentWithFamily(model());
		// Only the first segment gets both endpoints; the second and third receive a single point
		// each, the right corner and then the apex again.
		segment.setLine(upperPoint, leftPoint);
		addSegment(segment);
		
		segment=DrSgSegment.newSegmentWithFamily(model());
		segment.setLine(rightPoint);
		addSegment(segment);
		
		segment=DrSgSegment.newSegmentWithFamily(model());
		segment.setLine(upperPoint);
		addSegment(segment);
		
		// Segments are updated before the extra handles so the handle is read from the finished
		// outline.
		updateSegments();
		updateExtraHandles();
	}
	
	//! @}
	
	//-------------------------------------------------------------------------------
	//# Private Methods
	//-------------------------------------------------------------------------------
	// MARK: - Private Methods
	//! @name Handling Model Datas
	//! @{
	//-------------------------------------------------------------------------------
	//! @brief ハンドルポイントを所得
	//!
	//! @return ハンドルポイント
	//!
	//-------------------------------------------------------------------------------
	
	private PointF handlePoint(){
		// Precondition: at least one segment exists; callers check segmentCount() before reaching
		// this.
		return segmentAtIndex(0).startPoint();
	}
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドル位置を所得
	//!
	//! @return ハンドル位置
	//!
	//-------------------------------------------------------------------------------

	private float handlePosition(){
		// Converts the apex x back to a fraction of the current segment bounds width, the inverse
		// of handlePointFromHandlePosition.
		return handlePositionFromHandlePoint(handlePoint(), segmentBounds());
	}
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドルポジションを適用(基準接合境界設定)
	//!
	//! @param[in] handlePosition ハンドルポジション
	//! @param[in] baseBounds 基準接合境界
	//! @param[in] updateSegments セグメント更新を行う場合は YES
	//! @param[in] updateExtraHandles 追加ハンドル更新を行う場合は YES
	//!
	//!
	//-------------------------------------------------------------------------------
	private void applyHandlePosition(float handlePosition,RectEx baseBounds,boolean updateSegments,boolean updateExtraHandles){
		// Assumes the three-segment layout created by constructWithBaseBounds, since segments 0, 1
		// and 2 are rewritten in place.
		PointF upperPoint, leftPoint, rightPoint;
		DrSgSegment segment;
		
		upperPoint=new PointF();leftPoint=new PointF();rightPoint=new PointF();
		checkSegmentPointsWithBaseBounds(baseBounds, handlePosition, upperPoint, leftPoint, rightPoint);
		
		segment=segmentAtIndex(0);
		segment.setLine(upperPoint, leftPoint);
		
		segment=segmentAtIndex(1);
		segment.setLine(rightPoint);
		
		segment=segmentAtIndex(2);
		segment.setLine(upperPoint);
		
		// Segments are refreshed before extra handles, matching constructWithBaseBounds, so the
		// handle reflects the new apex.
		if(updateSegments){
			updateSegments();
		}
		if(updateExtraHandles){
			updateExtraHandles();
		}
	}
	
	//-------------------------------------------------------------------------------
	//!
	//! @brief ハンドルポイントを調節(エラー通達指定)
	//!
	//! @param[in] handlePoint ハンドルポイント
	//! @param[in] logError エラーを出す場合は YES
	//!
	//! @return 調節されたハンドルポイント
	//!
	//-------------------------------------------------------------------------------
	private PointF adjustHandlePoint(PointF handlePoint,boolean logError){
		PointF handlePoint1;
		RectEx segmentBounds1;
		
		// Works on a copy, so the caller's point is never moved.
		handlePoint1=new PointF(handlePoint.x,handlePoint.y);
		
		{
			RectEx segmentBounds=segmentBounds();
			
			// A rectangle of zero height on the top edge of the bounds; adjusting into it pins the
			// point to that edge between its left and right ends.
			segmentBounds1=new RectEx(segmentBounds.x, segmentBounds.y, segmentBounds.width, 0f);
		}
		// The point is still returned after a failed adjustment; logError only decides whether the
		// failure is logged.
		if(!DrUtMathUtility.adjustPoint(handlePoint1, segmentBounds1, 5)){
			if(logError){
				DrUtLogger.error(0,null);
			}
		}
		return handlePoint1;
	}
	//! @}
	
	//! @name Handling Geometry
	//! @{
	//-------------------------------------------------------------------------------
	//! @brief 基本接合境界からセグメントポイントを所得
	//!
	//! @param[in] baseBounds 基本接合境界
	//! @param[in] handlePosition ハンドル位置
	//! @param[out] outUpperPoint 上部ポイント
	//! @param[out] outLeftPoint 左下部ポイント
	//! @param[out] outRightPoint 右下部ポイント
	//!
	//-------------------------------------------------------------------------------
	
	private static void checkSegmentPointsWithBaseBounds(RectEx baseBounds, float handlePosition, PointF outUpperPoint, PointF outLeftPoint, PointF outRightPoint){
		
		// The apex lies on the top edge; the two base corners sit on the bottom edge at the left
		// and right extremes.
		outUpperPoint.set(handlePointFromHandlePosition(handlePosition, baseBounds));
		
		outLeftPoint.set(IOSUtil.CGRectGetMinX(baseBounds),IOSUtil.CGRectGetMaxY(baseBounds));
		
		outRightPoint.set(IOSUtil.CGRectGetMaxX(baseBounds),IOSUtil.CGRectGetMaxY(baseBounds));
	}
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドルポジションからハンドルポイントを所得
	//!
	//! @param[in] handlePosition ハンドルポジション
	//!
	//! @return ハンドルポイント
	//!
	//-------------------------------------------------------------------------------
	private static PointF handlePointFromHandlePosition(float handlePosition,RectEx bounds){
		// Linear map from position to x, y fixed at the top edge; position 0 gives bounds.x and 1
		// gives bounds.x + width.
		return new PointF(bounds.x+(bounds.width*handlePosition),bounds.y);
	}
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドルポイントからハンドルポジションを所得
	//!
	//! @param[in] handlePoint ハンドルポイント
	//!
	//! @return ハンドルポジション
	//!
	//-------------------------------------------------------------------------------
	private static float handlePositionFromHandlePoint(PointF handlePoint,RectEx bounds){
		float handlePosition;
		float minX, maxX;
		float[] values;
		
		minX=IOSUtil.CGRectGetMinX(bounds);
		maxX=IOSUtil.CGRectGetMaxX(bounds);
		values=DrUtMathUtility.tempFloatArray();
		values[0]=handlePoint.x;
		
		// Brings x into the bounds' horizontal range first and writes it back into the point
		// passed in, so the caller's point is modified.
		if(!DrUtMathUtility.adjustFloatValue(values, minX, maxX,5)){
			DrUtLogger.error(0,null);
		}
		handlePoint.x=values[0];
		
		handlePosition=0f;
		// Zero-width bounds make every x equal, so the division is skipped and the position stays
		// 0 rather than dividing by zero.
		if(minX!=maxX){
			// Example: x 35 with minX 10 and maxX 110 gives (35 - 10) / 100 = 0.25.
			handlePosition=(handlePoint.x-minX)/(maxX-minX);
			values[0]=handlePosition;
			
			if(!DrUtMathUtility.adjustFloatValue(values, 0F, 1F, 5)){
				DrUtLogger.error(1,null);
			}
			handlePosition=values[0];
		}
		
		return handlePosition;
	}
	
	//-------------------------------------------------------------------------------
	//! @brief ハンドルポジションからバリエーションを所得
	//!
	//! @param[in] handlePosition ハンドルポジション
	//!
	//! @return バリエーション
	//!
	//-------------------------------------------------------------------------------
	private static HashMap<String,Number> variationFromHandlePosition(float handlePosition){
		HashMap<String,Number> variation=new HashMap<String,Number>();
		
		// Out-of-range positions produce an empty map, which handlePositionFromVariation later
		// reads as missing.
		if(handlePosition>=0f&&handlePosition<=1f){
			variation.put(VARIATION_KEY_EXTRA_HANDLE_POSITION, handlePosition);
		}
		return variation;
	}
	
	//-------------------------------------------------------------------------------
	//! @brief バリエーションからハンドルポジションを所得
	//!
	//! @param[in] variation バリエーション
	//!
	//! @return ハンドルポジション
	//!
	//-------------------------------------------------------------------------------
	private static float handlePositionFromVariation(Map<String,Number> variation){
		Number handlePositionNumber;
		float handlePosition;
		
		// -1 marks a missing "p" entry; callers test for a negative value to detect it.
		handlePosition=-1f;
		handlePositionNumber=variation.get(VARIATION_KEY_EXTRA_HANDLE_POSITION);
		
		if(handlePositionNumber!=null){
			handlePosition=handlePositionNumber.floatValue();
			float[] values=DrUtMathUtility.tempFloatArray();
			values[0]=handlePosition;
			// A present value is brought into 0 to 1, so only the missing case returns a negative
			// value.
			if(!DrUtMathUtility.adjustFloatValue(values, 0F, 1F, -1)){
				DrUtLogger.error(0,null);
			}
			handlePosition=values[0];
		}
		
		return handlePosition;
	}
	//! @}
}
