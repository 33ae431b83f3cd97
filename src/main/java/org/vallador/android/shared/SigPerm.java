/*
 * Checks a permission by hashing the certificate of the package that declares it. hash looks the
 * permission up and requires a plain signature protection level. It then delegates to PkgCert.hash
 * for the declaring package. test compares the result with an expected hash just as PkgCert.test
 * does.
 */
package org.vallador.android.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

// 署名パーミッションを利用して相手パッケージの正しさを検査するためのクラス。
public class SigPerm {
    // 既知の証明書ハッシュ値から署名パーミッションが有効であるかのテスト
    public static boolean test(Context context, String permission, String correctHash) {
        if (correctHash == null) return false;
        String pkgHash = correctHash.replaceAll(" ", "");
        String hash = hash(context, permission);
        return pkgHash.equals(hash);
    }

    // 署名パーミッションを宣言したパッケージの証明書の16進数ハッシュ文字列を取得する
    public static String hash(Context context, String permission) {
        String hash = null;
        if (permission != null) {
            try {
                // GET_META_DATAを指定してパーミッションの情報を取得
                PackageManager pm = context.getPackageManager();
                // An unknown permission throws NameNotFoundException, which is swallowed so null
                // is returned.
                PermissionInfo pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);

                // 署名パーミッションを宣言したパッケージ名を取得
                String pkgname = pi.packageName;

                // 署名パーミッションのチェック
                if (pi.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
                    // 既存の証明書判定関数を使用
                    return PkgCert.hash(context, pkgname);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return hash;
    }
}
