/*
 * Checks the rules below the screen: which files and folders the scanner returns, how a path's
 * extension picks a media kind, and what the player does at a track's end, on failing tracks and
 * when files are added or dropped. The scanning tests call the scanner and the type table
 * directly. The playing tests write tracks into the host's storage, set the playlist and saved
 * preferences, start the activity, move the clock with idle, and then read the shown text and the
 * service's play state.
 */
package com.raltania.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.raltania.FileInfo;
import com.raltania.Listmedia;
import com.raltania.RkMediaFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules that scanning and playing rest on.
 */
public class RulesTest extends Host {

    @Test
    public void listmediaFlagsSkipHiddenAndMapFoldersAndSmallVideos() throws Exception {
        // The tree mixes in cases the scanner must drop: a text file, a hidden folder, a MapData
        // folder and a small video made like the tracks.
        File root = new File(storage, "scan");
        track(root, "top.mp3");
        track(root, "A/a1.mp3");
        track(root, "A/B/b1.wma");
        track(root, "A/notes.txt");
        track(root, ".hidden/h.mp3");
        track(root, "MapData/m.mp3");
        track(root, "small.mp4");
        // Two MiB of zeros makes this video large where small.mp4 is not, and only big.mkv comes
        // back for the video kind below.
        try (FileOutputStream out = new FileOutputStream(new File(root, "big.mkv"))) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        Listmedia media = new Listmedia();
        String r = root.getPath();
        // The first argument 1 asks for audio and the second, 0, for the folder's own files only,
        // so nothing from A comes back.
        assertEquals(Arrays.asList(r + "/top.mp3"), media.GetFileList(root, 1, 0));
        // With 1 the walk goes into subfolders, while .hidden, MapData and notes.txt are left out;
        // the list is expected in exactly this order.
        assertEquals(Arrays.asList(r + "/A/a1.mp3", r + "/A/B/b1.wma", r + "/top.mp3"),
                new ArrayList<String>(media.GetFileList(root, 1, 1)));
        // With 2 the folders that hold audio come back instead of the files: here A, A/B and the
        // root itself.
        assertEquals(Arrays.asList(r + "/A", r + "/A/B", r), new ArrayList<String>(media.GetFileList(root, 1, 2)));
        assertEquals(Arrays.asList(r + "/big.mkv"), media.GetFileList(root, 2, 0));
        // The count for A goes down into B, so a1.mp3 and b1.wma make 2 and notes.txt is not
        // counted; without recursion only a1.mp3 counts, giving 1.
        assertEquals(2, media.GetFileNum(new File(root, "A"), 1, 1));
        assertEquals(1, media.GetFileNum(new File(root, "A"), 1, 0));
    }

    @Test
    public void mediaFileKindsFollowTheExtension() {
        // Extensions match whatever their case, as FLAC and Jpeg show.
        assertTrue(RkMediaFile.isAudioFileType(RkMediaFile.getFileTypeForMimeType(RkMediaFile.getMimeTypeForFile("/a/x.FLAC"))));
        assertTrue(RkMediaFile.isVideoFileType(RkMediaFile.getFileTypeForMimeType(RkMediaFile.getMimeTypeForFile("x.rmvb"))));
        assertTrue(RkMediaFile.isImageFileType(RkMediaFile.getFileTypeForMimeType(RkMediaFile.getMimeTypeForFile("x.Jpeg"))));
        assertNull(RkMediaFile.getMimeTypeForFile("/a/x.txt"));
        // Only the last path part is looked at, so .mp3 in a folder name does not make readme a
        // track.
        assertNull(RkMediaFile.getMimeTypeForFile("/a.mp3/readme"));
        // A MIME type with no entry maps to file type 0.
        assertEquals(0, RkMediaFile.getFileTypeForMimeType("text/plain"));
    }

    /**
     * Plays the given track of a, b, c in the given loop mode to its end.
     */
    private void playToEnd(int mode, int item) throws IOException {
        // The saved item picks which of the three tracks plays first, and loopmode is read as the
        // activity comes up, so both are written before start.
        File a = track(storage, "M/a.mp3");
        playlist(a, track(storage, "M/b.mp3"), track(storage, "M/c.mp3"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("item", item).putInt("loopmode", mode).commit();
        start();
        // One track's length plus a second is enough for exactly one end of track.
        idle(DURATION + 1000);
    }

    @Test
    public void theLoopModeDecidesWhatFollowsATrack() throws Exception {
        // Mode 0 moves from the first track to the second.
        playToEnd(0, 0);
        assertEquals("2/3", text(R.id.music_number));
        // Each case needs a fresh activity and service, so the host is torn down before the next
        // run.
        tearDownHost();
        // In mode 0 the last track leads back to the first, but play state 2 shows that it does
        // not keep playing.
        playToEnd(0, 2);
        assertEquals("1/3", text(R.id.music_number));
        assertEquals(2, activity.mServer.getplaystate());
        tearDownHost();
        // Mode 1 plays the same track again and stays playing.
        playToEnd(1, 1);
        assertEquals("2/3", text(R.id.music_number));
        assertEquals(1, activity.mServer.getplaystate());
        tearDownHost();
        // Mode 2 wraps from the last track to the first and keeps playing.
        playToEnd(2, 2);
        assertEquals("1/3", text(R.id.music_number));
        assertEquals(1, activity.mServer.getplaystate());
        tearDownHost();
        // Mode 3 keeps playing after the last track; which track comes next is not checked.
        playToEnd(3, 2);
        assertEquals(1, activity.mServer.getplaystate());
    }

    @Test
    public void playbackStopsOnceEveryTrackHasFailed() throws Exception {
        File[] files = {track(storage, "M/a.mp3"), track(storage, "M/b.mp3")};
        for (File f : files) {
            // Every track's data source throws on setup, so each attempt shows a toast.
            ShadowMediaPlayer.addException(DataSource.toDataSource(f.getPath()), new IOException("bad"));
        }
        playlist(files);
        start();
        idle(3000);
        assertEquals("Cannot play this file", ShadowToast.getTextOfLatestToast());
        // Two toasts for two tracks, then play state 0: once every track has failed once, playback
        // stops rather than going round again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, activity.mServer.getplaystate());
    }

    @Test
    public void aTrackThatPlaysStartsTheErrorCountAfresh() throws Exception {
        File bad = track(storage, "M/b.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("bad"));
        playlist(track(storage, "M/a.mp3"), bad);
        start();
        // Three toasts, yet a is still playing: each time a plays, the failure count starts over,
        // so b's failures never add up to the two tracks.
        idle(3 * DURATION);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("a.mp3", text(R.id.music_title));
        assertEquals(1, activity.mServer.getplaystate());
    }

    @Test
    public void addingAndDroppingFilesKeepsTheCurrentTrack() throws Exception {
        File a = track(storage, "M/a.mp3");
        File b = track(storage, "M/b.mp3");
        File c = track(storage, "M/c.mp3");
        playlist(a, b);
        start();
        click(R.id.btn_next);
        // The boolean says add or drop: a, flagged false, leaves the list, and c, flagged true,
        // joins it.
        activity.PlayAddList(new ArrayList<FileInfo>(Arrays.asList(new FileInfo(a.getPath(), false),
                new FileInfo(c.getPath(), true))));
        idle(1000);
        assertEquals(Arrays.asList(b.getPath(), c.getPath()), activity.cmdGetMusicList());
        assertEquals("b.mp3", text(R.id.music_title));
        // b stays current and playing, and dropping a moves it to position 1 of 2.
        assertEquals("1/2", text(R.id.music_number));
        assertEquals(1, activity.mServer.getplaystate());
        // Dropping the track being played moves playback on to c, the only one left.
        activity.PlayAddList(new ArrayList<FileInfo>(Arrays.asList(new FileInfo(b.getPath(), false))));
        idle(1000);
        assertEquals("c.mp3", text(R.id.music_title));
        assertEquals("1/1", text(R.id.music_number));
    }
}
