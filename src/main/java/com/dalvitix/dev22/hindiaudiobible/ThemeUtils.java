/*
 * Static helpers that read values from a context's theme. resolveResourceId and getThemeColor
 * return 0 when the theme leaves an attribute unset, and getInactiveColor uses that 0 to fall back
 * to the active colour.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Lookups in the current theme: a resource id or a colour by attribute, a context with a theme
 * laid over it, and the colours that theme gives active and inactive controls.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute names, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows attribute references through to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Stays 0 when the attribute resolves to a plain value, such as a literal colour, rather
        // than to a resource.
        return value.resourceId;
    }

    /** The context with the given theme laid over its own. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour that the theme attribute names, or 0 when the theme does not set it. */
    static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // Recycled in finally, so the pooled TypedArray is returned even if getColor throws.
            array.recycle();
        }
    }

    /** The colour of text and icons on the theme's background. */
    static int getForegroundColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of controls that are off: the theme's secondary text colour, or the active
     * colour when the theme has none.
     */
    static int getInactiveColor(Context context, int activeColor) {
        int color = getThemeColor(context, android.R.attr.textColorSecondary);
        // A secondary colour of 0, which is fully transparent black, also counts as unset and
        // yields the active colour.
        return color != 0 ? color : activeColor;
    }
}
