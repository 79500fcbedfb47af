// Stand-in for SafeDK's logger, which its build tool injects into the shipped app; it logs nothing.
package com.safedk.android.utils;

public final class Logger {
    private Logger() {}

    public static void d(String message) {}
}
