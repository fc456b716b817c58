/*
 * Resolves theme attributes to colours and resource ids for a given context. All public getters go
 * through one private resolveColor, which reads a single attribute through a TypedArray and
 * recycles it afterwards.
 */
package com.dalnolix.marshmellonewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns 0 when the theme does not set the attribute.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute pointing at another attribute or reference is
        // followed to the final value before resourceId is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A default of 0 means an unset attribute yields fully transparent black.
     */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    static Context wrapTheme(Context context, int theme) {
        // Attributes read through the returned context come from the given theme layered over the
        // context's own.
        return new ContextThemeWrapper(context, theme);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        // The array holds one attribute, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // TypedArrays must be recycled after use, and the finally makes sure this happens even
            // if reading the colour throws.
            a.recycle();
        }
    }
}
