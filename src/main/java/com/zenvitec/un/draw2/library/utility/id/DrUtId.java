/*
 * Value type that names an item by a non-negative count paired with a non-negative prefix. The
 * factory checks both numbers and stores a precomputed 32-bit hash of them, so hashCode is a field
 * read that agrees with equals, which compares the two numbers.
 */
package com.zenvitec.un.draw2.library.utility.id;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.Locale;

/**
 * ID。
 * 
 */
public class DrUtId
{
	/**
	 * 同等性を調べる。
	 */
	public boolean isEqualToId(DrUtId uid)
	{
		boolean result = true;

		// null
		if ( uid == null ) {
			result = false;
		}
		// this
		else if ( uid == this ) {
			result = true;
		}
		// 数値
		else if ( (m_count != uid.m_count) || (this.m_prefix != uid.m_prefix) ) {
			result = false;
		}

		return result;
	}

	/**
	 * IDのカウントを取得する。
	 */
	public long count()
	{
		return m_count;
	}

	/**
	 * IDのプレフィックスを取得する。
	 */
	public long prefix()
	{
		return m_prefix;
	}

	/**
	 * 同等性を調べる。
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result;
		
		if (obj instanceof DrUtId) {
			result = isEqualToId((DrUtId)obj);
		}
		else {
			result = false;
		}
		
		return result;
	}

	/**
	 * ハッシュコードを取得する。
	 */
	@Override
	public int hashCode()
	{
		return m_hash;
	}

	/**
	 * カウントとプレフィックスからIDオブジェクトを生成する。
	 */
	static public DrUtId idWithCount(long count, long prefix)
	{
		DrUtId uid = null;

		// A negative count or prefix logs an error and yields null instead of an ID.
		if ( count >= 0 && prefix >= 0 ) {
			uid = new DrUtId();
			uid.m_count = count;
			uid.m_prefix = prefix;
			uid.m_hash = hash(uid.m_count, uid.m_prefix);
		}
		else {
			DrUtLogger.error(0, null);
		}

		return uid;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.getDefault(), "", m_prefix, m_count);
	}

	/**
	 * FNV-1a 32bit
	 */
	static int hash(long count, long prefix)
	{
		// Each long is split into its high and low 32-bit halves, and each half in turn is XORed
		// in and then multiplied, with int overflow wrapping silently.
		int c0 = 0x811c9dc5;
		
		c0 ^= (int)(count >> 32);
		c0 *= 0x01000193;
		c0 ^= (int)count;
		c0 *= 0x01000193;
		c0 ^= (int)(prefix >> 32);
		c0 *= 0x01000193;
		c0 ^= (int)prefix;
		c0 *= 0x01000193;
		
		return c0;
	}
	
	// ==================
	// Private Properties
	//
	private long m_count;
	private long m_prefix;
	private int m_hash;
}
