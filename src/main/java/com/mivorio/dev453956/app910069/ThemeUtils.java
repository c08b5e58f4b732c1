package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for screens that colour their own views like the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The toolbar's background colour: colorPrimary as seen through the toolbar theme laid over
     * the context's theme. Color.TRANSPARENT when neither sets it.
     */
    public static int getToolbarColor(Context context, int themeResId) {
        TypedValue value = new TypedValue();
        // The toolbar theme is laid over the context's theme, so its colorPrimary wins when both
        // set one.
        if (!new ContextThemeWrapper(context, themeResId).getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return Color.TRANSPARENT;
        }
        // A colour given inline arrives in data. Anything else is a reference that must be loaded
        // as a resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : Color.TRANSPARENT;
    }

    /** White text on dark colours, black text on light ones. */
    public static int getTextColor(int color) {
        // A fully transparent colour shows what lies behind it, which is taken to be light.
        if (Color.alpha(color) == 0) {
            return Color.BLACK;
        }
        // Alpha is forced to opaque so that only the RGB value counts. A half-transparent dark
        // blue still gets white text.
        return ColorUtils.calculateLuminance(color | 0xFF000000) < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
