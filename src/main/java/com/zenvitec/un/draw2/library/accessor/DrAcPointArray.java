package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/**
 * 頂点群情報保持オブジェクト(PointArray)にアクセスするクラス.<br>
 */
public class DrAcPointArray {

	// ------------------------------------------------------
	// メソッド
	// ------------------------------------------------------

	/*
	 * 生成
	 */
	/**
	 * 新規 頂点群情報保持オブジェクト(PointArray)生成.<br>
	 * @return 頂点群情報保持オブジェクト(PointArray)
	 */
	public static PointArray newPointArray() {
		return new PointArray();
	}

	/**
	 * 指定キャパシティーの新規 頂点群情報保持オブジェクト(PointArray)生成.<br>
	 * @param capacity キャパシティー(要素数)
	 * @return 頂点群情報保持オブジェクト(PointArray)
	 */
	public static PointArray newPointArrayWithCapacity(int capacity) {
		return new PointArray(capacity);
	}

	/**
	 * 指定 頂点群情報保持オブジェクト(PointArray)から新規 頂点群情報保持オブジェクト(PointArray)生成.<br>
	 * @param src 入力側 頂点群情報保持オブジェクト(PointArray)
	 * @return 頂点群情報保持オブジェクト(PointArray)
	 */
	public static PointArray newPointArrayWithArray(PointArray src) {
		// Null input is logged and yields null rather than throwing.
		PointArray pointArray = null;
		if (src == null) {
			DrUtLogger.error(0, null);
		} else {
			pointArray = src.clone();
		}
		return pointArray;
	}

	/**
	 * 指定 頂点リスト(ArrayList)から新規 頂点群情報保持オブジェクト(PointArray)生成.<br>
	 * @param src 入力側 頂点リスト(ArrayList)
	 * @return 頂点群情報保持オブジェクト(PointArray)
	 */
	public static PointArray newPointArrayWithList(List<PointF> src) {
		PointArray pointArray = null;
		if (src == null) {
			DrUtLogger.error(0, null);
		} else {
			// A new list is built from src and then cloned, so the result does not share the list
			// passed in.
			pointArray = new PointArray(src).clone();
		}
		return pointArray;
	}



	/*
	 * チェック
	 */
	/**
	 * 指定配列変数に指定 頂点群情報保持オブジェクト(PointArray)の操作可否チェック.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @return true:頂点群情報保持オブジェクト(PointArray)取得成功 / false:頂点群情報保持オブジェクト(PointArray)取得失敗
	 */
	public static boolean checkPointArray(PointArray pointArray) {
		boolean result;
		if (pointArray == null) {
			result = false;
		} else {
			/* 領域チェック処理無し. */
			result = true;
		}
		return result;
	}

	/*
	 * 取得
	 */
	/**
	 * 指定 頂点群情報保持オブジェクト(PointArray)要素数取得.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @return 要素数
	 */
	public static int count(PointArray pointArray) {
		int count = 0;
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			count = pointArray.size();
		}
		return count;
	}


	/*
	 * 追加
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)末尾に頂点追加.<br>
	 * @param point 頂点データ
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void addPoint(PointF point, PointArray pointArray) {
		DrAcPointArray.addPoint(point.x, point.y, pointArray);
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)末尾に頂点追加.<br>
	 * @param x x座標
	 * @param y y座標
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void addPoint(float x, float y, PointArray pointArray) {
		// NaN is only logged; the point is still added.
		if (Float.isNaN(x) || Float.isNaN(y)) {
			DrUtLogger.error(0, null);
		}
		if (pointArray == null) {
			DrUtLogger.error(1, null);
		} else {
			pointArray.add(new PointF(x, y));
		}
	}



	/*
	 * 置換
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)指定位置の頂点データ置換.<br>
	 * @param index インデックス
	 * @param point 頂点データ
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void replacePointAtIndex(int index, PointF point, PointArray pointArray) {
		// A null point throws NullPointerException before any check runs.
		DrAcPointArray.replacePointAtIndex(index, point.x, point.y, pointArray);
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)指定位置の頂点データ置換.<br>
	 * @param index インデックス
	 * @param x x座標
	 * @param y y座標
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void replacePointAtIndex(int index, float x, float y, PointArray pointArray) {
		if (Float.isNaN(x) || Float.isNaN(y)) {
			DrUtLogger.error(0, null);
		}
		if (pointArray == null) {
			DrUtLogger.error(1, null);
		} else if (index >= pointArray.size()) {
			DrUtLogger.error(2, null);
		} else {
			pointArray.get(index).set(x, y);
		}
	}



	/*
	 * 削除
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)指定位置の頂点データ削除.<br>
	 * @param index インデックス
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void removePointAtIndex(int index, PointArray pointArray) {
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (index >= pointArray.size()) {
			DrUtLogger.error(1, null);
		} else {
			pointArray.remove(index);
		}
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)末尾の頂点データ削除.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void removeLastPoint(PointArray pointArray) {
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (pointArray.size() > 0) {
			pointArray.removeLastPoint();
		}
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)全頂点データ削除.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 */
	public static void removeAllPoints(PointArray pointArray) {
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			pointArray.clear();
		}
	}


	/*
	 * 取得
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)指定位置の頂点データ取得.<br>
	 * @param index インデックス
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @return 頂点データ
	 */
	public static PointF pointAtIndex(int index, PointArray pointArray) {
		PointF point = null;
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			// An out-of-range index is logged, but the get still runs and can throw.
			if (index >= pointArray.size()) {
				DrUtLogger.error(1, null);
			}
			point = pointArray.get(index);
		}
		return point;
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)指定位置の頂点データ取得(値渡し用).<br>
	 * @param index インデックス
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @param ret 値渡し用頂点データ
	 * @return 頂点データ
	 */
	public static PointF pointAtIndex(int index, PointArray pointArray, PointF ret) {
		// Throws if pointArray is null, because pointAtIndex then returns null.
		ret.set(pointAtIndex(index, pointArray));
		return ret;
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)末尾の頂点データ取得.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @return 頂点データ
	 */
	public static PointF lastPoint(PointArray pointArray) {
		PointF lastPoint = null;
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final int count = pointArray.size();
			if (count > 0) {
				lastPoint = pointArray.get(count - 1);
			}
		}
		return lastPoint;
	}

	/*
	 * 操作
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)に変換をかける。
	 * @param transform 変換データ
	 * @param pointArray 変換する頂点群情報保持オブジェクト(PointArray)
	 */
	public static void applyTransform(Matrix transform, PointArray pointArray) {
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			// Works on the backing list in place, so the caller's array is changed.
			final List<PointF> points = pointArray.getBackingStoreList();
			int size = points.size();
			for (int i = 0; i < size; ++i) {
				PointF cgPoint = points.get(i);
				cgPoint = IOSUtil.CGPointApplyAffineTransform(cgPoint, transform);
				points.set(i, cgPoint);
			}
		}
	}

	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)に変換をかけ、頂点群情報保持オブジェクト(PointArray)を出力する。
	 * @param transform 変換データ
	 * @param pointArray 変換する頂点群情報保持オブジェクト(PointArray)
	 * @return 変換後の頂点群情報保持オブジェクト(PointArray)
	 */
	public static Object cloneWithTransform(Matrix transform, PointArray pointArray) {
		PointArray newPointArray = DrAcPointArray.newPointArrayWithArray(pointArray);
		if (newPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			DrAcPointArray.applyTransform(transform, newPointArray);
		}
		return newPointArray;
	}



	/*
	 * ログ出力
	 */
	/**
	 * 指定頂点群情報保持オブジェクト(PointArray)をログ出力用の文字列に変換.<br>
	 * @param pointArray 頂点群情報保持オブジェクト(PointArray)
	 * @return 頂点群文字列
	 */
	public static String toString(PointArray pointArray) {
		String result = null;
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("### ----- Log PointArray (Count = ")
				.append(pointArray.size())
				.append(") ----- ###\n");
			final List<PointF> points = pointArray.getBackingStoreList();
			for (PointF point : points) {
				sb.append("  (")
					.append(point.x)
					.append(", ")
					.append(point.y)
					.append(")\n");
			}
			sb.append("### ----- Log End ----- ###");
			result = sb.toString();
		}
		return result;
	}

}
