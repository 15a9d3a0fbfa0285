/*
 * Returns a ContextWrapper after optionally switching the context's resources to another language.
 * wrap reads the current locale from the configuration: the first entry of the locale list on API
 * 24 and later, and the single locale field before that. Only when a non-empty language differs
 * from it does wrap set a new Locale as the JVM default and in the configuration, then push that
 * configuration back into the resources. The four static helpers split the paths by API level, so
 * the newer calls run only on N or later.
 */
package com.ellelix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class IdoorContextWrapper extends ContextWrapper {
    public IdoorContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String newLanguage) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocaleSystem;
        Locale sysLocaleApplication;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocaleSystem = getSystemLocale(config);
        } else {
            sysLocaleSystem = getSystemLocaleLegacy(config);
        }

        // newLanguage must not be null, and an empty string keeps the current locale. Only
        // language codes are compared, so "en" against an en-GB system locale changes nothing.
        if (!newLanguage.equals("") && !sysLocaleSystem.getLanguage().equals(newLanguage)) {
            sysLocaleApplication = new Locale(newLanguage);
            Locale.setDefault(sysLocaleApplication);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(config, sysLocaleApplication);
            } else {
                setSystemLocaleLegacy(config, sysLocaleApplication);
            }
            // Writes the modified configuration back into this context's Resources, so the new
            // locale applies there and not only in the wrapper.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        // A wrapper is returned whether or not the locale changed.
        return new IdoorContextWrapper(context);
    }

    @SuppressWarnings("deprecation")
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }
}
