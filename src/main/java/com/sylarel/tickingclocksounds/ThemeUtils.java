/*
 * Reads values from a context's current theme through obtainStyledAttributes, recycling each
 * TypedArray right after its single read. It also wraps a context in another theme.
 */
package com.sylarel.tickingclocksounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    /** The resource a theme attribute names, 0 when none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** A theme attribute's colour, -1 when none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** {@code activeColor} faded by the theme's disabled alpha. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha changes: with the default 0.5 and an opaque colour, alpha 255 becomes
        // round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
            Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
