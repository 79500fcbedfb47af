/*
 * Groups static int view identifiers; the private constructor keeps the class from being
 * instantiated.
 */
package com.qualarel.nativeshare;

public final class R$id {
    public static int native_share_app_icon = 2131362769;
    public static int native_share_app_name = 2131362770;
    public static int native_share_grid_view_holder = 2131362771;

    private R$id() {
    }
}
