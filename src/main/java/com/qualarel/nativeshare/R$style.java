/*
 * Holds one static int style identifier in a non-instantiable class.
 */
package com.qualarel.nativeshare;

public final class R$style {
    public static int Theme_NativeShareTransparent = 2132017877;

    private R$style() {
    }
}
