package com.yy.videoplayer.utils;

import android.util.Log;

public class YMFLog {

    /**
     * Writes an info line. The tag is the given String, or the class name of the given caller.
     */
    public static void info(Object tag, String message) {
        String logTag = tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
        Log.i(logTag, message);
    }
}
