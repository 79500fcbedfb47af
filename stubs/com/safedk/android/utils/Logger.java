// Stand-in for SafeDK's logger (an outside SDK that instruments the app): the SDK's
// startActivity wrappers log each call through it.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
    }
}
