/*
 * Thin static wrappers: debug maps to Log.d and error to Log.e, passing tag and message through
 * unchanged.
 */
package com.telrano.game.utils;

import android.util.Log;

/**
 * Writes the game's log lines to android.util.Log.
 */
public class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
