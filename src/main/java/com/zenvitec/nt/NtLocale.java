package com.zenvitec.nt;

/**
 * Locales the app recognises; the names zhHans and zhHant are turned into tags by NtLocaleUtils.
 */
public enum NtLocale {
    /** 日本語 */ja,
    /** 英語 */en,
    /** フランス語 */fr,
    /** ドイツ語 */de,
    /** イタリア語 */it,
    /** 中国語（簡体字） */zhHans,
    /** 中国語（繁体字） */zhHant,
    /** 韓国語 */ko,
    /** スペイン語 */es,
    /** ロシア語 */ru,
    /** ポルトガル語 */pt,
    /** 和蘭語 */nl,
    /** ポーランド語 */pl;
}
