package com.zenvitec.un.draw2.library.utility.path;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.jni.library.fill.PathGenerator;

import java.util.ArrayList;

/**
 * 図形の Bezier 曲線データを操作するユーティリティクラス
 */
public class DrUtPathGenerator extends PathGenerator{
	/**
	 * native_simplify のラッパー
	 * @param curveData 単純化するベジェ曲線を表す PointArray
	 * @return 単純化された PointArray (失敗した場合は curveData)
	 */
	public static PointArray simplifyBezierPointArray(PointArray curveData) {
		float[] data = toFloatArray(curveData);
		// A null result means the native call failed, and the input is returned unchanged instead.
		float[] result = native_simplify(data);
		return (result != null) ? toPointArray(result) : curveData;
	}

	/**
	 * PointArray で表現されたベジェ曲線を native_merge で結合する
	 * @param srcCurveData 結合元の PointArray
	 * @param addedCurveData 結合する PointArray
	 * @param isClosedPolygon native_merge に渡すフラグ
	 * @return 結合されたベジェ曲線 (失敗した場合は srcCurveData)
	 */
	public static PointArray mergeBezierPointArray(PointArray srcCurveData, PointArray addedCurveData, boolean isClosedPolygon) {
		float[] src = toFloatArray(srcCurveData);
		float[] add = toFloatArray(addedCurveData);
		// A null srcCurveData or addedCurveData reaches native_merge as a null array.
		float[] result = native_merge(src, add, isClosedPolygon);
		return (result != null) ? toPointArray(result): srcCurveData;
	}

	/**
	 * PointArray を Java float の配列に変換する
	 * @param point 変換する PointArray
	 * @return x, y を交互に並べた配列(要素数は point.size() * 2)
	 */
	private static float[] toFloatArray(PointArray point) {
		if (point == null) {
			return null;
		}

		// (x, y)の個数は 2 * point.size()
		int count = point.size();
		// Interleaved layout, for example two points (1,2),(3,4) become {1,2,3,4}.
		float[] array = new float[2 * count];

		int index = 0;
		for (PointF pt : point.getBackingStoreList()) {
			array[index++] = pt.x;
			array[index++] = pt.y;
		}

		return array;
	}

	/**
	 * Java float の配列を PointArray に変換する
	 * @param array x, y を交互に並べた配列
	 * @return 変換された PointArray
	 */
	private static PointArray toPointArray(float[] array) {
		if (array == null) {
			return null;
		}

		int count = array.length / 2;
		ArrayList<PointF> list = new ArrayList<PointF>(count);

		// Assumes an even length; an odd length would read past the end at i+1 and throw.
		for (int i = 0; i < array.length; i += 2) {
			list.add(new PointF(array[i], array[i+1]) );
		}

		return new PointArray(list);
	}
}
