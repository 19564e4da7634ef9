/*
 * Keeps the language and theme settings in static fields that load fills from the default shared
 * preferences, defaulting to the device language and the light theme. changeToTheme applies the
 * theme flag to an activity.
 */
package com.sylerel.medical.app.data.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylerel.medical.app.R;

import java.util.Locale;

/**
 * The settings, read from the default shared preferences by load.
 */
public class StaticData {
    public static String lang;
    private static boolean darkTheme;

    public static void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        lang = preferences.getString("lang", Locale.getDefault().getLanguage());
        darkTheme = preferences.getBoolean("dark_theme", false);
    }

    public static void changeToTheme(Activity activity, boolean recreate) {
        // Until load has run, darkTheme is false, so the light theme is set.
        activity.setTheme(darkTheme ? R.style.AppTheme_Dark : R.style.AppTheme);
        if (recreate)
            activity.recreate();
    }
}
