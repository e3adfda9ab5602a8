package com.lormelin.badshahnewsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio353598Test {

    private static final String FILE = "Audio353598_playlist.json";
    private final ScreenTestSupport support = new ScreenTestSupport();

    @After
    public void tearDown() {
        support.close();
    }

    private static List<String> rowTitles(Audio353598 screen) {
        List<String> titles = new ArrayList<>();
        for (View row : ScreenTestSupport.rows((RecyclerView) screen.findViewById(R.id.recycler))) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsTheSectionBuiltAndSavedThenLoadedFromTheFile() throws Exception {
        ActivityController<Audio353598> first = support.start(Audio353598.class);
        String[] titles = support.app.getResources().getStringArray(R.array.Audio353598_track_titles);
        assertEquals(Arrays.asList(titles), rowTitles(first.get()));
        File saved = support.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        support.pump();

        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), UTF_8)
                .replace(titles[0], "From the file").getBytes(UTF_8));
        assertEquals("From the file", rowTitles(support.start(Audio353598.class).get()).get(0));
    }
}
