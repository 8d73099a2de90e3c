/*
 * Routes error-level log output and stack traces through one static switch, and drops null
 * messages.
 */
package com.belnotra.unzip.utils;

import android.util.Log;

public class LogUtils {

    private static boolean isShowMessage = true;

    public static void e(String tag, Object message) {
        if (isShowMessage && message != null)
            Log.e(tag, message + "");
    }

    public static void showErrorMessage(Throwable throwable) {
        if (isShowMessage) {
            throwable.printStackTrace();
        }
    }
}
