package com.zenvitec.cm;

import java.util.ArrayList;
import java.util.List;

public class TypeUtils {
	
	/**
	 * boolean value の型変換。
	 *  (0,1) -> (false, true)
	 */
	public static boolean toBool(int intValue) {
		return (intValue != 0);
	}

	/**
	 * int value の型変換。
	 *  (false,true) -> (0, 1)
	 */
	public static short toInt16(boolean boolValue) {
		return (short)(boolValue ? 1 : 0);
	}

	/**
	 * 任意のデータから数値に変換する（不明な場合は 0）.
	 * 
	 * @param o 入力オブジェクト.
	 * @return Number オブジェクト. 不明な場合 0.
	 */
	public static Number toNumber(Object o) {
		// Anything that is not a Number, including null, falls back to Integer 0. A Number is
		// returned as is, so callers narrowing it may overflow or truncate.
		Number dValue = 0;
		if (o != null && o instanceof Number) {
			dValue = (Number)o;
		}
		return dValue;
	}

	/**
	 * 任意のデータから浮動小数点値に変換する（不明な場合は 0）.
	 * 
	 * @param o 入力オブジェクト.
	 * @return 浮動小数点値. 不明な場合 0.
	 */
	public static double toDouble(Object o) {
		return toNumber(o).doubleValue();
	}

	/**
	 * 任意のデータから浮動小数点値に変換する（不明な場合は 0）.
	 * 
	 * @param o 入力オブジェクト.
	 * @return 浮動小数点値. 不明な場合 0.
	 */
	public static float toFloat(Object o) {
		return toNumber(o).floatValue();
	}


	/**
	 * 任意のデータから整数値に変換する（不明な場合は 0）.
	 * 
	 * @param o 入力オブジェクト.
	 * @return 整数値. 不明な場合 0.
	 */
	public static int toInt(Object o) {
		return toNumber(o).intValue();
	}
	
	/**
	 * 任意の List から浮動小数点値の List へ変換する.
	 * List に含まれるデータの型は不問.
	 * データが取り出せない場合は 0 

	 * @param in List データ.
	 * @return 浮動小数点値の List.
	 */
	public static List<Double> toDoubleList(List<?> in) {
		// A null list throws. Each element is converted independently, so non-numbers become 0.0
		// and the size is kept.
		List<Double> out = new ArrayList<Double>(in.size());
		for (Object o : in) out.add(toDouble(o));
		return out;
	}

	/**
	 * 任意の List から浮動小数点値の List へ変換する.
	 * List に含まれるデータの型は不問.
	 * データが取り出せない場合は 0 

	 * @param in List データ.
	 * @return 浮動小数点値の List.
	 */
	public static List<Float> toFloatList(List<?> in) {
		List<Float> out = new ArrayList<Float>(in.size());
		for (Object o : in) out.add(toFloat(o));
		return out;
	}

	/**
	 * 任意の List から整数値の List へ変換する.
	 * List に含まれるデータの型は不問.
	 * データが取り出せない場合は 0 

	 * @param in List データ.
	 * @return 整数のデータ List.
	 */
	public static List<Integer> toIntList(List<?> in) {
		List<Integer> out = new ArrayList<Integer>(in.size());
		for (Object o : in) out.add(toInt(o));
		return out;
	}
}
