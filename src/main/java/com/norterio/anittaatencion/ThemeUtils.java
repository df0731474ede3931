/*
 * Resolves attributes against a context's theme, either through obtainStyledAttributes, whose
 * TypedArray is always recycled in finally, or through Theme.resolveAttribute.
 */
package com.norterio.anittaatencion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The color a theme attribute names, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        // A one-element attribute array, so the value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource (e.g. a style) a theme attribute names, or 0 when it names none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; resourceId stays 0
        // when the value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        // Wraps the context so views built from it use themeRes without changing the caller's own
        // theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text color.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White when the theme gives no primary text color.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The highlight faded by the theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int highlight) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // Keeps the RGB bits and scales only the alpha. For example, 0xFF336699 with
            // disabledAlpha 0.5 gives 255 * 0.5 = 127.5, which rounds to 128 (0x80), so the result
            // is 0x80336699.
            return (highlight & 0x00ffffff) | (Math.round(Color.alpha(highlight) * alpha) << 24);
        } finally {
            a.recycle();
        }
    }
}
