package com.lormelin.badshahnewsongs;

import android.content.Context;

/**
 * The app's accent colour and the name share texts fall back to.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    // The app's name; the colour is the screen's accent, which the name does not depend on.
    public static String colorName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
