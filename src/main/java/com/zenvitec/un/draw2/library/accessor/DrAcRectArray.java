/*
 * Stores a list of rectangles in a plain PointArray with two points per rectangle: the first holds
 * x and y, the second holds width and height, so rectangle i sits at entries 2i and 2i+1. Callers
 * hold the array as an Object. Each method passes it through pointArray, which rejects anything
 * that is not a PointArray or whose size is odd. On a rejected array the methods log an error and
 * return null, zero, nothing, or the IOSUtil.CGRectNull() value; checkRectArray instead just
 * returns false.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/**
 * 矩形群情報保持オブジェクト(Object)にアクセスするクラス.<br>
 */
public class DrAcRectArray {

	// ------------------------------------------------------
	// メソッド
	// ------------------------------------------------------

	/*
	 * 生成
	 */
	/**
	 * 新規 矩形群情報保持オブジェクト(Object)生成.<br>
	 * @return 矩形群情報保持オブジェクト(Object)
	 */
	public static Object newRectArray() {
		// An empty array has even size, so it passes the pointArray check.
		return new PointArray();
	}

	/**
	 * 指定キャパシティーの新規 矩形群情報保持オブジェクト(Object)生成.<br>
	 * @return 矩形群情報保持オブジェクト(Object)
	 */
	public static Object newRectArrayWithCapacity(final int capacity) {
		// Each rectangle takes two entries, so a capacity of 3 reserves 6 points.
		return new PointArray(capacity * 2);
	}

	/**
	 * 指定 矩形群情報保持オブジェクト(Object)から新規 矩形群情報保持オブジェクト(Object)生成.<br>
	 * @param src 入力側 矩形群情報保持オブジェクト(Object)
	 * @return 矩形群情報保持オブジェクト(Object)
	 */
	public static Object newRectArrayWithArray(Object src) {
		Object rectArray = null;
		// A null, non-PointArray or odd-sized source gives null here, so the method logs an error
		// and returns null without cloning.
		final PointArray pointArray = pointArray(src);
		if (pointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			rectArray = pointArray.clone();
		}
		return rectArray;
	}

	/**
	 * 指定 矩形リスト(ArrayList)から新規 矩形群情報保持オブジェクト(Object)生成.<br>
	 * @param rectList 入力側 矩形リスト(ArrayList)
	 * @return 矩形群情報保持オブジェクト(Object)
	 */
	public static Object newRectArrayWithList(final List<RectEx> rectList) {
		Object rectArray = null;
		if (rectList == null) {
			DrUtLogger.error(0, null);
		} else {
			final int count = rectList.size();
			// The array is sized for two entries per rectangle, and rectangles are appended in
			// list order.
			final PointArray cgPointArray = new PointArray(count * 2);
			for (RectEx rect : rectList) {
				// Width and height are stored as they are, not as right and bottom edges;
				// applyTransform relies on this form.
				cgPointArray.add(new PointF(rect.x, rect.y));
				cgPointArray.add(new PointF(rect.width, rect.height));
			}
			rectArray = cgPointArray;
		}
		return rectArray;
	}



	/*
	 * チェック
	 */
	/**
	 * 指定配列変数に指定 矩形群情報保持オブジェクト(Object)の操作可否チェック.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 * @return true:矩形群情報保持オブジェクト(Object)取得成功 / false:矩形群情報保持オブジェクト(Object)取得失敗
	 */
	public static boolean checkRectArray(Object rectArray) {
		boolean result = false;
		if (rectArray instanceof PointArray) {
			final PointArray cgPointArray = (PointArray)rectArray;
			// An odd size would leave the last rectangle without its width and height entry, so
			// the check fails.
			if (cgPointArray.size() % 2 == 0) {
				result = true;
			}
		}
		return result;
	}


	/*
	 * 取得
	 */
	/**
	 * 指定 矩形群情報保持オブジェクト(Object)要素数取得.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 * @return 要素数
	 */
	public static int count(Object rectArray) {
		int count = 0;
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			// The division is exact because pointArray only passes even sizes; 6 entries give 3
			// rectangles.
			count = cgPointArray.size() / 2;
		}
		return count;
	}


	/*
	 * 追加
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)末尾に矩形追加.<br>
	 * @param rect 矩形データ
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static void addRect(RectEx rect, Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			cgPointArray.add(new PointF(rect.x, rect.y));
			cgPointArray.add(new PointF(rect.width, rect.height));
		}
	}



	/*
	 * 置換
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)指定位置の矩形データ置換. インデックスは、id(rectArray)上のものではなく、矩形単位のもの.<br>
	 * @param index インデックス
	 * @param rect 矩形データ
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static void replaceRectAtIndex(final int index, final RectEx rect, Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final int indexAry = index * 2;
			// The rectangle's second entry is at indexAry + 1, so indexAry must be below size - 1.
			// With 4 entries, index 1 gives 2, which is below 3 and passes; index 2 gives 4 and
			// logs code 1.
			if (indexAry >= cgPointArray.size() - 1) {
				DrUtLogger.error(1, null);
			}
			cgPointArray.set(indexAry + 0, new PointF(rect.x, rect.y));
			cgPointArray.set(indexAry + 1, new PointF(rect.width, rect.height));
		}
	}



	/*
	 * 削除
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)指定位置の矩形データ削除. インデックスは、id(rectArray)上のものではなく、矩形単位のもの.<br>
	 * @param index インデックス
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static void removeRectAtIndex(final int index, Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final int indexAry = index * 2;
			if (indexAry >= cgPointArray.size() - 1) {
				DrUtLogger.error(1, null);
			}
			cgPointArray.remove(indexAry);
			// The first remove shifts the width and height entry down to indexAry, so removing at
			// the same position twice drops both entries of the rectangle.
			cgPointArray.remove(indexAry);
		}
	}

	/**
	 * 指定矩形群情報保持オブジェクト(Object)末尾の矩形データ削除.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static void removeLastRect(Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else if (cgPointArray.size()  > 0) {
			// The size is always even, so a non-zero size holds at least two entries, and the two
			// removals take off exactly one rectangle.
			cgPointArray.removeLastPoint();
			cgPointArray.removeLastPoint();
		}
	}

	/**
	 * 指定矩形群情報保持オブジェクト(Object)全矩形データ削除.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static void removeAllRects(Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			cgPointArray.clear();
		}
	}




	/*
	 * 取得
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)指定位置の矩形データ取得. インデックスは、id(rectArray)上のものではなく、矩形単位のもの.<br>
	 * @param index インデックス
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 * @return 矩形データ
	 */
	public static RectEx rectAtIndex(final int index, Object rectArray) {
		RectEx rect = null;
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
			// A rejected array gives the IOSUtil.CGRectNull() value rather than null.
			rect = IOSUtil.CGRectNull();
		} else {
			final int indexAry = index * 2;
			// This is the same bound as in replaceRectAtIndex: both entries 2i and 2i+1 must
			// exist.
			if (indexAry >= cgPointArray.size() - 1) {
				DrUtLogger.error(1, null);
				rect = IOSUtil.CGRectNull();
			} else {
				final PointF cg0 = cgPointArray.get(indexAry + 0);
				final PointF cg1 = cgPointArray.get(indexAry + 1);
				// A new RectEx is built from the two entries' float values, so changing it does
				// not touch the stored points.
				rect = new RectEx(cg0.x, cg0.y, cg1.x, cg1.y);
			}
		}
		return rect;
	}

	/**
	 * 指定矩形群情報保持オブジェクト(Object)末尾の矩形データ取得.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 * @return 矩形データ
	 */
	public static RectEx lastRect(Object rectArray) {
		RectEx rect = null;
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
			rect = IOSUtil.CGRectNull();
		} else {
			final int count = cgPointArray.size();
			// An empty array leaves rect null, while a rejected array gives IOSUtil.CGRectNull();
			// callers see both cases.
			if (count > 0) {
				// With an even size of at least two, the last rectangle is always at count - 2 and
				// count - 1.
				final PointF cg0 = cgPointArray.get(count - 2);
				final PointF cg1 = cgPointArray.get(count - 1);
				rect = new RectEx(cg0.x, cg0.y, cg1.x, cg1.y);
			}
		}
		return rect;
	}

	/*
	 * 操作
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)に変換をかける。
	 * @param transform 変換データ
	 * @param rectArray 変換する 矩形群情報保持オブジェクト(Object)
	 */
	public static void applyTransform(Matrix transform, Object rectArray) {
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			final int count = cgPointArray.size();
			final RectF rect = new RectF();
			for (int idx = 0; idx < count; idx += 2) {
				final PointF cg0 = cgPointArray.get(idx);
				final PointF cg1 = cgPointArray.get(idx + 1);
				// The rectangle is converted to edge form because Matrix.mapRect works on left,
				// top, right and bottom; (10, 20) with (30, 40) becomes 10, 20, 40, 60.
				rect.set(cg0.x, cg0.y, cg0.x + cg1.x, cg0.y + cg1.y);
				// mapRect replaces the rectangle with the bounding box of its mapped corners, so a
				// rotation widens the box instead of keeping a rotated shape. A scale by 2 turns
				// 10, 20, 40, 60 into 20, 40, 80, 120.
				transform.mapRect(rect);
				cg0.set(rect.left, rect.top);
				// The stored PointF objects are changed in place and go back to width and height
				// form, here (20, 40) with (60, 80).
				cg1.set(rect.width(), rect.height());
			}
		}
	}

	/**
	 * 指定矩形群情報保持オブジェクト(Object)に変換をかけ、矩形群情報保持オブジェクト(Object)を出力する。
	 * @param transform 変換データ
	 * @param rectArray 変換する 矩形群情報保持オブジェクト(Object)
	 * @return 変換後の 矩形群情報保持オブジェクト(Object)
	 */
	public static Object cloneWithTransform(Matrix transform, Object rectArray) {
		// For a rejected source, newRectArrayWithArray returns null, both that method and this one
		// log an error, and null is returned. Otherwise the transform runs on the clone.
		PointArray newRectArray = (PointArray)DrAcRectArray.newRectArrayWithArray(rectArray);
		if (newRectArray == null) {
			DrUtLogger.error(0, null);
		} else {
			DrAcRectArray.applyTransform(transform, newRectArray);
		}
		return newRectArray;
	}


	/*
	 * ログ出力
	 */
	/**
	 * 指定矩形群情報保持オブジェクト(Object)をログ出力用の文字列に変換.<br>
	 * @param rectArray 矩形群情報保持オブジェクト(Object)
	 */
	public static String toString(Object rectArray) {
		String result = null;
		final PointArray cgPointArray = pointArray(rectArray);
		if (cgPointArray == null) {
			DrUtLogger.error(0, null);
		} else {
			StringBuilder sb = new StringBuilder();
			final int count = cgPointArray.size();
			sb 	.append("### ----- Log RectArray (Count = ")
				.append(count / 2)
				.append(") ----- ###\n");
			// The loop steps two entries at a time and prints the x, y, width and height of one
			// rectangle per line.
			for (int idx = 0; idx < count; idx += 2) {
				final PointF cg0 = cgPointArray.get(idx);
				final PointF cg1 = cgPointArray.get(idx + 1);
				sb	.append("  (")
					.append(cg0.x).append(", ").append(cg0.y).append(", ")
					.append(cg1.x).append(", ").append(cg1.y).append(")\n")
					;
			}
			sb	.append("### ----- Log End ----- ###");
			result = sb.toString();
		}
		return result;
	}



	// ------------------------------------------------------
	// 内部定義
	// Object to PointArray
	// ------------------------------------------------------
	private static PointArray pointArray(Object rectArray) {
		PointArray pointArray = null;
		if (rectArray instanceof PointArray) {
			pointArray = (PointArray)rectArray;
			// A PointArray of odd size is refused because its last rectangle would lack a width
			// and height entry.
			if (pointArray.size() % 2 != 0) {
				pointArray = null;	// キャスト可能だが2で割り切れない
			}
		}
		return pointArray;
	}
}
