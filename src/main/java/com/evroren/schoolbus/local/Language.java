/*
 * Stores a chosen language and country in the "language" shared preferences and applies them to an
 * activity's resources. setEnglish and setChinese only save the choice and return its Locale, so
 * update must be called before the resources use it.
 */
package com.evroren.schoolbus.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.evroren.schoolbus.MainActivity;

import java.util.Locale;

public class Language {
    public static final int CHINESE = 0;
    public static final int ENGLISH = 1;
    private static final String NAME = "language";
    private static final String LANG = "lang", COUNTRY = "country";
    private Context context;
    private String lang, country;

    public Language(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        this.context = context;
        lang = sharedPreferences.getString(LANG, "");
        country = sharedPreferences.getString(COUNTRY, "");
    }

    public Locale getLocale() {
        // Null when no language has been chosen yet.
        return lang.length() > 0 ? new Locale(lang, country) : null;
    }

    public Locale setEnglish() {
        return setLocale("en", "");
    }

    public Locale setChinese() {
        return setLocale("zh", "CN");
    }

    public int getLanguage() {
        // Only "en", ignoring case, maps to ENGLISH, and any other value, including nothing
        // stored, maps to CHINESE.
        return lang.compareToIgnoreCase("en") == 0 ? ENGLISH : CHINESE;
    }

    public void update(MainActivity mainActivity) {
        // Falls back to zh_CN when nothing has been chosen, which matches getLanguage returning
        // CHINESE in that case.
        Locale locale = lang.length() > 0 ? new Locale(lang, country) : new Locale("zh", "CN");
        Resources resources = mainActivity.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    private Locale setLocale(String lang, String country) {
        // Fields are set before saving, so getLocale and getLanguage show the choice at once.
        this.lang = lang;
        this.country = country;

        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LANG, this.lang);
        editor.putString(COUNTRY, this.country);
        editor.apply();

        return new Locale(lang, country);
    }
}
