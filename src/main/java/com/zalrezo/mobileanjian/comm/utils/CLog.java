package com.zalrezo.mobileanjian.comm.utils;

import android.util.Log;

import com.zalrezo.rootipc.BuildConfig;

public class CLog {
    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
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
