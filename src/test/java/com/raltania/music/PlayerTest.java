package com.raltania.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class PlayerTest extends Host {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startRestoresPlaylistTrackAndLoopMode() throws Exception {
        File a = track(storage, "Music/a.mp3");
        File b = track(storage, "Music/b.mp3");
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("playlist", a.getPath() + "\n" + b.getPath())
                .putInt("item", 1).putInt("itempos", 5000).putInt("loopmode", 1).commit();
        start();
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
        assertEquals("b.mp3", text(R.id.music_title));
        assertEquals("2/2", text(R.id.music_number));
        assertEquals(1, MainActivity.loop_flag);
        assertEquals(1, activity.mServer.getloopMode());
        assertEquals(1, activity.mServer.getplaystate());
        assertTrue(activity.mServer.getCurrentPosition() >= 5000);
    }
}
