package com.belveto.almoathenshinqiti;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.settings.SettingsStore;

/**
 * Text sizes by role, in dip, scaled by the font-size setting.
 */
public final class AppTypography {
    public enum Role { TINY, SMALL, BODY, TITLE, DISPLAY }

    private AppTypography() { }

    public static void apply(Context context, TextView view, Role role) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size(context, role));
    }

    /** The role's size rounded to whole dip, for AbsoluteSizeSpan(size, true). */
    public static int spanSize(Context context, Role role) {
        return Math.round(size(context, role));
    }

    private static float size(Context context, Role role) {
        float base;
        switch (role) {
            case TINY: base = 11f; break;
            case SMALL: base = 13f; break;
            case TITLE: base = 18f; break;
            case DISPLAY: base = 24f; break;
            default: base = 15f; break;
        }
        return base * new SettingsStore(context).fontScale();
    }
}
