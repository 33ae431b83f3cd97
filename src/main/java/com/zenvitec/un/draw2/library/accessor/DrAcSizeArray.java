/*
 * Stores a list of sizes in a PointArray with one point per size, where x holds the width and y
 * holds the height. Callers hold the array as an Object, and each method casts it through
 * pointArray, which checks only that it is a PointArray. On any other value the methods log an
 * error and return null, zero or nothing. Index methods log an error and make no change when the
 * index is at or past the end. Transforms map each size as a rectangle anchored at the origin and
 * keep only the resulting width and height.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/**
 * サイズ群情報保持オブジェクト(Object)にアクセスするクラス.<br>
 */
public class DrAcSizeArray {

	// ------------------------------------------------------
	// メソッド
	// ------------------------------------------------------

	/*
	 * 生成
	 */
	/**
	 * 新規 サイズ群情報保持オブジェクト(Object)生成.<br>
	 * @return サイズ群情報保持オブジェクト(Object)
	 */
	public static Object newSizeArray() {
		return new PointArray();
	}

	/**
	 * 指定キャパシティーの新規 サイズ群情報保持オブジェクト(Object)生成.<br>
	 * @param capacity 容量
	 * @return サイズ群情報保持オブジェクト(Object)
	 */
	public static Object newSizeArrayWithCapacity(int capacity) {
		// Each size takes one entry, so the capacity is passed through unchanged, unlike the
		// rectangle accessor.
		return new PointArray(capacity);
	}

	/**
	 * 指定 サイズ群情報保持オブジェクト(Object)から新規 サイズ群情報保持オブジェクト(Object)生成.<br>
	 * @param src 入力側 サイズ群情報保持オブジェクト(Object)
	 * @return サイズ群情報保持オブジェクト(Object)
	 */
	public static Object newSizeArrayWithArray(Object src) {
		Object sizeArray = null;
		// Any PointArray is accepted, including an empty one; only null or another type makes this
		// return null.
		final PointArray pointArray = pointArray(src);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			sizeArray = pointArray.clone();
		}
		return sizeArray;
	}

	/**
	 * 指定 サイズリスト(ArrayList)から新規 サイズ群情報保持オブジェクト(Object)生成.<br>
	 * @param list 入力側 サイズリスト(ArrayList)
	 * @return サイズ群情報保持オブジェクト(Object)
	 */
	public static Object newSizeArrayWithList(List<SizeF> list) {
		Object sizeArray = null;
		if (list == null) {
			DrUtLogger.error(0, null);
		} else {
			final int count = list.size();
			final PointArray cgPointArray = new PointArray(count);
			for (SizeF size : list) {
				// Each SizeF becomes one point, with width as x and height as y, in list order.
				cgPointArray.add(new PointF(size.width, size.height));
			}
			sizeArray = cgPointArray;
		}
		return sizeArray;
	}



	/*
	 * チェック
	 */
	/**
	 * 指定配列変数に指定 サイズ群情報保持オブジェクト(Object)の操作可否チェック.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 * @return true:サイズ群情報保持オブジェクト(Object)取得成功 / false:サイズ群情報保持オブジェクト(Object)取得失敗
	 */
	public static boolean checkSizeArray(Object sizeArray) {
		boolean result = false;
		if (sizeArray instanceof PointArray) {
			// No size or parity check is needed, because every entry holds one whole size.
			result = true;
		}
		return result;
	}

	/*
	 * 取得
	 */
	/**
	 * 指定 サイズ群情報保持オブジェクト(Object)要素数取得.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 * @return 要素数
	 */
	public static int count(Object sizeArray) {
		int count = 0;
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			// The entry count and the size count are the same.
			count = pointArray.size();
		}
		return count;
	}


	/*
	 * 追加
	 */
	/**
	 * 指定サイズ群情報保持オブジェクト(Object)末尾にサイズ追加.<br>
	 * @param size サイズデータ
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 */
	public static void addSize(SizeF size, Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			pointArray.add(new PointF(size.width, size.height));
		}
	}



	/*
	 * 置換
	 */
	/**
	 * 指定サイズ群情報保持オブジェクト(Object)指定位置のサイズデータ置換.<br>
	 * @param index インデックス
	 * @param size サイズデータ
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 */
	public static void replaceSizeAtIndex(final int index, final SizeF size, Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (index >= pointArray.size()) {
			DrUtLogger.error(1, null);
		} else {
			// A new PointF replaces the entry; the stored PointF is not changed.
			pointArray.set(index, new PointF(size.width, size.height));
		}
	}



	/*
	 * 削除
	 */
	/**
	 * 指定サイズ群情報保持オブジェクト(Object)指定位置のサイズデータ削除.<br>
	 * @param index インデックス
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 */
	public static void removeSizeAtIndex(final int index, Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (index >= pointArray.size()) {
			DrUtLogger.error(1, null);
		} else {
			// Removing one entry drops exactly one size and shifts later sizes down by one index.
			pointArray.remove(index);
		}
	}

	/**
	 * 指定サイズ群情報保持オブジェクト(Object)末尾のサイズデータ削除.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 */
	public static void removeLastSize(Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (pointArray.size()  > 0) {
			// The guard leaves an empty array alone without logging an error.
			pointArray.removeLastPoint();
		}
	}

	/**
	 * 指定サイズ群情報保持オブジェクト(Object)全サイズデータ削除.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 */
	public static void removeAllSizes(Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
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
	 * 指定サイズ群情報保持オブジェクト(Object)指定位置のサイズデータ取得.<br>
	 * @param index インデックス
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 * @return サイズデータ
	 */
	public static SizeF sizeAtIndex(final int index, Object sizeArray) {
		SizeF size = null;
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else if (index >= pointArray.size()) {
			DrUtLogger.error(1, null);
		} else {
			final PointF cgPoint = pointArray.get(index);
			// A new SizeF is returned, so changing it does not alter the stored entry.
			size = new SizeF(cgPoint.x, cgPoint.y);
		}
		return size;
	}

	/**
	 * 指定サイズ群情報保持オブジェクト(Object)末尾のサイズデータ取得.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 * @return サイズデータ
	 */
	public static SizeF lastSize(Object sizeArray) {
		SizeF size = null;
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final int count = pointArray.size();
			// An empty array returns null without logging, unlike a rejected array, which also
			// logs an error.
			if (count > 0) {
				final PointF cgPoint = pointArray.get(count - 1);
				size = new SizeF(cgPoint.x, cgPoint.y);
			}
		}
		return size;
	}

	/*
	 * 操作
	 */
	/**
	 * 指定サイズ群情報保持オブジェクト(Object)に変換をかける。
	 * @param transform 変換データ
	 * @param sizeArray 変換させる サイズ群情報保持オブジェクト(Object)
	 */
	public static void applyTransform(Matrix transform, Object sizeArray) {
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final RectF rect = new RectF();
			for (PointF cgPoint : pointArray.getBackingStoreList()) {
				// Anchoring the rectangle at the origin means translation has no effect; only
				// scale, rotation and skew change the width and height.
				rect.set(0, 0, cgPoint.x, cgPoint.y);
				// mapRect gives the bounding box of the transformed corners. A 90 degree rotation
				// turns (0, 0, 5, 4) into a box 4 wide and 5 high, and a scale by (2, 3) turns it
				// into 10 by 12.
				transform.mapRect(rect);
				// The width and height are written into the stored PointF, so the array is changed
				// in place.
				cgPoint.set(rect.width(), rect.height());
			}
		}
	}

	/**
	 * 指定サイズ群情報保持オブジェクト(Object)に変換をかけ、サイズ群情報保持オブジェクト(Object)を出力する。
	 * @param transform 変換データ
	 * @param sizeArray 変換させる サイズ群情報保持オブジェクト(Object)
	 * @return 変換後のサイズ群情報保持オブジェクト(Object)
	 */
	public static Object cloneWithTransform(Matrix transform, Object sizeArray) {
		// A null or non-PointArray source makes newSizeArrayWithArray return null, so this logs an
		// error and returns null. Otherwise the transform runs on the clone.
		PointArray newSizeArray = (PointArray)DrAcSizeArray.newSizeArrayWithArray(sizeArray);
		if (newSizeArray == null) {
			DrUtLogger.error(0, null);
		} else {
			DrAcSizeArray.applyTransform(transform, newSizeArray);
		}
		return newSizeArray;
	}


	/*
	 * ログ出力
	 */
	/**
	 * 指定サイズ群情報保持オブジェクト(Object)をログ出力用の文字列に変換.<br>
	 * @param sizeArray サイズ群情報保持オブジェクト(Object)
	 * @return サイズ群文字列
	 */
	public static String toString(Object sizeArray) {
		String result = null;
		final PointArray pointArray = pointArray(sizeArray);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("### ----- Log SizeArray (Count = ")
				.append(pointArray.size())
				.append(") ----- ###\n");
			// Each entry's x and y are printed; they are the width and height.
			for (PointF size : pointArray.getBackingStoreList()) {
				sb.append("  (")
					.append(size.x)
					.append(", ")
					.append(size.y)
					.append(")\n");
			}
			sb.append("### ----- Log End ----- ###");
			result = sb.toString();
		}
		return result;
	}

	// ------------------------------------------------------
	// 内部定義
	// Object to PointArray
	// ------------------------------------------------------
	private static PointArray pointArray(Object sizeArray) {
		// This is a type check only; unlike the rectangle accessor, there is no parity rule on the
		// size.
		return (sizeArray instanceof PointArray ? (PointArray)sizeArray : null);
	}
}
