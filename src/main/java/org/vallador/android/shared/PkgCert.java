/*
 * Checks that an installed package is signed by a known certificate. hash reads the package's
 * signing certificates and requires exactly one. It hashes that certificate's bytes with SHA-256
 * and renders the digest as upper-case hex. test compares that string with an expected hash after
 * removing its spaces. A null from any step passes through to the end.
 */
package org.vallador.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// パッケージ名と既知の証明書ハッシュ値からパッケージの正しさを検査するためのクラス。
// 鑑定方式として「パッケージ名＋証明書」が使える場合はPkgCert方式が使える。

public class PkgCert {
    // 既知の証明書ハッシュ値からのテスト
    public static boolean test(Context context, String pkgname, String correctHash) {
        if (correctHash == null) return false;
        // Spaces are removed so a grouped value such as "AB CD" matches "ABCD"; case is left
        // alone, so the expected value must be upper-case like byte2hex output.
        String pkgHash = correctHash.replaceAll(" ", "");
        // hash gives null for a null or unknown name or a signature count other than one, and
        // equals(null) is false, so test fails.
        String hash = hash(context, pkgname);
        return pkgHash.equals(hash);
    }

    // 16進数のハッシュ文字列を取得する
    public static String hash(Context context, String pkgname) {
        String hash = null;
        if (pkgname != null) {
            try {
                // GET_SIGNATURESを指定してパッケージの証明書情報を取得
                PackageManager pm = context.getPackageManager();
                PackageInfo pkginfo = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);

                // 元の証明書はpkg.signatures[0]に存在する
                if (pkginfo.signatures.length == 1) {
                    Signature sig = pkginfo.signatures[0];

                    // 証明書のバイナリデータをdigest関数にかけてハッシュを得る
                    byte[] cert = sig.toByteArray();
                    byte[] sha256 = computeSha256(cert);

                    // バイナリデータを16進数の文字列に変換
                    hash = byte2hex(sha256);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return hash;
    }

    // バイナリデータをSHA256でハッシュ
    private static byte[] computeSha256(byte[] data) {
        byte[] hash = null;
        try {
            // If SHA-256 is unavailable the result stays null, and byte2hex then returns null.
            hash = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }

    // byte[]を16進数へ変換
    private static String byte2hex(byte[] data) {
        // null入力の場合にはnullを返す
        if (data == null) return null;

        // 変換処理
        final StringBuilder hexadecimal = new StringBuilder();
        for (final byte b : data) {
            // %02X gives two upper-case digits per byte with a leading zero, e.g. 10 becomes "0A"
            // and -1 becomes "FF", so a 32-byte digest yields 64 characters.
            hexadecimal.append(String.format("%02X", b));
        }
        return hexadecimal.toString();
    }
}
