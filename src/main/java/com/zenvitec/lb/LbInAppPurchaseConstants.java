/*
 * Holds the in-app purchase product ID strings and groups them into arrays by kind: recognition
 * add-ons, gold service plans, share service extensions, free items, subscriptions, and a list of
 * IDs to sync. Each single product ID field is public static but not final. The arrays are final
 * references filled from those fields during class initialization, so they hold whatever values
 * the fields have at that moment, and their elements can still be reassigned. Nine final string
 * constants sit among the IDs, and three int constants name subscription states.
 */
package com.zenvitec.lb;

/**
 * アプリ内課金向け定数群
 */
public class LbInAppPurchaseConstants
{
    /** アプリ内課金製品ID */
    ///////////////////////////////////////////////////////////////////////////
    // GOLD SERVICE
    public static String PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH = "com.zenvitec.noteanytime.goldservice.base1.1month";
    /**
     * Together with the 1-month ID above, this forms NRS_GOLDSERVICE_PRODUCT_IDS in that order, so
     * index 0 is the 1-month plan and index 1 the 12-month plan. Because the field is not final,
     * assigning it at run time changes only this field; the array keeps the value it captured when
     * the class was initialized.
     */
    public static String PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH = "com.zenvitec.noteanytime.goldservice.base1.12month";
    
    ///////////////////////////////////////////////////////////////////////////
    // SHARE SERVICE EXTENTION
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH = "com.zenvitec.noteanytime.shareservice.extention.type1.thismonth";
    /**
     * The type2 IDs differ only in the month count in their last segment. In
     * NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS the thismonth ID takes index 0, so the n-month ID
     * sits at index n; for example, the 5month ID is at index 5.
     */
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.1month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.2month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.3month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.4month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.5month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.6month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.7month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.8month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.9month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.10month";
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.11month";
    /**
     * The 12month ID is the final entry of the extension array, at index 12, which gives that
     * array 13 entries in all.
     */
    public static String PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH = "com.zenvitec.noteanytime.shareservice.extention.type2.12month";

    ///////////////////////////////////////////////////////////////////////////
    // カリグラペン制限解除
    public static String PRODUCTID_PEN_KARIGURAFI_EX                = "com.zenvitec.noteanytime.pen.calligraphy.customize"; // カリグラペンの制限解除
    /**
     * STR1 through STR9 are final compile-time constants, so javac copies their values into any
     * class that reads them. A change here reaches such a class only after that class is
     * recompiled, unlike the non-final product ID fields.
     */
    public static final String STR1 = "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBw6d,9jZ1QHqqdyeUbEEyOycBqebzFDnzd1y3{MXslyPjEzKz6mHpblxjwSskhkLKZd5j:kkkeGc6dX4:ujsfzn2zjtScyPD4o";
    
    public static final String STR2 = "3U[WRN2J2cQfE\uffe5PE-\uffe5Eyit1{PgdmTO:PQO7IhYMCZW{cwOomn36xg22zvMgQZ|FXFHxfj7v5ooDcXQm2|gDRvhdFXtIv6KT19uO;zc6pUqPIgzk8DI9xxlwxXiGwY";
    
    public static final String STR3 = "eFIVPxJ\uffe5{9sjTUyy<Fk5<Z7rUXhVYEuuUi:D:;\uffe5n;xyRNz{kD8JGDuP5OIXknVZrL;JL[.Y5{MrPjinFy[JVptL5nru]q4yWJKyGQ8TTH5\uffe5IMfQm2K}p<fkTLGDTDE";
    
    public static final String STR4 = "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBl{BWZ:NZpzEinByC9Zs4yspf7ugUmRcNg98TLNP{p8T7JsQ2XnMJTU8nJghqY8LlFEY3G5wE7m1YRExHTgWiussty[OX65";
    
    public static final String STR5 = "zizl:WdIgfXTyuSq:7yK6;PN[-7[VLGSqXGDK2Qct[qVk|[-h1unjLkXex4{u3GU-GKcIG6WyEe-2VPF|GLRzK76G{QS{4ozxwx3lmjmOunUjvOpg\uffe5IrkOwotFiR\uffe5iNlhdF1Qd3CRh";
    
    public static final String STR6 = "HJwMOVzX.gg.\uffe5JpU8EgKIE8J{X3pRv}6l7klqw<tsiV]rxMXrKMX2Si4wrGuM]3w}wiyl2KJF6RllZxHYn]N[]}}Y4jFqi7ZF5vTomJ\uffe5Y}|egzLGDTDE";
    
    public static final String STR7 = "NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBp7T6w3UOeUyLGlD07zj2tO1wEb,cFmlEt7:[4Z27WG:4QV910K6tiOpB5{jgDRY8tIeXBdoDb90fSdZklljYo54";
    
    public static final String STR8 = "zjovi:Ngp-w-Zxyxo6-tPPw7HdM;HIo\uffe58ii8myIfHeGoW3qV4SrMl26QheOTUkjzR\uffe5n1iyQ{9FmjvK;N2mOH34G2EnS8;\uffe5f3YvHouUJG{oJXCM[-IWOuq7sTglSDZ93ZskW";
    
    public static final String STR9 = "X<:S;jxywfymqHlHY<<EWjQ2mjgOuZddOpI6zV3847HEyFYyh:SYsJWhtKjozUxFPywe:x[Q4yv4EVLT[Ofgdge]9}RU3TLf}eM{gyiziUqfXHz\uffe5FfksYRd<4sQTLGDTDE";

    ///////////////////////////////////////////////////////////////////////////
    // 定期購読
    public static String PRODUCTID_SUBSCRIPTION_ITEMALL             = "com.zenvitec.noteanytime.contents.monthly";

    ///////////////////////////////////////////////////////////////////////////
    // 回転機能開放
    public static String PRODUCTID_45DEGREE_ROTATION                = "com.zenvitec.noteanytime.free.45degree-rotation";    // 回転機能

    ///////////////////////////////////////////////////////////////////////////
    // AddOn
    public static String PRODUCTID_MAZEC_ADDON_JA                   = "com.zenvitec.noteanytime.mazecrecognition.ja";      // MAZEC認識アドオン（ja）
    /**
     * Each language add-on ID ends in a lower-case two-letter code after mazecrecognition. The
     * matching license codes in LbInAppPurchaseLicenseConstants use an upper-case code after MZ_,
     * except Japanese, whose code is plain MZ.
     */
    public static String PRODUCTID_MAZEC_ADDON_EN                   = "com.zenvitec.noteanytime.mazecrecognition.en";      // MAZEC認識アドオン（en）
    public static String PRODUCTID_MAZEC_ADDON_FR                   = "com.zenvitec.noteanytime.mazecrecognition.fr";      // MAZEC認識アドオン（fr）
    public static String PRODUCTID_MAZEC_ADDON_DE                   = "com.zenvitec.noteanytime.mazecrecognition.de";      // MAZEC認識アドオン（de）
    public static String PRODUCTID_MAZEC_ADDON_IT                   = "com.zenvitec.noteanytime.mazecrecognition.it";      // MAZEC認識アドオン（it）
    public static String PRODUCTID_MAZEC_ADDON_ZH                   = "com.zenvitec.noteanytime.mazecrecognition.zh";      // MAZEC認識アドオン（zh）
    public static String PRODUCTID_MAZEC_ADDON_KO                   = "com.zenvitec.noteanytime.mazecrecognition.ko";      // MAZEC認識アドオン（ko）

    /**
     * ES, RU, PT, NL and PL follow ZH and KO here and in both add-on arrays below.
     * MAZEC_LICENSE_IDS instead puts ZH and KO last, so the same index does not name the same
     * language in the two kinds of array; for example, index 5 is ZH in the add-on arrays but ES
     * in the license array.
     */
    public static String PRODUCTID_MAZEC_ADDON_ES                   = "com.zenvitec.noteanytime.mazecrecognition.es";      // MAZEC認識アドオン（es）
    public static String PRODUCTID_MAZEC_ADDON_RU                   = "com.zenvitec.noteanytime.mazecrecognition.ru";      // MAZEC認識アドオン（ru）
    public static String PRODUCTID_MAZEC_ADDON_PT                   = "com.zenvitec.noteanytime.mazecrecognition.pt";      // MAZEC認識アドオン（pt）
    public static String PRODUCTID_MAZEC_ADDON_NL                   = "com.zenvitec.noteanytime.mazecrecognition.nl";      // MAZEC認識アドオン（nl）
    public static String PRODUCTID_MAZEC_ADDON_PL                   = "com.zenvitec.noteanytime.mazecrecognition.pl";      // MAZEC認識アドオン（pl）

    /**
     * This ID is the thirteenth and last entry, at index 12, of both FUNCTION_MAZEC2_PRODUCT_IDS
     * and SYNC_TARGET_PRODUCT_IDS, and it has no counterpart in MAZEC_LICENSE_IDS. The product ID
     * fields must stay above the arrays. Static fields initialize in textual order, so a qualified
     * reference to one of them from an array declared before it would put null into that array.
     */
    public static String PRODUCTID_MAZEC_ADDON_ALL                  = "com.zenvitec.noteanytime.mazecrecognition.all";      // MAZEC認識アドオン（全言語）

    ///////////////////////////////////////////////////////////////////////////
    // 商品ID
    public static final String FUNCTION_MAZEC2_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL,
    };

    ///////////////////////////////////////////////////////////////////////////
    // 商品ID
    public static final String NRS_GOLDSERVICE_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH,
    };

    ///////////////////////////////////////////////////////////////////////////
    // 商品ID
    public static final String NRS_SHARESERVICE_EXTENTION_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH,
        
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_1MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_2MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_3MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_4MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_5MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_6MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_7MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_8MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_9MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_10MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_11MONTH,
        LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH,
    };

    ///////////////////////////////////////////////////////////////////////////
    // 無償アイテムの商品ID
    public static final String FREE_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_45DEGREE_ROTATION
    };

    ///////////////////////////////////////////////////////////////////////////
    // 定期購読の商品ID
    public static final String SUBSCRIPTION_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_SUBSCRIPTION_ITEMALL
    };

    ///////////////////////////////////////////////////////////////////////////
    // 同期対象の商品ID
    public static final String SYNC_TARGET_PRODUCT_IDS[] = new String[] {
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL,
        LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL,
};
    ///////////////////////////////////////////////////////////////////////////
    /// 定数
    public static final int SUBSCRIPTION_STOPPED = -1;
    /**
     * With STOPPED at -1 and this never-subscribed state at 0, the three values are distinct and
     * ordered. Only ONGOING is positive and only STOPPED is negative, so a sign test tells the
     * states apart just as equality does.
     */
    public static final int SUBSCRIPTION_NOT_EXPERIENCED = 0;
    /**
     * An int other than -1, 0 or 1 equals none of these three constants, so a chain of equality
     * checks against them matches nothing for such a value.
     */
    public static final int SUBSCRIPTION_ONGOING = 1;
}
