/*
 * Wraps android.util.Log: messages at info level, prefixed with "" so a null msg prints as null,
 * and non-null throwables at debug level as their toString.
 */
package com.evvetix.user.utils;

import android.util.Log;

public class LogUtils {
    public static final void logMessage(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    public static final void logException(String tag, Exception throwable) {
        if (throwable != null) Log.d(tag, throwable.toString());
    }

    public static final void logThrowable(String tag, Throwable throwable) {
        if (throwable != null) Log.d(tag, throwable + "");
    }
}
