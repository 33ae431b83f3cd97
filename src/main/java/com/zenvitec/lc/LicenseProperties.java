/*
 * Keeps license values in NtUserDefaults as Base64 text of AES-encrypted strings and decrypts them
 * on read. Numbers are stored as their decimal text. Failures in encryption, storage or decryption
 * are swallowed: a failed write is dropped and a failed read returns the caller's default. Every
 * Context parameter is passed along but does not change the key used.
 */
package com.zenvitec.lc;

import android.content.Context;
import android.util.Base64;

import com.zenvitec.nt.NtUserDefaults;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseProperties {

	/**
	 * Holds no state; all storage goes through the NtUserDefaults singleton.
	 */
	public LicenseProperties(Context context){
	}
	// property に文字列を入れる
	public void setProperty(Context context, String key, String value) {
		setSharedPrefString(context, key, value);
	}

	// property から文字列を取り出す
	public String getProperty(Context context, String key, String defVale) {
		return getSharedPrefString(context, key, defVale);
	}

	// property に数値を入れる
	public void setProperty(Context context, String key, long value) {
		setSharedPrefString(context, key, Long.toString(value));
	}

	// property から数値を取り出す
	public long getProperty(Context context, String key, long defVale) {
		// The default goes through the same text path, so defVale 0 comes back as 0. Stored text
		// that decrypts to something that is not a number throws NumberFormatException, which is
		// not caught here.
		return Long.valueOf(getSharedPrefString(context, key, Long.toString(defVale)));
	}

	/////

	// NtUserDefaults から指定のキーの暗号化文字列を取り出して復号する
	protected String getSharedPrefString(Context context, String key, String defVale) {
		String ret = defVale;
		try {
            // A missing or empty stored value returns defVale without any decryption attempt.
            String enc = NtUserDefaults.getInstance().getStringValue(key, "");
            if(enc.length() > 0){
                // If decryption throws, ret keeps defVale.
                ret = decryptString(context, enc);
            }
		} catch (Exception e) {
			;
		}
		return ret;
	}

	// NtUserDefaults の指定のキーに文字列を暗号化して設定する
	protected void setSharedPrefString(Context context, String key, String value) {
		try {
			// If encryption or storing fails, the earlier stored value remains unchanged.
			String enc = encryptString(context, value);
            NtUserDefaults.getInstance().setValue(key, enc);
		} catch (Exception e) {
			;
		}
	}

    /**
     * Returns the same key text for every context. Changing it makes all stored values
     * undecryptable, so every read falls back to its default.
     */
    protected static String getCryptKey(Context context){
    	String prefix = "none";
    	return "[" + prefix + "]mmjCryptKey";
    }

    public static String encryptString(Context context, String value) throws Exception {
        String key = getCryptKey(context);
        // getBytes uses the platform default charset, and decryptString mirrors that with new
        // String, so both sides must stay on the same charset.
        byte[] rawKey = getRawKey(key.getBytes());
        byte[] result = encrypt(rawKey, value.getBytes());
        // DEFAULT inserts line breaks; Base64.decode with DEFAULT accepts them, so the stored form
        // round-trips.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }
    public static String decryptString(Context context, String encrypted) throws Exception {
        String key = getCryptKey(context);
        byte[] rawKey = getRawKey(key.getBytes());
        byte[] enc = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }
    private static byte[] getRawKey(byte[] seed) throws Exception {
        byte[] ret = new byte[16];
        for( int i = 0; i < ret.length; i++ ){
        	// Stretches or cuts the seed to 16 bytes, an AES-128 key: byte i is seed[i %
        	// seed.length] plus i, kept to 8 bits. For a 10-byte seed, byte 12 is seed[2] + 12 mod
        	// 256.
        	ret[ i ] = (byte) ( (int) ( seed[i%seed.length] + i) & 0xff );
        }
        return ret;
    }
    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Both encrypt and decrypt use the bare transformation "AES", so they get the same
        // provider-default mode and padding and stay compatible.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
