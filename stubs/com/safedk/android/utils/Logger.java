// Stand-in for SafeDK's logger, injected by its build tool into the shipped app; it logs nothing.
package com.safedk.android.utils;

public final class Logger {
    private Logger() {}

    public static void d(String message) {}
}
