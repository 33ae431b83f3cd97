/*
 * Older codec and counter that encode an int in base 62 using digits and upper- and lower-case
 * letters, at most six characters long. generate reads the counter before incrementing it under
 * the instance lock, so a fresh generator yields "0" first, and it returns null once the counter
 * reaches Integer.MAX_VALUE.
 */
package com.zenvitec.un.draw2.library.utility.id;

/**
 * 旧IDジェネレータ。
 * 
 */
public class DrUtOldIdGenerator
{
	// ////////////////////////////////////////////////////////////////////////
	//
	// Public Methods
	//
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * 値をIDにエンコードする。
	 */
	public static String Encode(int n)
	{
		char[] c = new char[s_max_digits];
		int p = s_max_digits - 1; // 右端
		// Six base-62 digits cover more than 2^31, so any non-negative int fits. Example: 100 = 1
		// × 62 + 38 gives "1c".
		while ( n >= s_basenum ) {
			int m = n / s_basenum;
			c[p--] = encode_char(n - m * s_basenum);
			n = m;
		}
		c[p] = encode_char(n);
		return new String(c, p, s_max_digits - p);
	}

	/**
	 * IDをデコードする。
	 */
	public static int Decode(String string)
	{
		final int l = string.length();

		assert l > 0 && l <= s_max_digits;
		
		int n = 0;
		for (char c: string.toCharArray()) {
			// Each character's digit value is its index in s_charset, accumulated most significant
			// digit first, so "1c" gives 1 × 62 + 38 = 100.
			n = n * s_basenum + decode_char(c);
		}

		return n;
	}

	/**
	 * IDカウンターを取得する。
	 */
	public int count()
	{
		return m_count;
	}

	/**
	 * IDカウンターを設定する。
	 */
	public void setCount(int count)
	{
		m_count = count;
	}

	/**
	 * IDを生成する。
	 */
	public String generate()
	{
		int n;

		synchronized(this) {
			if ( m_count == Integer.MAX_VALUE ) {
				return null; // 最大個数を越えたら無視。
			}

			n = m_count;
			m_count++;
		}
		return Encode(n);
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// Private Methods
	//
	// ////////////////////////////////////////////////////////////////////////
	private static final int s_basenum = 62;
	private static final int s_max_digits = 6;
	private static final String s_charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	static {
		assert s_charset.length() == s_basenum;
	}

	// エンコード
	private static char encode_char(int n)
	{
		return s_charset.charAt(n);
	}

	// デコード
	private static int decode_char(char c)
	{
		int x = s_charset.indexOf(c);
		assert x >= 0;
		return x;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// Private Properties
	//
	// ////////////////////////////////////////////////////////////////////////
	private int m_count = 0;
}
