package com.dalnolix.marshmellonewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithToolbarControlsAndTheArraysTracks() throws Exception {
        Host host = new Host();
        Audio268509 screen = Robolectric.buildActivity(Audio268509.class).setup().get();
        host.run();

        assertEquals("New Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio268509_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio268509_PlaylistManager.getStoredStatus(screen));
        String saved = new String(Files.readAllBytes(new File(screen.getFilesDir(), "Audio268509_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        for (String title : titles) {
            assertTrue(saved.contains(title));
        }
    }
}
