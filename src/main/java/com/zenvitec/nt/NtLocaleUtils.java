/*
 * Maps the JVM default locale to one of the supported NtLocale values, falling back to English,
 * and renders values as language tags.
 */
package com.zenvitec.nt;

import java.util.Locale;

public class NtLocaleUtils {
    public static NtLocale getCurrentLocale() {
        Locale locale = Locale.getDefault();
        if(locale == null) {
            return NtLocale.en;
        }

        String lang = locale.getLanguage();

        // Matching uses only the language code, except Chinese, where country TW selects
        // Traditional and every other country selects Simplified.
        return
            lang.equals("ja") ? NtLocale.ja :
            lang.equals("en") ? NtLocale.en :
            lang.equals("fr") ? NtLocale.fr :
            lang.equals("de") ? NtLocale.de :
            lang.equals("it") ? NtLocale.it :
            lang.equals("zh") ? (locale.getCountry().equals("TW") ? NtLocale.zhHant : NtLocale.zhHans) :
            lang.equals("ko") ? NtLocale.ko :
            lang.equals("es") ? NtLocale.es :
            lang.equals("ru") ? NtLocale.ru :
            lang.equals("pt") ? NtLocale.pt :
            lang.equals("nl") ? NtLocale.nl :
            lang.equals("pl") ? NtLocale.pl :
            NtLocale.en;
    }
    /**
     * Only the two Chinese values differ from their enum names; for example, ja yields "ja" and
     * zhHant yields "zh-Hant".
     */
    public static String localeStringFromLocale(NtLocale locale) {
        switch(locale) {
            case zhHans:
                return "zh-Hans";
            case zhHant:
                return "zh-Hant";
            default:
                return locale.name();
        }
    }
}
