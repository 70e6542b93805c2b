/*
 * Robolectric tests of lyric display. When a .lrc file sits beside the track, the line for the
 * current play time is shown and broadcast under the action com.raltania.lrc. When there is no
 * .lrc file, the lyrics are fetched from a local LyricServer, saved beside the track and shown.
 * lastLine scans every broadcast sent so far and keeps the last lrc extra. The download tests
 * point Host's loopback proxy at the server's port, and stopServer shuts the server down after
 * each test. A direct test checks how LrcProcess splits time tags and sorts lines by time.
 */
package com.raltania.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.music.LrcProcess;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lyrics.LyricServer;

public class LyricsTest extends Host {
    /**
     * Set only by the download tests and null otherwise, which stopServer checks.
     */
    private LyricServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    private void play(File f) {
        // Writes a one-track playlist before start so that the activity restores it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("playlist", f.getPath()).putInt("vis", 2).commit();
        start();
    }

    private String lastLine() {
        // Broadcasts accumulate over the whole test, so the loop keeps the last match; null means
        // no lyric broadcast has been sent yet.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String line = null;
        for (Intent it : sent) {
            if ("com.raltania.lrc".equals(it.getAction())) {
                line = it.getStringExtra("lrc");
            }
        }
        return line;
    }

    @Test
    public void theLineForThePlayTimeIsShownAndBroadcast() throws Exception {
        File song = track(storage, "M/song.mp3");
        // [ti:Song] is not a time tag and yields no line.
        write(new File(storage, "M/song.lrc"), "[ti:Song]\n[00:01.00]one\n[00:03.00]two\n[00:05.00]three\n");
        play(song);
        // With start's 1000 ms idle, play time is roughly 3.5 s here, past the 3 s tag and short
        // of 5 s, so the line is "two". Two more seconds pass the 5 s tag.
        idle(2500);
        assertEquals("two", lastLine());
        idle(2000);
        assertEquals("three", lastLine());
    }

    /**
     * The track is known to the media store, has no .lrc, and the network is up: the lyrics come
     * from the stand-in of the locale's service, are saved beside the track and shown.
     */
    private void download(String title, String artist) throws Exception {
        File folder = new File(storage.getParentFile(), "lyrics");
        // Named "title - artist". The Other file under the same artist must not be the one chosen,
        // and the content check on the saved file confirms this.
        write(new File(folder, title + " - " + artist + ".lrc"), "[00:01.00]rain\n[00:04.00]falls\n");
        write(new File(folder, "Other - " + artist + ".lrc"), "[00:01.00]other\n");
        // Port 0 lets the server take a free port, which getPort reads back.
        server = LyricServer.start(folder, 0);
        // Redirects Host's loopback proxy to the server, so that requests to the lyric services
        // reach it.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        File song = track(storage, "M/rain.mp3");
        // Registers the SQLite media store under the "media" authority, so that MediaStore queries
        // for this track find the inserted row.
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", artist);
        row.put("_data", song.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        play(song);
        File lrc = new File(storage, "M/rain.lrc");
        // Polls up to 100 rounds, each a real 50 ms sleep plus 50 ms of looper time, and stops at
        // the first lyric broadcast. The real sleep gives the download's own thread and the server
        // time to work.
        for (int i = 0; i < 100 && lastLine() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The saved file has CRLF line ends, although the served file was written with LF.
        assertEquals("[00:01.00]rain\r\n[00:04.00]falls\r\n", new String(Files.readAllBytes(lrc.toPath()), "UTF-8"));
        // Three more seconds pass the 4 s "falls" tag.
        idle(3000);
        assertEquals("falls", lastLine());
    }

    @Test
    public void lyricsAreDownloadedFromTheSecondServiceByDefault() throws Exception {
        download("Rain Song", "Some Band");
    }

    @Test
    @Config(qualifiers = "zh")
    public void aChineseLocaleDownloadsFromTheFirstService() throws Exception {
        // The second service gives up on an unknown artist; the first asks by the title alone.
        download("Rain Song", "<unknown>");
    }

    @Test
    public void lrcLinesAreSplitByTagAndSortedByTime() throws Exception {
        File song = track(storage, "song.mp3");
        LrcProcess process = new LrcProcess();
        process.readLRC(song.getPath());
        // With no .lrc file yet, the list is simply empty.
        assertTrue(process.getLrcContent().isEmpty());

        // [ar:] gives no line, "no tag" has no time and is dropped, and the two-tag chorus line
        // yields two entries.
        write(new File(storage, "song.lrc"), "[ar:Someone]\n[00:10.50][01:00.00]chorus\nno tag\n[00:02.25]first\n");
        process.readLRC(song.getPath());
        List<LrcProcess.LrcContent> lines = process.getLrcContent();
        // Sorted by time: 00:02.25 → 2250, 00:10.50 → 10500 and 01:00.00 → 60000.
        assertEquals(3, lines.size());
        assertEquals("first", lines.get(0).getLrc());
        assertEquals(2250, lines.get(0).getLrc_time());
        assertEquals("chorus", lines.get(1).getLrc());
        assertEquals(10500, lines.get(1).getLrc_time());
        assertEquals("chorus", lines.get(2).getLrc());
        assertEquals(60000, lines.get(2).getLrc_time());
    }
}
