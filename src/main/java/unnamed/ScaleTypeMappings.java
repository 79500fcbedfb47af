/*
 * Static tables, filled once when the class loads, that a switch uses to turn an enum ordinal into
 * a small case label.
 */
package unnamed;

import android.widget.ImageView;

// Switch tables that map enum ordinals to case labels.
public abstract class ScaleTypeMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;

    static {
        int[] mapping0 = new int[IntEnums.values(4).length];
        mapping0[0] = 1;
        mapping0[1] = 2;
        mapping0[2] = 3;
        mapping0[3] = 4;
        $EnumSwitchMapping$0 = mapping0;
        // Only four scale types get labels 1 to 4. Every other ordinal keeps the array default of
        // 0, which a switch sends to its default branch.
        int[] scaleTypeMapping = new int[ImageView.ScaleType.values().length];
        scaleTypeMapping[ImageView.ScaleType.FIT_START.ordinal()] = 1;
        scaleTypeMapping[ImageView.ScaleType.FIT_CENTER.ordinal()] = 2;
        scaleTypeMapping[ImageView.ScaleType.FIT_END.ordinal()] = 3;
        scaleTypeMapping[ImageView.ScaleType.CENTER_INSIDE.ordinal()] = 4;
        $EnumSwitchMapping$1 = scaleTypeMapping;
        int[] mapping2 = new int[IntEnums.values(2).length];
        mapping2[0] = 1;
        mapping2[1] = 2;
        $EnumSwitchMapping$2 = mapping2;
    }
}
