/*
 * Thin static wrappers over android.util.Log at the debug, info, warn and error levels, each in
 * two forms: one resolves the message from a string resource through the given Context, the other
 * logs a literal message.
 */
package com.zenlavex.searchgateway.util;

import android.content.Context;
import android.util.Log;

/**
 * Reason: 打印log
 */
public class HLogUtil {

    /**
     * The resource-based forms need a non-null Context and a valid string id; getString throws
     * Resources.NotFoundException for an unknown id.
     */
    public static void d(Context context, String tag, int res) {
        Log.d(tag, context.getResources().getString(res));
    }

    public static void i(Context context, String tag, int res) {
        Log.i(tag, context.getResources().getString(res));
    }

    public static void w(Context context, String tag, int res) {
        Log.w(tag, context.getResources().getString(res));
    }

    public static void e(Context context, String tag, int res) {
        Log.e(tag, context.getResources().getString(res));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

}
