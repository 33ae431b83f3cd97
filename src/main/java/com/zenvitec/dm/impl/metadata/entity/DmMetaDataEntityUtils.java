package com.zenvitec.dm.impl.metadata.entity;

import com.zenvitec.dm.fw.DmUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * Static helpers for converting entity dates to and from the numbers in sync maps.
 */
public class DmMetaDataEntityUtils {
	
	/**
	 * private constructor
	 */
	private DmMetaDataEntityUtils(){};

	/**
	 * Returns the numeric value stored under key as a Double, or null if absent or not a number.
	 */
	public static Double getDoubleFromDictionary(HashMap<String, Object> dic, String key) {
		Double d = null;
		if (dic.containsKey(key)) {
			if (dic.get(key) != null) {
				// A non-numeric value, such as a String, is treated like an absent key.
				if (dic.get(key) instanceof Number) {
					Number n = (Number)dic.get(key);
					d = n.doubleValue();
				}
			}
		}
		return d;
	}
	
	/**
	 * Returns null for null input instead of converting it.
	 */
	public static Date getDateFromDoubleIfNullAsNull(Double d) {
		return d == null ? null : DmUtils.dateFromNumber(d);
	}
	
	/**
	 * When minValueAsBool is set, a null date or one not after the Unix epoch yields null.
	 */
	public static Object getDoubleFromDate(Date d, boolean minValueAsBool) {
		// oflag is true only for a non-null date strictly after the Unix epoch.
		boolean oflag = (d == null || DmUtils.UNIX_EPOCH.compareTo(d) >= 0) ? false : true;
		return (minValueAsBool && !oflag) ? null : DmUtils.dateAsNumber(d);
	}
}
