/*
 * Encrypts strings and streams with keys derived from a password and a salt. deriveKeys turns the
 * password and a salt into a cipher key and a MAC key, and caches them with that salt in fields
 * that every method shares. getEncryptedPassword and checkPassword both go through deriveKeys, and
 * encrypt and decrypt then use the cached _cipherKey. A password must be set first; without one
 * deriveKeys throws and every public method returns null or false. clear and setPassword drop the
 * cache, so the next encryption picks a new random salt.
 */
package com.zenvitec.cm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワードによる暗号化 (Password Based Encryption).
 * パスワードと salt から PBKDF2 で鍵を作り、AES/CBC で暗号化する。
 * <p>
 * 暗号化パスワード (getEncryptedPassword, 32 バイト) = salt(16) + 照合値(16)。
 * 照合値は鍵から作る HMAC で、checkPassword はこれでパスワードを確かめる。
 * 暗号データ = 暗号化パスワード(32) + IV(16) + 暗号文。
 * 復号は先頭の暗号化パスワードでパスワードを確かめてから行う。
 */
public class PBE {
	
	private static final int SALT_LENGTH = 16;
	private static final int CHECK_LENGTH = 16;
	/**
	 * 32 bytes: the 16-byte salt followed by a 16-byte check value; encrypted data starts with
	 * these 32 bytes and then the 16-byte IV, 48 bytes of header in all.
	 */
	private static final int ENCRYPTED_PASSWORD_LENGTH = SALT_LENGTH + CHECK_LENGTH;
	private static final int IV_LENGTH = 16;
	private static final int ITERATION_COUNT = 4096;
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String MAC_ALGORITHM = "HmacSHA256";
	
	/**
	 * Kept as a char array so clear can overwrite the characters before dropping it.
	 */
	private char[] _password;
	
	// 直近に作った鍵 (salt ごと)
	private byte[] _salt;
	private SecretKeySpec _cipherKey;
	private SecretKeySpec _macKey;
	
	public PBE() {
		_password = null;
	}
	
	public PBE(String password) {
		setPassword(password);
	}
	
	public void setPassword(String password) {
		// Clearing first wipes the old characters and drops keys derived from the old password;
		// without it deriveKeys would find the cached salt and keep returning those keys.
		clear();
		_password = password.toCharArray();
	}
	
	/** パスワードと鍵を消去する */
	public void clear() {
		if (_password != null) {
			Arrays.fill(_password, '\0');
			_password = null;
		}
		_salt = null;
		_cipherKey = null;
		_macKey = null;
	}
	
	//--------------------------------------------------------------------------------
	
	/** @return 32 バイトの暗号化パスワード。失敗した場合は null */
	public byte[] getEncryptedPassword() {
		try {
			// A salt is made only when none is cached, so repeated calls return the same 32 bytes;
			// after checkPassword or decrypt, the cached salt is the one read from that data, and
			// later encryptions reuse it.
			if (_salt == null) {
				byte[] salt = new byte[SALT_LENGTH];
				new SecureRandom().nextBytes(salt);
				deriveKeys(salt);
			}
			byte[] result = new byte[ENCRYPTED_PASSWORD_LENGTH];
			System.arraycopy(_salt, 0, result, 0, SALT_LENGTH);
			// checkValue reads _macKey and _salt, both just set by deriveKeys.
			System.arraycopy(checkValue(), 0, result, SALT_LENGTH, CHECK_LENGTH);
			return result;
		} catch (GeneralSecurityException e) {
			CmLog.error(e);
			return null;
		}
	}
	
	/** @return encryptedPassword が今のパスワードで作られたものなら true */
	public boolean checkPassword(byte[] encryptedPassword) {
		// Input under 32 bytes fails without touching the keys; longer input is accepted and only
		// its first 32 bytes are read.
		if (encryptedPassword == null || encryptedPassword.length < ENCRYPTED_PASSWORD_LENGTH) {
			return false;
		}
		try {
			// Deriving with the data's salt replaces the cached salt and keys, even when the check
			// below then fails.
			deriveKeys(Arrays.copyOfRange(encryptedPassword, 0, SALT_LENGTH));
			byte[] check = Arrays.copyOfRange(encryptedPassword, SALT_LENGTH, ENCRYPTED_PASSWORD_LENGTH);
			// MessageDigest.isEqual compares all 16 bytes rather than returning at the first
			// difference.
			return MessageDigest.isEqual(check, checkValue());
		} catch (GeneralSecurityException e) {
			CmLog.error(e);
			return false;
		}
	}
	
	//--------------------------------------------------------------------------------
	
	/** @return 暗号データ。失敗した場合は null */
	public byte[] encryptString(String str) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// encrypt closes this ByteArrayOutputStream through CipherOutputStream.close; closing
			// a ByteArrayOutputStream has no effect, so toByteArray still works.
			if (encrypt(new ByteArrayInputStream(str.getBytes("UTF-8")), out)) {
				return out.toByteArray();
			}
		} catch (IOException e) {
			CmLog.error(e);
		}
		return null;
	}
	
	/** @return 復号した文字列。パスワードが違う、またはデータが壊れている場合は null */
	public String decryptString(byte[] data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// On false, out may already hold part of the plaintext, but it is dropped here because
			// only a true result is read.
			if (decrypt(new ByteArrayInputStream(data), out)) {
				return out.toString("UTF-8");
			}
		} catch (IOException e) {
			CmLog.error(e);
		}
		return null;
	}
	
	public boolean encryptStream(FileInputStream in, FileOutputStream out) {
		// Reads in to its end and closes out, leaving in open for the caller.
		return encrypt(in, out);
	}
	
	/** @return パスワードが違う、またはデータが壊れている場合は false */
	public boolean decryptStream(FileInputStream in, FileOutputStream out) {
		// Leaves both streams open; on false, out may already hold part of the plaintext.
		return decrypt(in, out);
	}
	
	//--------------------------------------------------------------------------------
	
	private boolean encrypt(InputStream in, OutputStream out) {
		try {
			// Also derives the keys, choosing a random salt when none is cached, so _cipherKey is
			// ready for the cipher below.
			byte[] encryptedPassword = getEncryptedPassword();
			if (encryptedPassword == null) {
				return false;
			}
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on each call makes two encryptions of the same text differ, even though
			// the 32-byte header repeats.
			new SecureRandom().nextBytes(iv);
			
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, _cipherKey, new IvParameterSpec(iv));
			
			// The header goes to out directly, before the cipher stream wraps it, so it stays
			// unencrypted for decrypt to read back.
			out.write(encryptedPassword);
			out.write(iv);
			CipherOutputStream cout = new CipherOutputStream(out, cipher);
			// PKCS5 padding rounds up to the next multiple of 16 and always adds at least one
			// byte: 5 bytes of text become 16 and 16 become 32, so encryptString("hello") returns
			// 32 + 16 + 16 = 64 bytes.
			copy(in, cout);
			// CipherOutputStream.close は最後のブロックを書き出し、out も閉じる
			cout.close();
			return true;
		} catch (GeneralSecurityException e) {
			CmLog.error(e);
		} catch (IOException e) {
			CmLog.error(e);
		}
		return false;
	}
	
	private boolean decrypt(InputStream in, OutputStream out) {
		try {
			byte[] encryptedPassword = new byte[ENCRYPTED_PASSWORD_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			// Input shorter than the 48-byte header fails here, before any key work.
			if (!readFully(in, encryptedPassword) || !readFully(in, iv)) {
				return false;
			}
			// Besides checking, this derives and caches the keys for the data's salt, which the
			// cipher below uses.
			if (!checkPassword(encryptedPassword)) {
				return false;
			}
			
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, _cipherKey, new IvParameterSpec(iv));
			
			byte[] buff = new byte[8192];
			int len;
			// update may return null while less than a full block is buffered, so output lags
			// input by up to one block.
			while ((len = in.read(buff)) >= 0) {
				byte[] plain = cipher.update(buff, 0, len);
				if (plain != null) {
					out.write(plain);
				}
			}
			// doFinal removes the padding; a wrong key or damaged data usually fails here with a
			// GeneralSecurityException, giving false after earlier plaintext blocks were already
			// written to out.
			out.write(cipher.doFinal());
			// out is flushed, not closed; the caller owns it.
			out.flush();
			return true;
		} catch (GeneralSecurityException e) {
			CmLog.error(e);
		} catch (IOException e) {
			CmLog.error(e);
		}
		return false;
	}
	
	/** salt からパスワードの鍵を作る. 同じ salt なら作り直さない */
	private void deriveKeys(byte[] salt) throws GeneralSecurityException {
		if (_password == null) {
			throw new GeneralSecurityException("no password");
		}
		// Arrays.equals compares contents, so the same salt in a new array still reuses the keys
		// instead of running PBKDF2 again.
		if (_salt != null && Arrays.equals(_salt, salt)) {
			return;
		}
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		// 256 bits is 32 bytes: the first 16 become the AES key and the last 16 the HMAC key.
		PBEKeySpec spec = new PBEKeySpec(_password, salt, ITERATION_COUNT, 256);
		byte[] keys = factory.generateSecret(spec).getEncoded();
		// This wipes only the spec's copy of the password; _password is kept for later salts.
		spec.clearPassword();
		
		_cipherKey = new SecretKeySpec(keys, 0, 16, "AES");
		_macKey = new SecretKeySpec(keys, 16, 16, MAC_ALGORITHM);
		// SecretKeySpec copies the bytes it is given, so zeroing this array leaves the two keys
		// intact.
		Arrays.fill(keys, (byte)0);
		// The salt is stored last; from checkPassword it is a fresh copy of the data's bytes, so
		// later changes to the caller's array do not reach it.
		_salt = salt;
	}
	
	private byte[] checkValue() throws GeneralSecurityException {
		Mac mac = Mac.getInstance(MAC_ALGORITHM);
		mac.init(_macKey);
		// HMAC-SHA256 of the salt gives 32 bytes, of which the first 16 are kept as the check
		// value.
		return Arrays.copyOf(mac.doFinal(_salt), CHECK_LENGTH);
	}
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buff = new byte[8192];
		int len;
		while ((len = in.read(buff)) >= 0) {
			out.write(buff, 0, len);
		}
	}
	
	private static boolean readFully(InputStream in, byte[] buff) throws IOException {
		int pos = 0;
		while (pos < buff.length) {
			// read may return fewer bytes than asked for, so the loop keeps filling; a 40-byte
			// input fills the 32-byte password block, then the IV read gets 8 bytes and hits the
			// end, giving false.
			int len = in.read(buff, pos, buff.length - pos);
			if (len < 0) {
				return false;
			}
			pos += len;
		}
		return true;
	}
}
