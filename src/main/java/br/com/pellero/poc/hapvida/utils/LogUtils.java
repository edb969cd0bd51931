/*
 * Thin wrappers over android.util.Log: a tag is a class's simple name, and each message goes
 * through String.valueOf, so a null message is logged as the text null.
 */
package br.com.pellero.poc.hapvida.utils;

import android.util.Log;

/**
 * Log helpers shared by the activities and services.
 */
public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }
}
