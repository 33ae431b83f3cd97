/*
 * Provides shared UI colour values and helpers for drawing and choosing arrowheads on lines. Each
 * colour is given as separate R, G and B getters plus an alpha fraction. An opaque ARGB getter is
 * built from those components. Some colours also have a second ARGB getter that folds the alpha
 * fraction into the alpha byte. drawArrow strokes a horizontal sample line with a pen style and
 * fills its arrowheads. getArrowIndex and getArrowStyle convert between a pen style's arrowType
 * string and a small index set.
 */
package com.zenvitec.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExamples;

public class UIUtils {

	//ここにUI共通用のユーティリティ関数を書く

	/**
	 * 投げなわ色をARGBで取得します。
	 * @return ARGB
	 */
	public static int lassoLineColor() {
		// Always fully opaque; lassoLineAlpha is not applied, so callers needing translucency must
		// apply it themselves.
		return Color.argb(
				255,
				lassoLineColorR(),
				lassoLineColorG(),
				lassoLineColorB()
				);
	}

	/**
	 * 投げなわ線色のR成分を取得します。
	 */
	public static int lassoLineColorR() {
		return 122;
	}

	/**
	 * 投げなわ線色のG成分を取得します。
	 */
	public static int lassoLineColorG() {
		return 207;
	}

	/**
	 * 投げなわ線色のB成分を取得します。
	 */
	public static int lassoLineColorB() {
		return 235;
	}

	/**
	 * 投げなわ線の色のA成分を取得します。
	 */
	public static double lassoLineAlpha() {
		// A fraction from 0 to 1, not a byte; multiply by 255 to use it as an alpha channel.
		return 0.8;
	}

	/**
	 * 投げなわの塗り色をARGBで取得します。
	 */
	public static int lassoFillColor() {
		return Color.argb(
				255,
				lassoFillColorR(),
				lassoFillColorG(),
				lassoFillColorB()
				);
	}

	/**
	 * 投げなわの塗り色のR成分を取得します。
	 */
	public static int lassoFillColorR() {
		return 221;
	}

	/**
	 * 投げなわの塗り色のG成分を取得します。
	 */
	public static int lassoFillColorG() {
		return 247;
	}

	/**
	 * 投げなわの塗り色のB成分を取得します。
	 */
	public static int lassoFillColorB() {
		return 255;
	}

	/**
	 * 投げなわの塗り色のA成分を取得します。
	 */
	public static double lassoFillAlpha() {
		return 0.5;
	}


	/**
	 * ラババンドの四角形の線の色をARGBで取得します。
	 * @return ARGB
	 */
	public static int rubberBandFrameLineColor() {
		return Color.argb(
				255,
				rubberBandFrameLineColorR(),
				rubberBandFrameLineColorG(),
				rubberBandFrameLineColorB()
				);
	}

	/**
	 * ラババンドの四角形の線々色のR成分を取得します。
	 */
	public static int rubberBandFrameLineColorR() {
		return 122;
	}

	/**
	 * ラババンドの四角形の線々色のG成分を取得します。
	 */
	public static int rubberBandFrameLineColorG() {
		return 207;
	}

	/**
	 * ラババンドの四角形の線々色のB成分を取得します。
	 */
	public static int rubberBandFrameLineColorB() {
		return 235;
	}

	/**
	 * ラババンドの四角形の線の色のA成分を取得します。
	 */
	public static double rubberBandFrameLineAlpha() {
		return 0.8;
	}

	/**
	 * ラバーバンドの線の色をARGBで取得します。
	 * RGB成分の値に依存しているので注意。
	 */
	public static int rubberBandFrameLineColorARGB() {
		// Unlike rubberBandFrameLineColor, the alpha fraction is applied here: 0.8 × 255 = 204,
		// rounded to 204, so the colour is about 80% opaque.
		return Color.argb(
				(int)Math.round(rubberBandFrameLineAlpha()*255),
				rubberBandFrameLineColorR(),
				rubberBandFrameLineColorG(),
				rubberBandFrameLineColorB()
				);
	}


	/**
	 * グループ化の四角形の線の色をARGBで取得します。
	 * @return ARGB
	 */
	public static int groupFrameLineColor() {
		return Color.argb(
				255,
				groupFrameLineColorR(),
				groupFrameLineColorG(),
				groupFrameLineColorB()
				);
	}

	/**
	 * グループ化の四角形の線の色のR成分を取得します。
	 */
	public static int groupFrameLineColorR() {
		return 10;
	}

	/**
	 * グループ化の四角形の線の色のG成分を取得します。
	 */
	public static int groupFrameLineColorG() {
		return 164;
	}

	/**
	 * グループ化の四角形の線の色のB成分を取得します。
	 */
	public static int groupFrameLineColorB() {
		return 244;
	}

	/**
	 * グループ化の四角形の線の色のA成分を取得します。
	 */
	public static double groupFrameLineAlpha() {
		return 0.8;
	}

	/**
	 * グループの線の色をARGBで取得します。
	 * RGB成分の値に依存しているので注意。
	 */
	public static int groupFrameLineColorARGB() {
		return Color.argb(
				(int)Math.round(groupFrameLineAlpha()*255),
				groupFrameLineColorR(),
				groupFrameLineColorG(),
				groupFrameLineColorB()
				);
	}

	/**
	 * 編集ユニットを示す四角形の線の色をARGBで取得します。
	 * @return ARGB
	 */
	public static int unitFrameLineColor() {
		return Color.argb(
				255,
				unitFrameLineColorR(),
				unitFrameLineColorG(),
				unitFrameLineColorB()
				);
	}

	/**
	 * 編集ユニットを示す四角形の線の色のR成分を取得します。
	 */
	public static int unitFrameLineColorR() {
		return 61;
	}

	/**
	 * 編集ユニットを示す四角形の線の色のG成分を取得します。
	 */
	public static int unitFrameLineColorG() {
		return 178;
	}

	/**
	 * 編集ユニットを示す四角形の線の色のB成分を取得します。
	 */
	public static int unitFrameLineColorB() {
		return 203;
	}

	/**
	 * 編集ユニットを示す四角形の線の色のA成分を取得します。
	 */
	public static double unitFrameLineAlpha() {
		return 0.8;
	}

	/**
	 * 編集ユニットのフレームの線の色をARGBで取得します。
	 * RGB成分の値に依存しているので注意。
	 */
	public static int unitFrameLineColorARGB() {
		return Color.argb(
				(int)Math.round(unitFrameLineAlpha()*255),
				unitFrameLineColorR(),
				unitFrameLineColorG(),
				unitFrameLineColorB()
				);
	}


	/**
	 * 編集ユニットを示す四角形の塗りの色をARGBで取得します。
	 */
	public static int unitFrameFillColor() {
		return Color.argb(
				255,
				unitFrameFillColorR(),
				unitFrameFillColorG(),
				unitFrameFillColorB()
				);
	}

	/**
	 * 編集ユニットを示す四角形の塗りの色のR成分を取得します。
	 */
	public static int unitFrameFillColorR() {
		return 255;
	}

	/**
	 * 編集ユニットを示す四角形の塗りの色のG成分を取得します。
	 */
	public static int unitFrameFillColorG() {
		return 0;
	}

	/**
	 * 編集ユニットを示す四角形の塗りの色のB成分を取得します。
	 */
	public static int unitFrameFillColorB() {
		return 0;
	}

	/**
	 * 編集ユニットを示す四角形の塗りの色のA成分を取得します。
	 */
	public static double unitFrameFillAlpha() {
		// A very light tint: 0.08 × 255 = 20.4, which unitFrameFillColorARGB rounds to an alpha of
		// 20.
		return 0.08;
	}

	/**
	 * 編集ユニットを示す四角形の塗りの色をARGBで取得します。
	 * RGB成分の値に依存しているので注意。
	 */
	public static int unitFrameFillColorARGB() {
		// Changing any R, G, B or alpha getter changes this value too, since it is composed from
		// them on each call.
		return Color.argb(
				(int)Math.round(unitFrameFillAlpha()*255),
				unitFrameFillColorR(),
				unitFrameFillColorG(),
				unitFrameFillColorB()
				);
	}


	/**
	 * 消しゴムの線の色をARGBで取得します。
	 * @return ARGB
	 */
	public static int eraserLineColor() {
		return Color.argb(
				255,
				eraserLineColorR(),
				eraserLineColorG(),
				eraserLineColorB()
				);
	}

	/**
	 * 消しゴムの線色のR成分を取得します。
	 */
	public static int eraserLineColorR() {
		return 187;
	}

	/**
	 * 消しゴムの線色のG成分を取得します。
	 */
	public static int eraserLineColorG() {
		return 187;
	}

	/**
	 * 消しゴムの線色のB成分を取得します。
	 */
	public static int eraserLineColorB() {
		return 196;
	}

	/**
	 * 消しゴムの線の色のA成分を取得します。
	 */
	public static double eraserLineAlpha() {
		return 0.8;
	}



	/**
	 * ペンスタイルを指定して、矢印線を描画します。
	 * 色や太さはペンスタイルから取得し、dashパターンは引数で指定します。
	 *
	 * @param canvas 描画先
	 * @param _paint ペイント
	 * @param visibleRect 描画範囲
	 * @param _penStyle ペンスタイル
	 * @param dash dashパターン(nullなら実線)
	 */
	public static void drawArrow(Canvas  canvas, Paint _paint,  RectF visibleRect, NtPenStyle _penStyle, float[] dash) {
		// The line is laid out inside visibleRect, horizontally across its vertical middle.
		RectEx shapeRect = new RectEx(visibleRect);

		Path line = Path.create();
		Path stPath = Path.create();
		Path edPath = Path.create();

		// オンライン部分はせめて5pixelがるようにしておきます
		PointF stPt = new PointF(shapeRect.x+5, shapeRect.y+ shapeRect.height/2);
		PointF edPt = new PointF(shapeRect.x+ shapeRect.width-5, shapeRect.y+ shapeRect.height/2);


		float ww = _penStyle.lineWidth;
		float arrowScale = 4f;
		// Fills three paths: the shaft and separate start and end arrowhead outlines, sized from
		// the line width with a scale of 4.
		DrUtShapeExamples.constructLineArrowPath(line, stPath, edPath, stPt, edPt, _penStyle.arrowType, _penStyle.arrowKinds, ww, arrowScale);

		//線の色とかいじります。
		@SuppressWarnings("deprecation")
		int lineAlpha = CmUtils.toInt(255* _penStyle.lineAlpha);

		// The shaft is stroked with the pen colour, and the alpha fraction is scaled by 255 and
		// set after setColor so it overrides the colour's own alpha.
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setColor(_penStyle.getLineColor());
		_paint.setAlpha(lineAlpha);

		_paint.setStrokeWidth(ww);
		if(dash != null) {
			// A dash array yields a dashed shaft with zero phase; null leaves whatever path effect
			// the paint already had.
			_paint.setPathEffect(new DashPathEffect(dash, 0));
		}
		// The shaft is stroked first so the filled heads are drawn over its ends.
		canvas.drawPath(line.resolve(), _paint);

		//ペンのカラーはそのままで、スタイルを戻します。
		_paint.setStyle(Paint.Style.FILL);
		_paint.setStrokeWidth(0f);
		_paint.setPathEffect(null);

		// Only "both", "start" and "end" draw heads; any other arrowType draws the shaft alone.
		if(_penStyle.arrowType.equals("both")){
			canvas.drawPath(stPath.resolve(), _paint);
			canvas.drawPath(edPath.resolve(), _paint);
		}
		else if(_penStyle.arrowType.equals("start")) {
			canvas.drawPath(stPath.resolve(), _paint);
		}
		else if(_penStyle.arrowType.equals("end")) {
			canvas.drawPath(edPath.resolve(), _paint);
		}
	}


	// 線のスタイル選択用のindexのテーブルの種類
	public static final int ARROWINDEX_TYPE_UNKNOWN = -1;
	public static final int ARROWINDEX_TYPE_NONE = 0;
	public static final int ARROWINDEX_TYPE_START_SIDE = 1;
	public static final int ARROWINDEX_TYPE_END_SIDE = 2;
	public static final int ARROWINDEX_TYPE_BOTH_SIDES = 3;
	
	/**
	* ペンスタイルの矢印の種類からインデックスを取得します。
	*/
	public static int getArrowIndex(NtPenStyle penStyle) {
		// Stays UNKNOWN for a null style, a style that is not an arrow type, or an arrowType
		// string not matched below.
		int result = UIUtils.ARROWINDEX_TYPE_UNKNOWN;
		
		// Uses "literal".equals so a null arrowType falls through to UNKNOWN instead of throwing.
		if(penStyle != null && penStyle.isArrowType()) {
			if("none".equals(penStyle.arrowType))
				result = UIUtils.ARROWINDEX_TYPE_NONE;
			else if("start".equals(penStyle.arrowType))
				result = UIUtils.ARROWINDEX_TYPE_START_SIDE;
			else if("end".equals(penStyle.arrowType))
				result = UIUtils.ARROWINDEX_TYPE_END_SIDE;
			else if("both".equals(penStyle.arrowType))
				result = UIUtils.ARROWINDEX_TYPE_BOTH_SIDES;
		}
		return result;
	}
	
	/**
	* インデックスに対応する矢印のペンスタイルを生成します。
	*/
	public static NtPenStyle getArrowStyle(int index) {
		NtPenStyle penStyle = new NtPenStyle();
		// Indexes outside 0–3 return a plain NtPenStyle with no arrowType set; NONE also leaves
		// arrowKinds unset, while the other cases set it to "default".
		switch(index) {
			case ARROWINDEX_TYPE_NONE:
				penStyle.arrowType = "none";
				break;
			case ARROWINDEX_TYPE_START_SIDE:
				penStyle.arrowType = "start";
				penStyle.arrowKinds = "default";
				break;
			case ARROWINDEX_TYPE_END_SIDE:
				penStyle.arrowType = "end";
				penStyle.arrowKinds = "default";
				break;
			case ARROWINDEX_TYPE_BOTH_SIDES:
				penStyle.arrowType = "both";
				penStyle.arrowKinds = "default";
				break;
		}
		return penStyle;
	}

	/**
	 * この引数が「線(矢印)」かを返す
	 */
	public static boolean isLineArrow(int shapeListingType) {
		// Shape listing types form bands of 100 starting at the LINE_ARROW value; a value from the
		// base to the base + 99, both inclusive, counts as a line arrow, and the base + 100 does
		// not.
		return	shapeListingType >= DrUtShapeExampleType.LINE_ARROW.intValue() &&
				shapeListingType <= DrUtShapeExampleType.LINE_ARROW.intValue()+99;
	}
}
