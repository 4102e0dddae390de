/*
 * Looks up the library's string resources through one shared instance, so that every caller reads
 * them in the application's current locale.
 */
package kr.co.callalin.npaccount;

import android.content.Context;

/**
 * Gives the library's strings in the application's current locale.
 */
public class NXToyLocaleManager {
    private static NXToyLocaleManager instance;

    private final Context context;

    private NXToyLocaleManager(Context context) {
        this.context = context;
    }

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, reduced to the application context; every
            // later argument is ignored.
            instance = new NXToyLocaleManager(context.getApplicationContext());
        }
        return instance;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
}
