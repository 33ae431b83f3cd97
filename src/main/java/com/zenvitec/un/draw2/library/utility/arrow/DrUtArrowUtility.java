/*
 * Builds the outline points for the end of an arrow stroke, either a rounded butt or a hat-shaped
 * head, and works out where the stroke line should stop so it meets those ends. Each head is first
 * laid out in local coordinates with its base at the origin and its tip on the positive x axis. A
 * matrix then moves the head to the stroke's end point and rotates it using the direction of the
 * preceding point. headTipFromStartPoint repeats that transform for the tip alone.
 * checkPointsForStartHeadTip and the two width adjusters work back from the two tips: they cap the
 * line width and split the gap between the tips so the heads do not overlap.
 */
package com.zenvitec.un.draw2.library.utility.arrow;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle.DrStArrowHeadType;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;

/**
 *	矢印ストローク用ヘッド/テイル処理
 */
public class DrUtArrowUtility
{
	// テイルのパスの長さ/描画部分の長さを保持する比率
	static final float PRESERVED_PATH_LENGTH_RATIO = 2.0f;

	////////////////////////////////////////////////////////////////////////////////
	/** @name 初期化
	 */
	///@{

	/**
	 * コンストラクタ
	 */
	private DrUtArrowUtility(){

	}

	///@}
	////////////////////////////////////////////////////////////////////////////////
	/** @name ヘッド生成
	 */
	///@{

	/**
	 * Generates head path to array. 矢印ヘッドのパス(左上カーブ → 左下カーブ → 中央下) [a] --- [b]
	 *                                                                            | --- |
	 *                                                                                [c]
	 *
	 * @param pPointArray ヘッドパスを生成する配列
	 * @param startPoint point before the head base point
	 * @param endPoint head base point of stroke
	 * @param headType  type of Head
	 * @param width    line width
	 * @param headLengthRatio 線の幅 に対するヘッドの長さの比率
	 * @return true if succeed, otherwise false.
	 */
	public static boolean addHeadPointsToArray(	final PointArray pPointArray,
												final PointF startPoint,
												final PointF endPoint,
												final DrStArrowHeadType headType,
												final float width,
												final float headLengthRatio) {
		// This is only scratch output for the tip; callers that need the tip position use the
		// seven-argument overload.
		final PointF headTip = IOSUtil.CGPointZero();
		return DrUtArrowUtility.addHeadPointsToArray(	pPointArray,
														startPoint,
														endPoint,
														headType,
														width,
														headLengthRatio,
														headTip);
	}

	/**
	 * Generates head path to array. 矢印ヘッドのパス(左上カーブ → 左下カーブ → 中央下) [a] --- [b]
	 *                                                                            | --- |
	 *                                                                                [c]
	 *
	 * @param pPointArray
	 *            path to create head
	 * @param startPoint
	 *            point before the head base point
	 * @param endPoint
	 *            head base point of stroke
	 * @param headType
	 *            type of Head
	 * @param width
	 *            line width
	 * @param headLengthRatio
	 *            線の幅 に対するヘッドの長さの比率
	 * @param pHeadTipPoint output
	 *            position of head tip point [c]
	 * @return true if succeed, otherwise false.
	 */
	public static boolean addHeadPointsToArray( final PointArray pPointArray,
												final PointF startPoint,
												final PointF endPoint,
												final DrStArrowHeadType headType,
												final float width,
												final float headLengthRatio,
												final PointF pHeadTipPoint) {

		// The order of these checks sets the logged error codes 0 to 3. On any false return,
		// including an unknown head type, nothing has been appended and pHeadTipPoint is
		// unchanged.
		if (DrAcPointArray.checkPointArray(pPointArray) == false) {
			DrUtLogger.error(0, null);
			return false;
		}

		if ( !DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(1, null);
			return false;
		}

		if (headLengthRatio <= 0) {
			DrUtLogger.error(2, null);
			return false;
		}

		if ( (width <= 0) || (IOSUtil.isfinite(width) == false) ) {
			DrUtLogger.error(3, null);
			return false;
		}

		// ₋₋₋ 基点からstartPointまでの角度を求める ₋₋₋
		// 基点 : ただしく矢印ヘッドの形状がパス座標(0,0)に向くように変換するため、 基点(0,0) と、基点左上
		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋

		final float baseX = endPoint.x;
		final float baseY = endPoint.y;

		// The start point is shifted so the head base sits at the origin, which means the angle
		// below is measured around the base.
		final PointF basePointA = IOSUtil.CGPointZero;

		final PointF tempPointB = IOSUtil.copy( startPoint );

		tempPointB.x -= baseX;
		tempPointB.y -= baseY;

		// ₋₋₋ 基点(0,0)から基点左上(10,0)までの角度が0度なので、その子の関係を保持 ₋₋₋
		final float  angleBasePointA = 180;	// 逆向きにして三角関数を反映
		// This is the angle at the origin between the +x axis, given by (10,0), and the direction
		// to the start point. Subtracting 180 reverses it, so the local +x axis, where the tip
		// lies, runs from the start point through the base.
		final float  rotateAngle = DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(10,0),
																	basePointA,
																	tempPointB);

		// ₋₋₋ パス作成で利用するための座標変換行列の作成 ₋₋₋
		final Matrix   affineTransform = IOSUtil.CGAffineTransformMakeTranslation(baseX, baseY);

		// baseX,baseY を基準にします
		if(	DrUtMathUtility.checkEquality(rotateAngle, 180, 5)==false ) {
			// 線の角度を基準に矢印ヘッドを回転する。基点である baseX,baseY を基準に回転する
			// 180度の回転の場合、回転の意味はないので、マルチプルを実行しない。
			affineTransform.preRotate(rotateAngle - angleBasePointA);
		}

		// The head length scales with the line width, so width 2 and ratio 3 give 6; only the hat
		// head uses it.
		final float headLength = width * headLengthRatio;
		// The add helpers set this tip in local coordinates, and it then goes through the same
		// matrix as the points so it lands on the drawn tip.
		final PointF headTip = IOSUtil.CGPointZero(); // この段階ではbaseX,baseYの位置にあることを意味

		switch( headType ){
			case NONE:
				// サイドに線幅を含む長さのある四角形
				DrUtArrowUtility.addNonePointsToArray( pPointArray,
														headTip,
														width);

				break;

			case HAT:
				DrUtArrowUtility.addHatPointsToArray( 	pPointArray,
														headTip,
														width,
														headLength);
				break;

			default:
				DrUtLogger.error(4, null);
				return false;
		}

		// 平行移動・回転が必要の場合だけマルチプル
		if( IOSUtil.CGAffineTransformIsIdentity(affineTransform) ==false ){
			// 片端の基準点からの移動を追加
			DrAcPointArray.applyTransform(affineTransform, pPointArray);

			headTip.set(IOSUtil.CGPointApplyAffineTransform(headTip, affineTransform));
		}

		// 引数出力(ライン描画終了位置)
		pHeadTipPoint.set(headTip);

		return true;
	}

	/**
	 * Calculate Head tip point from start point.
	 *
	 * @param startPoint point before the head base point
	 * @param endPoint head base point of stroke
	 * @param headType the type of head
	 * @param lineWidth the width of line
	 * @param headLengthRatio the ratio of head length
	 * @return the tip point of head
	 */
	public static PointF headTipFromStartPoint(	final PointF startPoint,
												final PointF endPoint,
												final DrStArrowHeadType headType,
												final float lineWidth,
												final float headLengthRatio) {
		// This repeats the transform of addHeadPointsToArray but maps only the local tip, so for
		// the same inputs it matches the pHeadTipPoint that method reports. headLengthRatio is
		// only validated, because neither tip depends on head length. Every failure returns
		// (Float.MAX_VALUE, Float.MAX_VALUE), which callers must check for.
		PointF tip;

		if ( !DrUtMathUtility.checkFinitePoint(startPoint) || !DrUtMathUtility.checkFinitePoint(endPoint)) {
			DrUtLogger.error(0, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		if (headLengthRatio <= 0) {
			DrUtLogger.error(1, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		if ( (lineWidth <= 0) || (IOSUtil.isfinite(lineWidth) == false) ) {
			DrUtLogger.error(2, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// ₋₋₋ 基点からstartPointまでの角度を求める ₋₋₋
		// 基点 : ただしく矢印ヘッドの形状がパス座標(0,0)に向くように変換するため、 基点(0,0) と、基点左上
		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋

		final float baseX = endPoint.x;
		final float baseY = endPoint.y;

		final PointF basePointA = IOSUtil.CGPointZero;

		final PointF tempPointB = IOSUtil.copy( startPoint );

		tempPointB.x -= baseX;
		tempPointB.y -= baseY;

		// ₋₋₋ 基点(0,0)から基点左上(10,0)までの角度が0度なので、その子の関係を保持 ₋₋₋
		final float  angleBasePointA = 180;	// 逆向きにして三角関数を反映
		final float  rotateAngle = DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(10,0),
				basePointA,
				tempPointB);

		// ₋₋₋ パス作成で利用するための座標変換行列の作成 ₋₋₋
		final Matrix affineTransform = IOSUtil.CGAffineTransformMakeTranslation(baseX, baseY);

		// baseX,baseY を基準にします
		if (DrUtMathUtility.checkEquality(rotateAngle, 180, 5) == false)
		{
			// 線の角度を基準に矢印ヘッドを回転する。基点である baseX,baseY を基準に回転する
			// 180度の回転の場合、回転の意味はないので、マルチプルを実行しない。
			affineTransform.preRotate(rotateAngle - angleBasePointA);
		}

		// These tips must stay equal to the headTip values set by addNonePointsToArray and
		// addHatPointsToArray, otherwise the two public methods would disagree.
		switch( headType ){
		case NONE:
			// サイドに線幅を含む長さのある四角形
			tip = getNoneHeadTipFromLineWidth(lineWidth);
			break;

		case HAT:
			tip = getHatHeadTipFromLineWidth(lineWidth);
			break;

		default:
			DrUtLogger.error(3, null);
			return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
		}

		// 平行移動・回転が必要の場合だけマルチプル
		if( IOSUtil.CGAffineTransformIsIdentity(affineTransform) ==false ){
			tip = IOSUtil.CGPointApplyAffineTransform(tip, affineTransform);
		}

		return tip;
	}

	/**
	 * Given both head tips, this finds where the visible line starts and ends. Both points lie on
	 * the segment from startHeadTip toward endHeadTip, and each is set back from its own tip by
	 * that head's tip ratio times the adjusted width. Results go into pStartPoint and pEndPoint;
	 * on any validation failure the method returns without touching them.
	 */
	public static void checkPointsForStartHeadTip(final PointF startHeadTip,
			final DrStArrowHeadType startHeadType,
			final PointF endHeadTip,
			final DrStArrowHeadType endHeadType,
			final float lineWidth,
			final float headLengthRatio,
			final PointF pStartPoint,
	  final PointF pEndPoint)
	{

		if (!DrUtMathUtility.checkFinitePoint(startHeadTip) || !DrUtMathUtility.checkFinitePoint(endHeadTip) ) {
			DrUtLogger.error(0, null);
			return;
		}

		if ( (lineWidth <= 0) || (IOSUtil.isfinite(lineWidth) == false) ) {
			DrUtLogger.error(1, null);
			return;
		}

		if (headLengthRatio <= 0) {
			DrUtLogger.error(2, null);
			return;
		}

		// When the tips coincide under checkEquality with tolerance 5 there is no direction to
		// measure, so both outputs are set to the tips themselves.
		if (DrUtMathUtility.checkEquality(startHeadTip, endHeadTip, 5)) {
			pStartPoint.set(startHeadTip);
			pEndPoint.set(endHeadTip);
			return;
		}

		// ₋₋₋ 基点からendHeadTipまでの角度を求める ₋₋₋
		// 基点 : ただしく矢印ヘッドの形状がパス座標(0,0)に向くように変換するため、 基点(0,0) と、基点左上
		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋

		final float baseX = startHeadTip.x;
		final float baseY = startHeadTip.y;

		final PointF basePointA = IOSUtil.CGPointZero;

		final PointF tempPointB = IOSUtil.copy( endHeadTip );

		tempPointB.x -= baseX;
		tempPointB.y -= baseY;

		// ₋₋₋ 基点(0,0)から基点左上(10,0)までの角度が0度なので、その子の関係を保持 ₋₋₋
		final float  angleBasePointA = 0;
		final float  rotateAngle = DrUtMathUtility.angleInDegreesMadeByPoints(IOSUtil.CGPointMake(10,0),
		                                                                      basePointA,
		                                                                      tempPointB) - angleBasePointA;

		// ₋₋₋ パス作成で利用するための座標変換行列の作成 ₋₋₋
		final Matrix affineTransform = IOSUtil.CGAffineTransformMakeTranslation(baseX, baseY);

		// baseX,baseY を基準にします
		if( DrUtMathUtility.checkEquality(rotateAngle, 0, 5)==false ) {
			// 線の角度を基準に回転する。基点である baseX,baseY を基準に回転する
			// 0度の場合、回転の意味はないので、マルチプルを実行しない。
			affineTransform.preRotate(rotateAngle);
		}

		// The relative pair, the origin and the shifted end tip, has the same distance as the real
		// tips, so the width cap comes out the same. A result of 0, from coincident tips or an
		// unknown head type, stops the method here.
		final float  adjustedLineWidth = adjustLineWidthForStartHeadTip( basePointA, startHeadType, tempPointB, endHeadType, lineWidth, headLengthRatio );

		if( adjustedLineWidth <= 0 ){
			DrUtLogger.error(3, null);
			return;
		}

		float  startLength = 0; // 開始時のTipPointの長さ
		float  endLength = 0;	// 終了時のTipPointの長さ

		// --- 開始時のTipPointの長さを取得 ---
		switch ( startHeadType ) {
		case NONE:
			startLength = getNoneHeadTipDistanceRatio() * adjustedLineWidth;
			break;

		case HAT:
			startLength = getHatHeadTipDistanceRatio() * adjustedLineWidth;
			break;

		default:
			DrUtLogger.error(4, null);
			return;
		}

		// --- 終了時のTipPointの長さを取得 ---
		switch( endHeadType ) {
		case NONE:
			endLength = getNoneHeadTipDistanceRatio() * adjustedLineWidth;
			break;

		case HAT:
			endLength = getHatHeadTipDistanceRatio() * adjustedLineWidth;
			break;

		default:
			DrUtLogger.error(5, null);
			return;
		}

		float startPointX, endPointX;
		// Worked example for the split below: two hats with adjusted width 1 give lengths of
		// 2.8660254 each. A distance of 4 is less than their sum of 5.732, so both points fall at
		// x = 4 × 2.866 / 5.732 = 2. A distance of 10 gives start 2.866 and end 7.134.
		final float distance = (float)Math.sqrt(tempPointB.x * tempPointB.x + tempPointB.y * tempPointB.y);
		if( startLength + endLength > distance ){

			// 開始時と、終了時の長さを配分
			startPointX = distance * startLength / (startLength + endLength);
			endPointX = startPointX;
		} else {
			startPointX = startLength;
			endPointX = distance - endLength;
		}

		// Both points lie on the local x axis, so mapping them through the matrix places them on
		// the real segment between the tips.
		IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(startPointX, 0), affineTransform, pStartPoint);
		IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointMake(endPointX, 0), affineTransform, pEndPoint);
	}

	/**
	 * ヘッドが存在する場合、ペンの大きさに対してあまりに線が短い場合、線を細くする処理
	 *
	 * @param startHeadPoint
	 * @param endHeadPoint
	 * @param width
	 * @return
	 */
	public static float adjustLineWidthForStartHeadPoint(final PointF startHeadPoint,
														final PointF endHeadPoint,
														final float width){
		// On invalid input the width is returned unchanged, and it becomes 0 when the points
		// coincide. Otherwise the result is the smaller of the width and the distance divided by
		// PRESERVED_PATH_LENGTH_RATIO: a distance of 10 with width 8 gives 5, while width 3 stays
		// 3.
		float adjustedWidth = width;

		if ( !DrUtMathUtility.checkFinitePoint(startHeadPoint) || !DrUtMathUtility.checkFinitePoint(endHeadPoint)) {
			DrUtLogger.error(0, null);
			return adjustedWidth;
		}

		if ( (width <= 0) || (IOSUtil.isfinite(width) == false) ) {
			DrUtLogger.error(1, null);
			return adjustedWidth;
		}

		if(	DrUtMathUtility.checkEquality(startHeadPoint, endHeadPoint, 5) ){
			adjustedWidth = 0;
		}else {

			// 開始(終了)互いのヘッド幅に合わせて2とする
			final float  minWidth = DrUtPathUtility.getDistanceBetweenPoints(startHeadPoint, endHeadPoint) / PRESERVED_PATH_LENGTH_RATIO;
			if( !(minWidth > adjustedWidth) ){
				adjustedWidth = minWidth;
			}
		}

		return adjustedWidth;
	}

	public static float adjustLineWidthForStartHeadTip(final PointF startHeadTip,
														final DrStArrowHeadType startHeadType,
														final PointF endHeadTip,
														final DrStArrowHeadType endHeadType,
														final float lineWidth,
														final float headLengthRatio){
		// 開始時と終了時<ヘッドの先端>重複しあわないで、線があるように
		float  adjustedWidth = lineWidth;

		if ( !DrUtMathUtility.checkFinitePoint(startHeadTip) || !DrUtMathUtility.checkFinitePoint(endHeadTip)) {
			DrUtLogger.error(0, null);
			return adjustedWidth;
		}

		if ( (lineWidth <= 0) || (IOSUtil.isfinite(lineWidth) == false) ) {
			DrUtLogger.error(1, null);
			return adjustedWidth;
		}

		if (headLengthRatio <= 0) {
			DrUtLogger.error(2, null);
			return adjustedWidth;
		}

		if(	DrUtMathUtility.checkEquality(startHeadTip, endHeadTip, 5) ){
			adjustedWidth = 0;
		}else {
			float  additionalLengthRatio = PRESERVED_PATH_LENGTH_RATIO; // テイルのパスの長さ/描画部分の長さを保持する比率
			// 対象のヘッドによって比率を加算
			switch( startHeadType ){
			case NONE:
				additionalLengthRatio += getNoneHeadTipDistanceRatio();
				break;

			case HAT:
				additionalLengthRatio += getHatHeadTipDistanceRatio();
				break;

			default:
				DrUtLogger.error(3, null);
				return 0;
			}

			// 対象のヘッドによって比率を加算
			switch( endHeadType ){
			case NONE:
				additionalLengthRatio += getNoneHeadTipDistanceRatio();
				break;

			case HAT:
				additionalLengthRatio += getHatHeadTipDistanceRatio();
				break;

			default:
				DrUtLogger.error(4, null);
				return 0;
			}

			final float  minWidth = DrUtPathUtility.getDistanceBetweenPoints(startHeadTip, endHeadTip) / additionalLengthRatio;
			if( !(minWidth > adjustedWidth) ){
				adjustedWidth = minWidth;
			}
		}
		return adjustedWidth;
	}

	/// @}

	//=================================================================================================================
	/** @name HEAD パス(ローカル座標)作成
	 */

	///@{

	/**
	 * Adds the circle arcs to arrow stroke path as a head.
	 *
	 * @param pPointArray     矢印ヘッドのパスを生成する配列
	 * @param headTip         ヘッド先端の生成結果が出力される
	 * @param width          line width
	 */
	private static void addNonePointsToArray(	final PointArray pPointArray,
												final PointF headTip,
												final float width ){

		// ₋₋₋₋₋₋ パス作成時に使う値 ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 半径
		final float HW = width * 0.5f;		// 線の幅の1/2

		// 半円の生成
		DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pPointArray, IOSUtil.CGPointZero, HW, -90, 90, true );

		// 半円の終端の点
		final PointF point = IOSUtil.CGPointMake(0f, -HW);
		DrAcPointArray.addPoint(point, pPointArray);

		DrAcPointArray.addPoint(point, pPointArray);

		// The tip (HW,0) is where the half-circle of radius HW, drawn from -90 to 90 degrees,
		// crosses the local x axis; it must match getNoneHeadTipFromLineWidth and the 0.5 ratio.
		headTip.set(HW, 0f);

		return;
	}

	/**
	 * Adds the circle arcs to arrow stroke path as a head.
	 *
	 * @param pPointArray     矢印ヘッドのパスを生成する配列
	 * @param headTip         ヘッド先端の生成結果が出力される
	 * @param width    line width
	 * @param headLength head length
	 */
	private static void addHatPointsToArray(	final PointArray pPointArray,
												final PointF headTip,
												final float width,
												final float headLength ){

		// ₋₋₋₋₋₋ パス作成時に使う値 ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 幾何計算で求めた値の定義
		final float SL = headLength * 0.57735026f;		// 出っ張りの長さ (headLength × tan30度)
		// Worked sizes for width 2 and headLength 6: SL is about 3.464, HW is 1, CX is -5.5 and CY
		// is about 5.330. The upper side of the outline lies at negative y and the lower side at
		// positive y.
		final float HW = width * 0.5f;		// 線の幅の1/2
		final float CX = -headLength + 0.25f * width; // 左上カーブの中心X
		final float CY = SL + 0.9330127f * width; // 左上カーブの中心Y

		final PointF point = IOSUtil.CGPointZero();

		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 現在位置設定 ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋

		DrAcPointArray.addPoint(point, pPointArray);

		// The outline starts at the base and steps out to the upper edge of the line at (0,-HW).
		point.y = -HW;
		DrAcPointArray.addPoint(point, pPointArray);

		// headLengthが0の場合は出っ張りの点をスキップ
		if( headLength != 0 ) {
			DrAcPointArray.addPoint(point, pPointArray);
		}

		if( headLength != 0 ){
			// This is the barb corner, back by headLength and out by SL, which gives (-6, -4.464)
			// for the sample values.
			point.x -= headLength;
			point.y -= SL;
			DrAcPointArray.addPoint(point, pPointArray);
		}

		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 左上カーブの生成 ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋

		point.x = CX;
		// The upper barb is rounded by an arc of radius HW around (CX,-CY) running from 120 to 300
		// degrees.
		point.y = -CY;
		DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pPointArray, point, HW, 120f, 300f, true );

		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// ヘッド先端の点(headTip点の座標)
		point.x = 2.8660254f * width;
		// The tip sits on the axis at 2.8660254 × width, for example 5.732 for width 2, whatever
		// headLength is; it must match getHatHeadTipFromLineWidth and getHatHeadTipDistanceRatio.
		point.y = 0f;
		DrAcPointArray.addPoint(point, pPointArray);

		DrAcPointArray.addPoint(point, pPointArray);

		headTip.set(point);

		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 左下カーブの上の点
		point.x = -headLength + HW;
		// The lower side starts back from the tip, and its arc around (CX,CY), from 60 to 240
		// degrees, is the mirror of the upper arc across the x axis.
		point.y = 1.3660254f * width + SL;
		DrAcPointArray.addPoint(point, pPointArray);

		// ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		// 左下カーブの生成 ₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋₋
		point.x = CX;
		point.y = CY;
		DrUtPathUtility.addCircleArcPointsToArrayInDegrees( pPointArray, point, HW, 60f, 240f, true );

		// headLengthが0の場合は出っ張りの点をスキップ
		if(	headLength != 0 ){
			// These points return to the lower line edge (0,HW), matching the upper edge point
			// that is likewise skipped when headLength is zero. The origin points after them close
			// the outline at the base.
			point.x = 0;
			point.y = HW;
			DrAcPointArray.addPoint(point, pPointArray);
			DrAcPointArray.addPoint(point, pPointArray);
		}

		DrAcPointArray.addPoint(IOSUtil.CGPointZero, pPointArray);
		DrAcPointArray.addPoint(IOSUtil.CGPointZero, pPointArray);

		return;
	}

	/**
	 * None headで使用する先端の点を線の幅から求める
	 *
	 * @param width
	 */
	private static PointF getNoneHeadTipFromLineWidth(final float width){
		final float  hw = width * 0.5f;
		return IOSUtil.CGPointMake(hw, 0);
	}

	/**
	 * Hat Headで使用する先端の点を線の幅から求める
	 *
	 * @param width
	 */
	private static PointF getHatHeadTipFromLineWidth(final float width){
		// 線の幅がわかれば、ハットの先端の座標は求められる
		return IOSUtil.CGPointMake(2.8660254f * width, 0);
	}

	/**
	 * None Headで使用するTipPointとの距離比を求める
	 *
	 * @return Tip point distance ratio for none head
	 */
	private static float getNoneHeadTipDistanceRatio(){
		// Each tip ratio is the tip's local x divided by the line width, 0.5 here for the butt.
		// The ratios are used both to set back the line ends and to build the width-cap divisor.
		return 0.5f;
	}

	/**
	 * Hat Headで使用するTipPointとの距離比を求める
	 * @return Tip point distance ratio for hat head
	 */
	private static float getHatHeadTipDistanceRatio(){
		// The hat ratio equals the 2.8660254 × width tip used in addHatPointsToArray, so changing
		// one means changing all three places.
		return 2.8660254f;
	}

	/// @}

}
