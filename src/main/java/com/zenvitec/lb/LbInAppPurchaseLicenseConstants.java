/*
 * Defines license ID strings: one full app license ID, two fragments that start with a dot, and
 * short business license codes for the app, the share service and twelve recognition languages.
 * The twelve language codes are also collected in MAZEC_LICENSE_IDS. Every String field is a
 * compile-time constant, so javac copies its value into the classes that read it.
 */
package com.zenvitec.lb;

/**
 * アプリ内課金ライセンス向け定数群
 */
public class LbInAppPurchaseLicenseConstants
{
    public static final String LICENSEID_USE_NOTE_ANYTIME = "Android.noteanytime.paid";
    
    /**
     * This and the trial ID start with a dot, so each is a trailing fragment and not a full ID in
     * the form of LICENSEID_USE_NOTE_ANYTIME.
     */
    public static final String LICENSEID_GOLD_SERVICE = ".goldservice.base1";
    public static final String LICENSEID_ANYTIMESERVICE_TRIAL = ".anytimeservice.trial";

    
    // for license
    public static final String LICENSEID_FOR_BIZ_NOTEANYTIME    = "NA";
    public static final String LICENSEID_FOR_BIZ_SHAREANYTIME   = "SA";
    /**
     * The Japanese code is bare MZ with no _JA suffix, and it is a prefix of all twelve language
     * codes. A startsWith("MZ") test therefore matches every language, not just Japanese.
     */
    public static final String LICENSEID_FOR_BIZ_MAZEC_JA       = "MZ";
    public static final String LICENSEID_FOR_BIZ_MAZEC_EN       = "MZ_EN";
    public static final String LICENSEID_FOR_BIZ_MAZEC_FR       = "MZ_FR";
    public static final String LICENSEID_FOR_BIZ_MAZEC_DE       = "MZ_DE";
    public static final String LICENSEID_FOR_BIZ_MAZEC_IT       = "MZ_IT";
    public static final String LICENSEID_FOR_BIZ_MAZEC_ES       = "MZ_ES";
    public static final String LICENSEID_FOR_BIZ_MAZEC_RU       = "MZ_RU";
    public static final String LICENSEID_FOR_BIZ_MAZEC_PT       = "MZ_PT";
    public static final String LICENSEID_FOR_BIZ_MAZEC_NL       = "MZ_NL";
    public static final String LICENSEID_FOR_BIZ_MAZEC_PL       = "MZ_PL";
    public static final String LICENSEID_FOR_BIZ_MAZEC_ZH       = "MZ_ZH";
    public static final String LICENSEID_FOR_BIZ_MAZEC_KO       = "MZ_KO";

    ///////////////////////////////////////////////////////////////////////////
    // MAZECのライセンスID
    public static final String MAZEC_LICENSE_IDS[] = new String[] {
        LICENSEID_FOR_BIZ_MAZEC_JA,
        LICENSEID_FOR_BIZ_MAZEC_EN,
        LICENSEID_FOR_BIZ_MAZEC_FR,
        LICENSEID_FOR_BIZ_MAZEC_DE,
        LICENSEID_FOR_BIZ_MAZEC_IT,
        LICENSEID_FOR_BIZ_MAZEC_ES,
        LICENSEID_FOR_BIZ_MAZEC_RU,
        LICENSEID_FOR_BIZ_MAZEC_PT,
        LICENSEID_FOR_BIZ_MAZEC_NL,
        LICENSEID_FOR_BIZ_MAZEC_PL,
        LICENSEID_FOR_BIZ_MAZEC_ZH,
        LICENSEID_FOR_BIZ_MAZEC_KO,
    };

}
