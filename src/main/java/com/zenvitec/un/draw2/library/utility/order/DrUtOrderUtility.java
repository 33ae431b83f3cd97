package com.zenvitec.un.draw2.library.utility.order;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 複数の長方形で構成される対象の配置を、整列方式に従って行う
 */
public class DrUtOrderUtility {
	public enum DrUtBasePosition{
		LEFT_TOP,
		RIGHT_TOP,
		LEFT_BOTTOM,
		RIGHT_BOTTOM,
		CENTER,
	}

	public enum DrUtOrderType{
		// 整列方法
		// 左整列
		ALIGNMENT_LEFT,
		// 右整列
		ALIGNMENT_RIGHT,
		// 上整列
		ALIGNMENT_TOP,
		// 下整列
		ALIGNMENT_BOTTOM,
		// 水平方向中央整列
		ALIGNMENT_HORIZONTAL_CENTER,
		// 垂直方向中央整列
		ALIGNMENT_VERTICAL_CENTER,
		// 水平方向等間隔整列
		JUSTIFICATION_HORIZONTAL_DISTANCE,
		// 垂直方向等間隔整列
		JUSTIFICATION_VERTICAL_DISTANCE,
		//格子状整列
		LATTICE
	}

	/**
	 * 複数の RectEx を受け取り、整列を行う。
	 * @param rects 整列対象を持つ長方形のリスト (本メソッドが内容を書き換えるため、呼び出し側にとっては副作用となる)
	 * @param orderType 整列方式
	 * @param minimumDistance インラインボックスのときの行間、漢字間全角スペース等の最小単位
	 * @param baseBounds 整列起点となる bounds。 RectEx または CGRectNull が渡される。 CGRectNull が渡された場合、全ての長方形を包含する最小の矩形が使用される。
	 * @param basePosition bounds上の整列起点となる指すポジション
	 * @param isAdjustMinimumDistance 最小単位の調整を行うかどうかを表すフラグ
	 * @return boolean 成功した場合は true
	 */
	public static boolean orderRects(List<RectEx> rects, DrUtOrderUtility.DrUtOrderType orderType, float minimumDistance, RectEx baseBounds, DrUtBasePosition basePosition, boolean isAdjustMinimumDistance) {
		// Copies the list's elements into an array. The rectangle objects are shared, so their
		// changes are visible through the list.
		@SuppressWarnings("unchecked")
		RectEx[] rectsArray = rects.toArray(new RectEx[rects.size()]);
		return orderRects(rectsArray, orderType, minimumDistance, baseBounds, basePosition, isAdjustMinimumDistance);
	}

	/**
	 * 複数の RectEx を受け取り、整列を行う。
	 * @param rects 整列対象を持つ RectEx の配列 (本メソッドが内容を書き換えるため、呼び出し側にとっては副作用となる)
	 * @param orderType 整列方式。
	 * @param minimumDistance インラインボックスのときの行間、漢字間全角スペース等の最小単位
	 * @param baseBounds 整列起点となる bounds。 RectEx または CGRectNull が渡される。 CGRectNull が渡された場合、引数の rects を包含する最小の矩形が使用される。
	 * @param basePosition bounds上の整列起点となる指すポジション
	 * @param isAdjustMinimumDistance 最小単位の調整を行うかどうかを表すフラグ
	 * @return boolean 成功した場合は true
	 */
	public static boolean orderRects(Object rects, DrUtOrderUtility.DrUtOrderType orderType, float minimumDistance, RectEx baseBounds, DrUtBasePosition basePosition, boolean isAdjustMinimumDistance) {
		boolean ret = false;

		// Rejects input that DrAcRectArray cannot read and returns false without touching it.
		if (!DrAcRectArray.checkRectArray(rects)) {
			DrUtLogger.error("invalid argument");
			ret = false;
		}
		else {
			int count = DrAcRectArray.count(rects);
			RectEx[] rectsArray = new RectEx[count];
			for (int i = 0; i < count; ++i){
				rectsArray[i] = DrAcRectArray.rectAtIndex(i, rects);
			}

			ret = orderRects(rectsArray, orderType, minimumDistance, baseBounds, basePosition, isAdjustMinimumDistance);

			// Results are written back only when alignment succeeds, so a failed LATTICE leaves
			// the container's entries unreplaced.
			if (ret) {
				// 書き戻す
				for (int i = 0; i < count; ++i) {
					DrAcRectArray.replaceRectAtIndex(i, rectsArray[i], rects);
				}
			}
		}

		return ret;
	}

	/**
	 * 複数の RectEx の com.zenvitec.cm.RectEx を受け取り、整列を行う。
	 * @param rects 整列対象を持つ RectEx の配列 (本メソッドが内容を書き換えるため、呼び出し側にとっては副作用となる)
	 * @param orderType 整列方式
	 * @param minimumDistance インラインボックスのときの行間、漢字間全角スペース等の最小単位
	 * @param baseBounds 整列起点となる bounds。 RectEx または CGRectNull が渡される。 CGRectNull が渡された場合、全ての長方形を包含する最小の矩形が使用される。
	 * @param basePosition bounds上の整列起点となる指すポジション
	 * @param isAdjustMinimumDistance adjust minimumDistance かどうかを表すフラグ
	 * @return boolean 成功した場合は true
	 */
	public static boolean orderRects(RectEx[] rects,
									 DrUtOrderType orderType,
									 float minimumDistance,
									 RectEx baseBounds,
									 DrUtBasePosition basePosition,
									 boolean isAdjustMinimumDistance)
	{
		boolean ret = true;
		int i;

		// count
		int count = rects.length;

		// 全ての rect を含む最小の矩形を取得
		RectEx bounds = IOSUtil.CGRectNull();
		for (i = 0; i < count; ++i) {
			IOSUtil.CGRectUnion(bounds, rects[i], bounds);
		}

		// baseBounds を確定する
		baseBounds = (IOSUtil.CGRectIsNull(baseBounds)) ? bounds : baseBounds;

		// start/target の座標を計算
		PointF ptTgt = positionOfRect(baseBounds, basePosition);
		// The same position on the union of the rectangles; the difference between it and ptTgt is
		// the shift applied along the axis that is not being aligned.
		PointF ptTmp = positionOfRect(bounds, basePosition);

		// 整列適用
		if (!isAdjustMinimumDistance || !IOSUtil.isfinite(minimumDistance)) {
			minimumDistance = Float.NEGATIVE_INFINITY;
		}

		switch (orderType) {
		case ALIGNMENT_LEFT:
		case ALIGNMENT_HORIZONTAL_CENTER:
		case ALIGNMENT_RIGHT:
			// x is the absolute alignment line, and y is a shift that moves the whole group to
			// line up with the target position.
			halign(rects, ptTgt.x, ptTgt.y - ptTmp.y, orderType);	// 左整列・水平中央整列・右整列
			break;

		case ALIGNMENT_TOP:
		case ALIGNMENT_VERTICAL_CENTER:
		case ALIGNMENT_BOTTOM:
			// y is the absolute alignment line, and x is a shift that moves the group along the
			// other axis.
			valign(rects, ptTgt.y, ptTgt.x - ptTmp.x, orderType);	// 上整列・垂直中央整列・下整列
			break;

		case JUSTIFICATION_HORIZONTAL_DISTANCE:
			// 水平等間隔整列
			hspace(rects, count, IOSUtil.CGRectGetMinX(baseBounds), IOSUtil.CGRectGetWidth(baseBounds), minimumDistance, basePosition);
			break;

		case JUSTIFICATION_VERTICAL_DISTANCE:
			// 垂直等間隔整列
			vspace(rects, count, IOSUtil.CGRectGetMinY(baseBounds), IOSUtil.CGRectGetHeight(baseBounds), minimumDistance, basePosition);
			break;

		case LATTICE:
			//格子状整列
			ret = lattice(rects, count, baseBounds, minimumDistance, basePosition);
			break;

		default:
			DrUtLogger.error(0, "invalid argument");
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * paragraph の左右上下の整列で使うベース位置を算出する
	 * @param orderType 整列方式
	 * @return 位置を表す係数。 左・上揃え: 0, 水平・垂直中央揃え: 0.5, 右・下揃え: 1
	 */
	private static float alignmentConstant(DrUtOrderType orderType) {
		// Unknown types log an error and fall back to centring.
		float constant = 0.5f;

		switch (orderType) {
		case ALIGNMENT_LEFT:
		case ALIGNMENT_TOP:
			constant = 0.0f;
			break;

		case ALIGNMENT_HORIZONTAL_CENTER:
		case ALIGNMENT_VERTICAL_CENTER:
			constant = 0.5f;
			break;

		case ALIGNMENT_RIGHT:
		case ALIGNMENT_BOTTOM:
			constant = 1.0f;
			break;

		default:
			DrUtLogger.error( "invalid argument in alignmentConstant()");
			break;
		}

		return constant;
	}

	/**
	 * rectの(正規化座標に従って)位置の系数が指す座標を返す。
	 * @param rect ポジションを持つ長方形
	 * @param pos ポジションを表すフラグ
	 * @return 座標
	 */
	private static PointF positionOfRect(RectEx rect, DrUtBasePosition pos) {
		PointF pt;

		switch (pos) {
		// 正規化座標(0,0)
		case LEFT_TOP:
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMinX(rect), IOSUtil.CGRectGetMinY(rect));
			break;

		// 正規化座標(1,0)
		case RIGHT_TOP:
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(rect), IOSUtil.CGRectGetMinY(rect));
			break;

		// 正規化座標(0,1)
		case LEFT_BOTTOM:
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMinX(rect), IOSUtil.CGRectGetMaxY(rect));
			break;

		// 正規化座標(1,1)
		case RIGHT_BOTTOM:
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(rect), IOSUtil.CGRectGetMaxY(rect));
			break;

		// 正規化座標(0.5,0.5)
		case CENTER:
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
			break;

		default:
			DrUtLogger.error( "invalid argument in positionOfRect()");
			pt = IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect));
			break;
		}

		return pt;
	}

	/**
	 * 水平方向に整列
	 * @param rects 整列処理対象の RectEx の配列
	 * @param x X座標の整列位置
	 * @param y Y座標のオフセット量
	 * @param orderType 左・中央・右整列の区別を行う orderType
	 */
	private static void halign(RectEx[] rects, float x, float y, DrUtOrderType orderType) {
		// orderType に従った整列位置の横幅の係数 k を求める。 x 座標は (x - k * width)にセットする
		float k = alignmentConstant(orderType);

		// 全ての長方形の x を整列位置にセットし、y をオフセット
		for (RectEx r : rects) {
			// With k at 0, 0.5 or 1, the value of x becomes the left edge, the centre or the right
			// edge of each rectangle.
			r.x = x - k * r.width;
			r.y += y;
		}
	}

	/**
	 * 垂直方向に整列
	 * @param rects 整列処理対象の RectEx の配列
	 * @param y Y座標の整列位置
	 * @param x X座標のオフセット量
	 * @param orderType 上・中央・下整列の区別を行う orderType
	 */
	private static void valign(RectEx[] rects, float y, float x, DrUtOrderType orderType) {
		// orderType に従った整列位置の縦幅の係数 k を求める。 y 座標は (y - k * height)にセットする
		float k = alignmentConstant(orderType);

		// 全ての長方形の y を整列位置にセットし、x をオフセット
		for (RectEx r : rects) {
			r.y = y - k * r.height;
			r.x += x;
		}
	}

	/**
	 * 水平方向に等間隔に整列
	 * @param rects 整列処理対象の RectEx の配列
	 * @param count 長方形の個数
	 * @param baseX 整列開始位置の x 座標
	 * @param boundsWidth 整列範囲の幅
	 * @param minimumOffset 最小間隔 (等間隔の間隔がこれより小さい場合、この値を間隔とする)
	 * @param basePosition 最小間隔を使用する場合に基準となる位置
	 */
	private static void hspace(RectEx[] rects, final int count, float baseX, float boundsWidth, float minimumOffset, DrUtBasePosition basePosition) {
	    float width = 0;
        for (RectEx r : rects) {
            width += IOSUtil.CGRectGetWidth(r);
		}

        // The sorted copy holds the same RectEx objects, so writing x through it moves the
        // caller's rectangles while their array order stays unchanged.
        RectEx[] sorted = rects.clone();
        java.util.Arrays.sort(sorted, new Comparator<RectEx>(){
            @Override
            public int compare(RectEx r1, RectEx r2) {
                float midX1 = IOSUtil.CGRectGetMidX(r1);
                float midX2 = IOSUtil.CGRectGetMidX(r2);
                return Float.compare(midX1, midX2);
            }
        });

        // With a single rectangle count - 1 is zero, so the float division gives an infinite or
        // NaN offset rather than throwing; with zero rectangles the divisor is -1.
        float offset = (boundsWidth - width) / (float)(count - 1);
        // The gap falls below the minimum when the rectangles' total width exceeds the bounds, for
        // example bounds 100, widths 40+40+40, three rects: (100-120)/2 = -10. With adjustment off
        // the minimum is negative infinity, so this branch never runs.
        if (offset < minimumOffset) {
            offset = minimumOffset;

            RectEx dummy = new RectEx();
            // The overflow past boundsWidth, for example 2*4 + 120 - 100 = 28. The rectangle is
            // zero-based, so positionOfRect on it gives 0, half or all of the overflow depending
            // on basePosition.
            dummy.width = (float)(count - 1) * offset + width - boundsWidth;
            PointF pt = positionOfRect(dummy, basePosition);
            // Shifts the start left by that share of the overflow, so LEFT keeps the left edge
            // fixed, CENTER spreads the overflow evenly on both sides, and RIGHT keeps the right
            // edge fixed.
            baseX -= pt.x;
        }

		// Places the rectangles left to right by centre x order, each starting one gap after the
		// previous rectangle's right edge.
		for (RectEx r : sorted) {
			r.x = baseX;
			baseX += r.width + offset;
		}
	}

	/**
	 * 垂直方向に等間隔に整列
	 * @param rects 整列処理対象の RectEx の配列
	 * @param count 長方形の個数
	 * @param baseY 整列開始位置の y 座標
	 * @param boundsHeight 整列範囲の高さ
	 * @param minimumOffset 最小間隔 (等間隔の間隔がこれより小さい場合、この値を間隔とする)
	 * @param basePosition 最小間隔を使用する場合に基準となる位置
	 */
	private static void vspace(RectEx[] rects, final int count, float baseY, float boundsHeight, float minimumOffset, DrUtBasePosition basePosition) {
        float height = 0;
        for (RectEx r : rects) {
            height += IOSUtil.CGRectGetHeight(r);
        }

        // Sorted by centre y, and the sorted copy shares its objects with rects, so the caller's
        // rectangles are updated in place.
        RectEx[] sorted = rects.clone();
        java.util.Arrays.sort(sorted, new Comparator<RectEx>(){
            @Override
            public int compare(RectEx r1, RectEx r2) {
                float midY1 = IOSUtil.CGRectGetMidY(r1);
                float midY2 = IOSUtil.CGRectGetMidY(r2);
                return Float.compare(midY1, midY2);
            }
        });

        // The vertical counterpart of hspace, with the same single-rectangle division by zero and
        // the same overflow shift by basePosition.
        float offset = (boundsHeight - height) / (float)(count - 1);
        if (offset < minimumOffset) {
            offset = minimumOffset;

            RectEx dummy = new RectEx();
            dummy.height = (float)(count - 1) * offset + height - boundsHeight;
            PointF pt = positionOfRect(dummy, basePosition);
            baseY -= pt.y;
        }

		for (RectEx r : sorted) {
			r.y = baseY;
			baseY += r.height + offset;
		}
	}

	private static boolean lattice(RectEx[] rects,
                                  final int count,
                                  RectEx baseBounds,
                                  float minimumDistance,
                                  DrUtBasePosition basePosition)
	{
        // The deltas dx and dy stay zero, and ret is never set true before the check below, so
        // this path always logs a failure and leaves the rectangles unchanged.
        float[] px = new float[count];
        float[] py = new float[count];
        float[] pw = new float[count];  //width
        float[] ph = new float[count];  //height
        float[] dx = new float[count];
        float[] dy = new float[count];

        float ratio_x = 0;
        float ratio_y = 0;
        // Selects the point inside each rectangle, as fractions of its width and height, from
        // which px and py are taken.
        switch (basePosition) {
        case LEFT_TOP:
            ratio_x = 0;
            ratio_y = 0;
            break;
        case RIGHT_TOP:
            ratio_x = 1;
            ratio_y = 0;
            break;
        case LEFT_BOTTOM:
            ratio_x = 0;
            ratio_y = 1;
            break;
        case RIGHT_BOTTOM:
            ratio_x = 1;
            ratio_y = 1;
            break;
        case CENTER:
            ratio_x = 0.5f;
            ratio_y = 0.5f;
            break;
        }

        for (int i = 0; i < count; i++) {
            pw[i] = IOSUtil.CGRectGetWidth(rects[i]);
            ph[i] = IOSUtil.CGRectGetHeight(rects[i]);
            px[i] = IOSUtil.CGRectGetMinX(rects[i]) + pw[i] * ratio_x;
            py[i] = IOSUtil.CGRectGetMinY(rects[i]) + ph[i] * ratio_y;
        }

        boolean ret = false;

        if (ret) {
            for (int i = 0; i < count; i++) {
                rects[i].x += dx[i];
                rects[i].y += dy[i];
            }
        }
        else {
        	DrUtLogger.error("整列失敗");
        }

        return ret;
	}
}
