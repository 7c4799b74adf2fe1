/*
 * Applies a language code to an Android Context by building a Locale, making it the JVM default,
 * writing it into the resources Configuration with the API-level-appropriate setter, and then
 * either creating a configuration context (API 17+) or updating the resources in place.
 * applyLocale returns the resulting Context as is, while wrapWithLocale runs the same steps and
 * wraps the result in a LocaleContextWrapper. The small get/set helpers separate the deprecated
 * Configuration.locale field from the API 24 locale-list calls.
 */
package com.priroren.zdownload;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * language must not be null; an empty string returns the given context untouched, while e.g.
     * "fr" builds new Locale("fr"), mutates the configuration object returned by the current
     * resources, and on API 17+ returns a new context built from it, otherwise the same context
     * whose resources were updated.
     */
    public static Context applyLocale(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        if (!language.isEmpty()) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocale(configuration, locale);
            } else {
                setLocaleLegacy(configuration, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
            } else {
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }

        return context;
    }

    /**
     * Reads the single locale field used before API 24.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocaleLegacy(Configuration configuration) {
        return configuration.locale;
    }

    /**
     * From API 24 a configuration holds a locale list; the first entry is the primary locale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getLocale(Configuration configuration) {
        return configuration.getLocales().get(0);
    }

    /**
     * Writes the pre-API 24 locale field directly on the passed configuration.
     */
    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }

    /**
     * setLocale on API 24+ replaces the locale list with this single locale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }

    /**
     * Same steps as applyLocale, but the result is always a new LocaleContextWrapper, even for an
     * empty language where the original context is wrapped unchanged.
     */
    public static ContextWrapper wrapWithLocale(Context context, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        if (!language.isEmpty()) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocale(configuration, locale);
            } else {
                setLocaleLegacy(configuration, locale);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
            } else {
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }

        return new LocaleContextWrapper(context);
    }
}
