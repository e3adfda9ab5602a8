package com.lormelin.badshahnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme and from the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The resource id the attribute points at, or 0 when the theme does not set it.
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
    }

    // The attribute's colour, a plain colour or a colour list's default; 0 when it is unset.
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The colour of text and icons on the toolbar.
    public static int themeColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    // The toolbar's dimmed colour for controls that are off; fallback when the theme has none.
    public static int contrastColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return (color != 0 ? color : fallback);
    }
}
