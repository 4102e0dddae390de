/*
 * Writes messages to the Android log under the single tag NxLog, one method for each level: debug,
 * info, warning and error.
 */
package com.callalin.nexonanalyticssdk;

import android.util.Log;

class NxLogcat {
    private static final String TAG = "NxLog";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
