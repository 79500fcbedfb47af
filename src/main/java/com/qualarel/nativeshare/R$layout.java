/*
 * Groups static int layout identifiers; the private constructor prevents instances, so fields are
 * only read statically.
 */
package com.qualarel.nativeshare;

public final class R$layout {
    public static int native_share_custom_dialog_holder = 2131558803;
    public static int native_share_grid_element = 2131558804;
    public static int native_share_grid_view = 2131558805;

    private R$layout() {
    }
}
