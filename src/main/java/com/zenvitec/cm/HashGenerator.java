/*
 * Wraps one MessageDigest: bytes and UTF-8 strings are fed in with append, and getHash finishes
 * the digest once and caches it, so appends after the first getHash do not change the result.
 * createHashString runs the whole sequence for one byte array. encodeHexString and decodeHexString
 * convert between bytes and lowercase hex, two characters per byte.
 */
package com.zenvitec.cm;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigest によるハッシュ値の生成.
 * append でデータを追加し、getHash / getHashString で結果を得る。
 * appendSecretSeed はアプリ固有の秘密の種を加える (zip の署名、パスワードのハッシュ)。
 */
public class HashGenerator {
	
	public enum Algorithm {
		MD5("MD5"),
		SHA1("SHA-1");
		
		private final String _jcaName;
		Algorithm(String jcaName) { _jcaName = jcaName; }
	}
	
	/** アプリ固有の秘密の種 */
	private static final byte[] SECRET_SEED = {
		(byte)0x7c, (byte)0x06, (byte)0xB9, (byte)0x2a, (byte)0xa7, (byte)0x4E, (byte)0x2A, (byte)0xea,
		(byte)0x1c, (byte)0xbb, (byte)0x3c, (byte)0xaa, (byte)0x6D, (byte)0x99, (byte)0x9b, (byte)0x47,
	};
	
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	
	private MessageDigest _digest;
	private byte[] _hash;
	
	public HashGenerator(Algorithm algorithm) throws NoSuchAlgorithmException {
		// Each enum value carries the algorithm name MessageDigest.getInstance expects.
		_digest = MessageDigest.getInstance(algorithm._jcaName);
		_hash = null;
	}
	
	/** @return 生成できない場合は null */
	public static HashGenerator createHashGenerator(Algorithm algorithm) {
		try {
			return new HashGenerator(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// On failure the error is logged and null returned, and createHashString then appends
			// nothing.
			CmLog.error(e);
			return null;
		}
	}
	
	/** data のハッシュ値を 16 進文字列で sb に追加する */
	public static void createHashString(byte[] data, Algorithm algorithm, StringBuilder sb) {
		HashGenerator gen = createHashGenerator(algorithm);
		if (gen != null) {
			gen.append(data, 0, data.length);
			sb.append(gen.getHashString());
		}
	}
	
	public static String encodeHexString(byte[] data) {
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The high nibble comes first, so byte 0xa5 becomes "a5".
			chars[i * 2] = HEX_CHARS[(data[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX_CHARS[data[i] & 0x0f];
		}
		return new String(chars);
	}
	
	public static byte[] decodeHexString(String str) {
		// An odd trailing character is ignored.
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		}
		return data;
	}
	
	/** 文字列を UTF-8 で追加する */
	public void append(String str) {
		try {
			byte[] data = str.getBytes("UTF-8");
			append(data, 0, data.length);
		} catch (UnsupportedEncodingException e) {
			CmLog.error(e);
		}
	}
	
	public void append(byte[] data, int offset, int length) {
		_digest.update(data, offset, length);
	}
	
	public void appendSecretSeed() {
		append(SECRET_SEED, 0, SECRET_SEED.length);
	}
	
	/** 最初の呼び出しで確定し、以後は同じ値を返す */
	public byte[] getHash() {
		if (_hash == null) {
			// digest() resets the MessageDigest, so the cached value is what keeps later calls
			// returning the same hash.
			_hash = _digest.digest();
		}
		return _hash;
	}
	
	public String getHashString() {
		return encodeHexString(getHash());
	}
}
