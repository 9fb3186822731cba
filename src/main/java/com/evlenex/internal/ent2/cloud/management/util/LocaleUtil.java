package com.evlenex.internal.ent2.cloud.management.util;

import android.util.Log;

import java.util.Locale;

public class LocaleUtil {

    private static String TAG = "LocaleUtil";

    /**
     * Chinese gets a script subtag. No country gives "zh-Hans"; TW, MO and HK give e.g.
     * "zh-Hant-TW"; other countries give e.g. "zh-Hans-CN". Other languages are returned
     * unchanged.
     */
    public static String getLanguage() {

        String lang = Locale.getDefault().getLanguage();

        if(lang.equals("zh")) {
            String sub = Locale.getDefault().getCountry();
            Log.d("DEBUG", "country: " + sub);
            if(sub.equals("")) {
                lang = lang + "-Hans";
            }
            else if(sub.equals("TW") || sub.equals("MO") || sub.equals("HK")) {
                lang = lang + "-Hant-" + sub;
            }
            else {
                lang = lang + "-Hans-" + sub;
            }
        }

        Log.d("DEBUG", "lang: " + lang);

        return lang;
    }
}
