/*
 * Maps integers to enum constants and back, in two schemes: plain enums are looked up by ordinal,
 * and enums that implement UnordinalEnum are looked up by the number their intValue returns. Each
 * enum class's lookup table is built on its first lookup and kept in a static map for all later
 * calls. The enumOf overloads pick the scheme by checking for UnordinalEnum. The overloads taking
 * def fall back to that default when nothing matches, and intValue gives the number that maps back
 * to a constant.
 */
package com.zenvitec.un.draw2.library.utility;

import android.util.SparseArray;

import java.util.HashMap;

public class EnumUtil {

    /**
     * Enums implementing this are keyed by intValue instead of ordinal, so their numbers need not
     * be contiguous or start at zero.
     */
    public static interface UnordinalEnum
    {
    	public int intValue();
    }
    
    private static final HashMap<Class<?>, Enum<?>[]> ordinalEnumTable = new HashMap<Class<?>, Enum<?>[]>();
    /**
     * Per enum class, a SparseArray from intValue to constant, filled on the first lookup of that
     * class.
     */
    private static final HashMap<Class<?>, SparseArray<?>> unordinalEnumTable = new HashMap<Class<?>, SparseArray<?>>();
    
    @SuppressWarnings("unchecked")
	private static <T extends Enum<T>> T[] getOrdinalEnumTable(Class<T> type)
    {
    	T[] enumValues = (T[])ordinalEnumTable.get(type);
    	if (enumValues == null)
    	{
    		enumValues = type.getEnumConstants();
    		assert (enumValues != null);
    		ordinalEnumTable.put(type, enumValues);
    	}
    	return enumValues;
    }
    
    @SuppressWarnings("unchecked")
	private static <T extends Enum<T> & UnordinalEnum> SparseArray<T> getUnordinalEnumTable(Class<T> type)
    {
    	SparseArray<T> array = (SparseArray<T>)unordinalEnumTable.get(type);
    	if (array == null)
    	{
    		T[] enumValues = type.getEnumConstants();
    		assert (enumValues != null);
    		if (enumValues != null)
    		{
    			array = new SparseArray<T>(enumValues.length);
	    		// Constants are inserted in declaration order, so if two share an intValue the
	    		// later one wins. For example, with constants of intValue 10 and 20, a lookup of
	    		// 20 gives the second and a lookup of 15 gives null.
	    		for(T en : enumValues)
	    		{
	    			array.put(en.intValue(), en);
	    		}
    			unordinalEnumTable.put(type, array);
    		}
    	}
    	return array;
    }
    
    public static <T extends Enum<T>> T ordinalEnumOf(int num, T def)
    {
    	// getDeclaringClass is used instead of getClass so that a constant with its own body still
    	// finds its enum's table.
    	T en = ordinalEnumOf(num, def.getDeclaringClass());
    	return (en != null) ? en : def;
    }
    public static <T extends Enum<T>> T ordinalEnumOf(int num, Class<T> type)
    {
    	T[] enumValues = getOrdinalEnumTable(type);
    	// Numbers out of range, negatives included, return null instead of throwing; for three
    	// constants only 0 to 2 match.
    	if (enumValues != null && num >= 0 && num < enumValues.length)
    		return enumValues[num];
    	return null;
    }
    public static <T extends Enum<T> & UnordinalEnum> T unordinalEnumOf(int num, T def)
    {
    	T en = unordinalEnumOf(num, def.getDeclaringClass());
    	return (en != null) ? en : def;
    }
    public static <T extends Enum<T> & UnordinalEnum> T unordinalEnumOf(int num, Class<T> type)
    {
    	SparseArray<T> array = getUnordinalEnumTable(type);
    	return (array != null) ? array.get(num) : null;
    }
    
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>, U extends Enum<U> & UnordinalEnum> T enumOf(int num, T def)
    {
    	if (def instanceof UnordinalEnum)
    	{
    		return (T)unordinalEnumOf(num, (U)def);
    	}
    	else
    	{
    		return ordinalEnumOf(num, def);
    	}
    }
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>, U extends Enum<U> & UnordinalEnum> T enumOf(int num, Class<T> type)
    {
    	if (UnordinalEnum.class.isAssignableFrom(type))
    	{
    		return (T)unordinalEnumOf(num, (Class<U>)type);
    	}
    	else
    	{
    		return ordinalEnumOf(num, type);
    	}
    }
    public static int intValue(Enum<?> val)
    {
    	// Inverse of enumOf: unless another constant shares its intValue, enumOf(intValue(v), v)
    	// returns v.
    	return (val instanceof UnordinalEnum) ? ((UnordinalEnum)val).intValue() : val.ordinal();
    }
}
