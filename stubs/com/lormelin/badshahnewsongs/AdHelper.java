package com.lormelin.badshahnewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: the ad container stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void resetAds() {
    }
}
