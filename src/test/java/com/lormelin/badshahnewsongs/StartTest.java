/*
 * Resolves the launcher activities of the app's own package and starts each one through
 * ScreenTestSupport. For each screen it checks that the row titles in its list equal the string
 * array named after the activity's simple class name, and it prints the title and tracks.
 */
package com.lormelin.badshahnewsongs;

import static org.junit.Assert.assertEquals;
import static com.lormelin.badshahnewsongs.ScreenTestSupport.rowTexts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The README start command: the app as the launcher starts it, each launcher entry of the manifest
 * by its MAIN intent, printing the screen's title and the tracks its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void everyLauncherEntryShowsItsSectionsTracks() throws Exception {
        ScreenTestSupport support = new ScreenTestSupport();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(support.app.getPackageName());
        List<ResolveInfo> entries = support.app.getPackageManager().queryIntentActivities(main, 0);
        // The manifest must declare exactly four launcher entries.
        assertEquals(4, entries.size());
        for (ResolveInfo entry : entries) {
            Activity screen = support.start(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).get();
            List<String> tracks = rowTexts(screen, R.id.row_title);
            System.out.println(screen.getTitle() + "\n  " + String.join("\n  ", tracks));
            // A class name ending in ".Foo" gives the section "Foo", and getIdentifier then looks
            // up the array "Foo_track_titles".
            String section = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1);
            int titles = support.app.getResources().getIdentifier(section + "_track_titles", "array", support.app.getPackageName());
            // If no such array exists, getIdentifier returns 0 and getStringArray throws, so every
            // launcher screen needs a matching array.
            assertEquals(Arrays.asList(support.app.getResources().getStringArray(titles)), tracks);
        }
        support.close();
    }
}
