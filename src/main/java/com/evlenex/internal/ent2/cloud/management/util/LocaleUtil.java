/*
 * Returns the default locale's language code, expanding Chinese into a tag that names the script.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.util.Log;

import java.util.Locale;

public class LocaleUtil {

    private static String TAG = "LocaleUtil";

    public static String getLanguage() {

        String lang = Locale.getDefault().getLanguage();

        // Examples: zh with no country gives "zh-Hans", zh_TW gives "zh-Hant-TW" and zh_CN gives
        // "zh-Hans-CN"; other languages pass through unchanged, for example "fr".
        if(lang.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            Log.d("DEBUG", "country: " + country);
            if(country.equals("")) {
                lang = lang + "-Hans";
            }
            else if(country.equals("TW") || country.equals("MO") || country.equals("HK")) {
                lang = lang + "-Hant-" + country;
            }
            else {
                lang = lang + "-Hans-" + country;
            }
        }

        Log.d("DEBUG", "lang: " + lang);

        return lang;
    }
}
