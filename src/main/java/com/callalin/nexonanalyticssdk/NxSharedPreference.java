/*
 * Reads and writes string values in the app-private preference file NxPreference, where the mid
 * this device keeps is stored.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.SharedPreferences;

class NxSharedPreference {
    private static final String PREFERENCE_NAME = "NxPreference";

    private SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The mid stored under NxLogInfo.KEY_MID, or "isNotExist" when none is.
     */
    String getUuidInNxPreference(Context context) {
        // "isNotExist" stands for no stored mid, so a caller compares against it rather than
        // against null.
        return getPreference(context).getString(NxLogInfo.KEY_MID, "isNotExist");
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    void setDataInNxPreference(Context context, String key, String value) {
        getPreference(context).edit().putString(key, value).apply();
    }
}
