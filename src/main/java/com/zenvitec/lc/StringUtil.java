/*
 * Hashes text to a lowercase hexadecimal MD5 string.
 */
package com.zenvitec.lc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    // 文字列(UTF-8)の MD5 を 16 進小文字 32 桁で返す。
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask turns a signed byte such as -1 into 255, so %02x prints "ff". Every
                // byte yields exactly two digits, which is why the builder is sized hash.length *
                // 2.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected. Rethrowing
            // unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
