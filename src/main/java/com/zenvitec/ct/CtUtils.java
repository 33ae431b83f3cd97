package com.zenvitec.ct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各種ユーティリティです。
 */
public final class CtUtils {
	
	/**
	 * 可変長引数からリストを生成します。
	 * @param a 任意の型の可変長引数
	 * @return 与えられた要素を並べたリストです。
	 */
	public static <T> List<T> toList(T... a) {
		// The list is backed by the array and fixed in size; add and remove throw.
		return Arrays.asList(a);
	}
	
	/**
	 * キーと値の対からマップを生成します。
	 * @param k1 任意の型のキー
	 * @param v1 キーに対応する値
	 * @param k2 任意の型のキー
	 * @param v2 キーに対応する値
	 * @return 与えられた要素を並べたマップです。
	 */
	public static <K, V> Map<K, V> toMap(K k1, V v1, K k2, V v2) {
		Map<K, V> map = new HashMap<K, V>();
		map.put(k1, v1);
		// If k1 equals k2, the second value replaces the first.
		map.put(k2, v2);
		return map;
	}
	
	/**
	 * 文字列がnullの場合は、空の文字列を返します。
	 * @param s 文字列
	 * @return sが非nullの場合はそのまま返し、nullの場合は空の文字列を返します。
	 */
	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}
	
	/**
	 * 文字列が空の文字列の場合は、nullを返します。
	 * @param s 文字列
	 * @return sが非空の場合はそのまま返し、空の場合はnullを返します。
	 */
	public static String nullIfEmpty(String s) {
		String str;
		if (s == null) {
			str = null;
		} else if (s.isEmpty()) {
			str = null;
		} else {
			str = s;
		}
		return str;
	}
	
	/**
	 * 値の一致判定関数です。
	 * @param o1 任意の型のオブジェクト
	 * @param o2 任意の型のオブジェクト
	 */
	public static boolean objectEquals(Object o1, Object o2) {
		boolean result;
		if (o1 == null && o2 == null) {
			result = true;
		} else if (o1 == null && o2 != null) {
			result = false;
		} else if (o1 != null && o2 == null) {
			result = false;
		} else {
			result = o1.equals(o2);
		}
		return result;
	}
	
	/**
	 * ハッシュ値のユーティリティです。
	 * 各要素のハッシュ値に位置を組み合わせて合成します。nullの要素は無視されます。
	 * @param objs ハッシュの対象となるオブジェクト
	 * @return ハッシュ値
	 */
	public static int objectHashCode(Object... objs) {
		int length = objs.length;
		int h = 0;
		for (int i = 1; i <= length; ++i) {
			Object obj = objs[i - 1];
			if (obj != null) {
				// Mixing in length - i makes position matter, so swapping two elements usually
				// changes the hash; null elements are skipped entirely.
				h = (31 * obj.hashCode() + h) ^ (length - i);
			}
		}
		return h;
	}
	
	private CtUtils() {
		// インスタンス化を抑制
	}
}
