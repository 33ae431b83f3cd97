/*
 * Hands out DrUtId values from a counter and a prefix held under the instance lock, and converts
 * IDs to and from compact strings. A count is written in base 92 over printable ASCII characters;
 * a non-zero prefix goes in front, separated by one space. Decoding first validates the text
 * against a precompiled pattern, then maps each character back through an inverse table built in
 * the static initializer. The string codec is static and uses only per-thread scratch state.
 */
package com.zenvitec.un.draw2.library.utility.id;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IDジェネレータ。
 * 
 */
public class DrUtIdGenerator
{
	/**
	 * コンストラクタ。
	 */
	public DrUtIdGenerator()
	{
	}

	/**
	 * 現在のIDカウンター値を取得する。
	 */
	public long count()
	{
		synchronized (this)	{
			return m_count;
		}
	}

	/**
	 * 現在のIDカウンター値をを設定する。
	 * 
	 * @param count
	 *            カウンター値
	 * 
	 * 		<説明> 指定を行うと、それ以降に生成されるどのIDも、指定値より大きいものとなる。
	 */
	public void setCount(long count)
	{
		synchronized (this) {
			m_count = count;
		}
	}

	/**
	 * 現在のプレフィクス値を取得する。
	 */
	public long prefix()
	{
		synchronized (this) {
			return m_prefix;
		}
	}

	/**
	 * 現在のプレフィクス値を設定する。
	 */
	public void setPrefix(long prefix)
	{
		synchronized (this) {
			m_prefix = prefix;
		}
	}

	/**
	 * IDを生成する。
	 * 
	 * @return 生成したID。 生成できない場合はnilとなる。 (IDカウンターがオーバーフローした場合。 特定の
	 *         ジェネレータが生成できるIDの個数には簡単な上限があり、それを越えて生成しようとするとこういうことが起きる)
	 */
	public DrUtId generateId()
	{
		long count, prefix;

		synchronized (this) {
			// The check comes before the increment, so the counter never wraps; once it reaches
			// Long.MAX_VALUE every call returns null.
			if ( m_count == Long.MAX_VALUE ) {
				return null;
			}
			// Pre-increment means a fresh generator hands out count 1 first, so count 0, which has
			// no string form, is never generated.
			m_count++;
			
			count = m_count;
			prefix = m_prefix;
		}

		// Count and prefix are copied inside the lock so the pair is consistent; the object is
		// built outside it.
		return DrUtId.idWithCount(count, prefix);
	}

	// ////////////////////////////////////////////////////////////////////////////
	//
	// - エンコーディング & デコーディング
	//
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * IDを文字列に変換する。 nilはnilに変換 ( = nilはnilにエンコード可能)。
	 */
	public static String stringFromId(DrUtId id)
	{
		String string = null;

		if ( id != null ) {
			// プレフィクスが0のとき、無視。
			long prefix = id.prefix();
			long count = id.count();
			
			String encodedPrefix = null;
			if (prefix != 0) {
				encodedPrefix = encode64bitToString(prefix);
			}

			// A zero count makes encodeToString return null. Example: prefix 1 and count 100 give
			// "1 18", since 100 = 1 × 92 + 8.
			string = encodeToString(count, encodedPrefix);
		}

		return string;
	}

	/**
	 * 文字列からIDに変換する。
	 */
	static public DrUtId idFromString(String string)
	{
		// Each thread has its own holder, so concurrent decodes never share it; clearing it stops
		// a prefix left by an earlier call on this thread from being reused.
		Reference<String> prefix = TLSStringRef.get();
		prefix.value = null;

		// デコード。
		long count = decodeFromString(string, prefix);

		// IDの生成。
		
		long prefixResult;
		if (prefix.value != null) {
			prefixResult  = decodeFromString(prefix.value, null);
		}
		else {
			prefixResult = 0;
		}

		// Null or unmatched text decodes to count 0 and prefix 0, which still yields an ID rather
		// than null.
		return DrUtId.idWithCount(count, prefixResult);
	}

	/**
	 * 境界の取扱い以外での最大数値IDから文字列に変換する。
	 */
	static public String stringFromNumber(long number)
	{
		String result;
		
		if (number != 0L) {
			result = encodeToString(number, null);
		}
		else {
			result = null;
		}
	
		return result;
	}

	/**
	 * 文字列から最大数値IDに変換する。 不正な文字列は0になる。
	 */
	static public long numberFromString(String string)
	{
		// デコード。
		return decodeFromString(string, null);
	}

	/**
	 * ID文字列の配列から、このIDジェネレータで管理されるIDの配列に変換する。
	 */
	static public List<DrUtId> idsFromIdStrings(List<String> keys)
	{
		List<DrUtId> result;

		if ( keys == null ) {
			result = null;
		}
		else {
			result = new ArrayList<DrUtId>(keys.size());

			for (String key: keys) {
				DrUtId id = idFromString(key);

				// Only null IDs are dropped; unparsable keys come back as count-0 IDs and are
				// kept.
				if ( id != null ) {
					result.add(id);
				}
			}
		}

		return result;
	}
	
	/**
	 * このIDジェネレータで管理されるIDの配列から、ID文字列の配列を生成する。
	 */
	static public List<String> idStringsFromIds(List<DrUtId> ids)
	{
		List<String> result;

		if ( ids == null ) {
			result = null;
		}
		else {
			result = new ArrayList<String>(ids.size());

			for (DrUtId id: ids) {
				String nskey = DrUtIdGenerator.stringFromId(id);

				// Null IDs and IDs with count 0 encode to null and are left out, so the result can
				// be shorter than the input.
				if ( nskey != null ) {
					result.add(nskey);
				}
			}
		}

		return result;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	//
	// CharSet & Regular Expression
	//
	// /////////////////////////////////////////////////////////////////////////
	static final int BASE = 92;
	/**
	 * Ten base-92 digits exceed 2^63, so any non-negative long fits in the buffer.
	 */
	static final int MAX_DIGITS = 10; /* 最大文字数 */
	static final char SEPARATOR = ' ';
	
	/**
	 * A character's position here is its digit value; the set has no space, so the separator can
	 * never occur inside a number.
	 */
	private static final char[] CHARSET_TABLE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\"#$%&'()*+,-./:;<=>@[\\]^_`{|}~".toCharArray();	;
	static final char INVERSE_OFFSET = '!';	// INVERSE_TABLEの添字のオフセット。
	/**
	 * One slot per character from '!' to '~'; slots for characters outside the charset stay 0.
	 */
	private static final char[] INVERSE_TABLE = new char['~' - INVERSE_OFFSET + 1];
	private static final ThreadLocal<Reference<String>> TLSStringRef = new ThreadLocal<Reference<String>>() {
		@Override
		protected Reference<String> initialValue() {
			return new Reference<String>();
		}
	};
	private static final Pattern ID_PATTERN;
	
	static {
		// キャラセットが、想定した通りか？
		assert CHARSET_TABLE.length == BASE;
		for (char digit = 0; digit < BASE; digit++) {
			INVERSE_TABLE[CHARSET_TABLE[digit] - INVERSE_OFFSET] = digit;
		}
		
		// 正規表現の前処理
		final String rawCharSet = new String(CHARSET_TABLE);
		// Pattern.quote makes the brackets, backslash, caret and hyphen in the charset count as
		// literal characters inside the character class.
		final String charsetPattern = "([" + Pattern.quote(rawCharSet) + "]+)";
		// Group 1 is one run of digits; group 2 exists only when a space and a second run follow,
		// and matches() requires the whole string to fit.
		final String idPattern = charsetPattern + "(?:" + SEPARATOR + charsetPattern + ")?";
		
		ID_PATTERN = Pattern.compile(idPattern); 
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	//
	// - Private Methods
	//
	// ////////////////////////////////////////////////////////////////////////////
	
	// テンプレート用参照ホルダ
	static class Reference<T> {
		T value;
	}
	
	// エンコード
	static char encodeToChar(char digit) {
		return CHARSET_TABLE[digit];
	}
	static String encode64bitToString(long n) {
		char[] c = new char[MAX_DIGITS];
		int p = MAX_DIGITS - 1; 
		// Digits are written right to left. Example: 100 stores charset[8], which is '8', leaves n
		// = 1, then '1' goes in front, giving "18".
		while ( n >= BASE ) {
			long m = n / BASE;
			c[p--] = encodeToChar((char)(n - m * BASE));
			n = m;
		}
		c[p] = encodeToChar((char)n);
		return new String(c, p, MAX_DIGITS - p);
	}
	
	// デコード
	static char decodeFromChar(char c) {
		char baseNumber = (char)(c - INVERSE_OFFSET);
		return INVERSE_TABLE[baseNumber];
	}
	static long decode64bitFromString(String string) {
		final char[] digits = string.toCharArray();
		long result = 0L;
		for (char digit: digits) {
			result = result * BASE + decodeFromChar(digit);
		}
		return result;
	}
	
	// 入力のチェック
	static String checkStringInput(String string, Reference<String> prefix) {
		String result = null;
		
		// NILチェック
		if (string != null) {
			Matcher matcher = ID_PATTERN.matcher(string);
			
			boolean matches = matcher.matches();
			
			if (matches == false) {
				result = null;
			}
			else {
				// With one group the lone run is the count; with two, the first is the prefix and
				// is stored only when a holder was passed, which is how numberFromString drops a
				// prefix.
				String count = matcher.group(2);
				if (count == null) {
					String base36number = matcher.group(1);
					result = base36number;
				}
				else {
					result = count;
					if (prefix != null) {
						prefix.value = matcher.group(1);
					}
				}
			}
		}
		
		return result;
	}
	
	// mashup
	static String encodeToString(long count, String prefix) {
		String string = null;
		
		if (count == 0) {
			string = null;
		}
		else {
			String stringFromNumber = encode64bitToString(count);
			
			if ( prefix != null) {
				String prefixedNumber = prefix + SEPARATOR + stringFromNumber;
				string = prefixedNumber;
			}
			else {
				string = stringFromNumber;
			}
		}
		
		return string;
	}
	
	static long decodeFromString(String string, Reference<String> prefix) {
		String checkResult = checkStringInput(string, prefix);
		
		long result;
		if (checkResult == null) {
			result = 0;
		}
		else {
			result = decode64bitFromString(checkResult);
		}
		
		return result;
	}
	

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Private Properties
	//
	// ///////////////////////////////////////////////////////////////////////////
	private long m_count = 0;
	private long m_prefix = 0;
}
