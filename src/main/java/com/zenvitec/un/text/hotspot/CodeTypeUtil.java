/*
 * Character tests used while scanning text for URLs and mail addresses: a half-width and a
 * full-width space test, a mail-address test backed by a shared set that is set from outside, and
 * two fixed lists of ASCII punctuation.
 */
package com.zenvitec.un.text.hotspot;

import com.zenvitec.cm.CharacterSet;

/**
 *  コード判定処理
 */
public class CodeTypeUtil
{

    /**
     * 半角スペース判定
     */
    public static boolean isSpace(char c) {
        return (c==/*SBCS*/32) ? true : false;
    }

    /**
     * 全角スペース判定
     */
    public static boolean isSpaceZ(char c) {
        return (c==/*DBCS*/12288) ? true : false;
    }

    //======================================================================
    //メールアドレス文字列のワークエリア
    private static CharacterSet mailCharSet;

    /**
     * Replaces the set for all callers; HotSpotChecker installs it in its static initializer.
     */
    public static void  setMailCharSet( CharacterSet cs)
    {
        mailCharSet = cs;
    }

    /**
     * メールアドレス文字列判定
     *  英数字記号[!#'*-=^_`{|}~.]の範囲とする。アット記号[@]も含む
     */
    public static boolean isMailAddr(char c) {
        // Reads the shared set without a null check, so a set must already be installed, which
        // happens once HotSpotChecker is initialized.
        return mailCharSet.characterIsMember(c);
    }
    //======================================================================

    /**
     * URL拡張文字判定
     * 
     */
    public static boolean isURL(char c) {

        // Characters accepted inside a URL in addition to mail-address characters.
        switch (c) {
        case /*SBCS*/36:     // [$]:
        case /*SBCS*/37:     // [%]:
        case /*SBCS*/38:     // [&]:
        case /*SBCS*/43:     // [+]:
        case /*SBCS*/58:     // [:]:     使用禁止文字時にも区切// として処理
        case /*SBCS*/47:     // [/]:     使用禁止文字時にも区切// として処理
        case /*SBCS*/63:     // [?]:
            return true;
        }
        return false;
    }

    /**
     * URL区切り文字判定
     * 
     */
    public static boolean isDelimiterOrURL(char c) {

        // In HotSpotChecker.get_url these mark a possible URL end: the scan goes on past them, but
        // it backs up to the last one when an illegal character follows. The earlier isMailAddr
        // test there takes precedence over this list.
        switch (c) {
        case /*SBCS*/33:     // [!]:
        case /*SBCS*/39:     // [']:
        case /*SBCS*/40:     // [(]:
        case /*SBCS*/41:     // [)]:
        case /*SBCS*/42:     // [*]:
        case /*SBCS*/44:     // [,]:
        case /*SBCS*/59:     // [;]:
        case /*SBCS*/60:     // [<]:
        case /*SBCS*/62:     // [>]:
        case /*SBCS*/91:     // [[]:
        case /*SBCS*/92:     // [\]:
        case /*SBCS*/93:     // []]:
        case /*SBCS*/94:     // [^]:
        case /*SBCS*/96:     // [`]:
        case /*SBCS*/123:    // [{]:
        case /*SBCS*/124:    // [|]:
        case /*SBCS*/125:    // [}]:
            return true;
        }
        return false;
    }

};
