/*
 * Robolectric tests that drive the player activity through its views. They cover the device and
 * folder explorer, playlists built from a folder, from all music or from picked files, restoring
 * the saved playlist, transport controls, audio focus, the menu list, favourites and search. Each
 * test makes empty track files under Host's storage and may seed the preferences the activity
 * restores. It then starts the activity through Host, clicks and taps with looper idles in
 * between, and checks texts, list counts and the service's state. Play state reads 1 while playing
 * and 2 after a pause.
 */
package com.raltania.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.raltania.FileInfo;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.storage.DiskInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class PlayerTest extends Host {

    /**
     * Besides the audio in Rock and Jazz, this adds a jpg, a hidden folder, a folder named Navi
     * and an upper-case extension. The explorer test expects only Jazz and Rock to be listed.
     */
    private void folders() throws Exception {
        track(storage, "Rock/r1.mp3");
        track(storage, "Rock/r2.mp3");
        track(storage, "Rock/cover.jpg");
        track(storage, "Jazz/j1.MP3");
        track(storage, ".hidden/h.mp3");
        track(storage, "Navi/n.mp3");
    }

    @Test
    public void explorerListsTheFoldersOfTheTappedDevice() throws Exception {
        folders();
        // An empty folder, mounted as a USB volume through Host's shadow.
        File usb = new File(storage.getParentFile(), "usb1");
        usb.mkdirs();
        addVolume("usb1", usb, DiskInfo.FLAG_USB);
        start();
        click(R.id.btn_add);
        assertEquals(activity.PAGE_EXPLORER, activity.mPage);
        // Row 0 of the device list is not checked here; the favourites tests tap it.
        assertEquals("Internal storage", row(R.id.listdev, 1));
        assertEquals("USB drive", row(R.id.listdev, 2));
        tap(R.id.listdev, 2);
        // The USB folder holds no tracks, so the file list is empty and the empty view shows.
        assertEquals(0, list(R.id.listfile).getCount());
        assertEquals(View.VISIBLE, view(R.id.empty_view).getVisibility());
        tap(R.id.listdev, 1);
        assertEquals(2, list(R.id.listfile).getCount());
        assertEquals(View.GONE, view(R.id.empty_view).getVisibility());
        // Folders are listed by name, and row() joins each row's texts with two spaces. Jazz
        // counts j1.MP3 despite its upper-case extension, and Rock's cover.jpg is not counted.
        assertEquals("Jazz  1 songs in " + storage.getPath() + "/", row(R.id.listfile, 0));
        assertEquals("Rock  2 songs in " + storage.getPath() + "/", row(R.id.listfile, 1));
    }

    @Test
    public void aFolderAndAllMusicBecomeThePlaylist() throws Exception {
        folders();
        start();
        click(R.id.btn_add);
        // Row 1 is Rock, given the name order above.
        tap(R.id.listfile, 1);
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
        assertEquals(2, activity.cmdGetMusicList().size());
        assertEquals("r1.mp3", text(R.id.music_title));
        assertEquals("1/2", text(R.id.music_number));
        assertEquals(1, activity.mServer.getplaystate());
        idle(15000);
        assertEquals("00:15", text(R.id.tv_position));
        assertEquals("01:00", text(R.id.tv_duration));
        // 15 s of a 60 s track is 15/60, which shows as 25 on the seek bar.
        assertEquals(25, ((SeekBar) view(R.id.sbMusic)).getProgress());
        click(R.id.btn_add);
        // All music gives r1, r2 and j1, 3 tracks, so the files in the hidden and Navi folders are
        // left out. The new list starts with j1.MP3.
        click(R.id.bar_musicall);
        assertEquals(3, activity.cmdGetMusicList().size());
        assertEquals("j1.MP3", text(R.id.music_title));
        assertEquals("1/3", text(R.id.music_number));
    }

    @Test
    public void startRestoresPlaylistTrackAndLoopMode() throws Exception {
        File a = track(storage, "Music/a.mp3");
        File b = track(storage, "Music/b.mp3");
        // The saved item 1 is the second track, and itempos 5000 is the position in ms to resume
        // from.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("playlist", a.getPath() + "\n" + b.getPath())
                .putInt("item", 1).putInt("itempos", 5000).putInt("loopmode", 1).commit();
        start();
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
        assertEquals("b.mp3", text(R.id.music_title));
        assertEquals("2/2", text(R.id.music_number));
        // The saved loop mode 1 replaces the 2 that Host sets before start.
        assertEquals(1, MainActivity.loop_flag);
        assertEquals(1, activity.mServer.getloopMode());
        assertEquals(1, activity.mServer.getplaystate());
        // Uses >= because playback has moved on during start's idle.
        assertTrue(activity.mServer.getCurrentPosition() >= 5000);
        // A list started after a stop begins at its start, not at the restored position.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hct.music.stop"));
        idle(1000);
        click(R.id.btn_add);
        tap(R.id.listfile, 0);
        assertEquals("a.mp3", text(R.id.music_title));
        assertTrue(activity.mServer.getCurrentPosition() < 5000);
    }

    private void longPress(int listId, int position) {
        ListView list = list(listId);
        // Calls the listener directly with a null view instead of performing a real long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle(1000);
    }

    private boolean checked(int listId, int i) {
        // The tick state is read from the FileInfo stored as the checkbox's tag.
        ImageView box = (ImageView) list(listId).getChildAt(i).findViewById(R.id.checkbox);
        return ((FileInfo) box.getTag()).Selected;
    }

    @Test
    public void pickedFilesArePlayedAddedOrDropped() throws Exception {
        // Overrides this system property for the activity to read; the picking flow below is
        // checked under that value.
        ShadowSystemProperties.override("ro.product.customer.sub", "XLY");
        folders();
        start();
        // Files added to an empty playlist survive a new layout.
        click(R.id.btn_add);
        // A long press on row 0 (Jazz) opens picking, file_checkbox ticks its file and sel_sure
        // adds it, giving 1 track.
        longPress(R.id.listfile, 0);
        click(R.id.file_checkbox);
        click(R.id.sel_sure);
        assertEquals(1, activity.cmdGetMusicList().size());
        // A configuration change rebuilds the activity, and the one-track list must remain.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        idle(1000);
        click(R.id.btn_add);
        // Tapping Rock plays its 2 tracks.
        tap(R.id.listfile, 1);
        click(R.id.btn_add);
        longPress(R.id.listfile, 0);
        // In picking, the folder's files show in listfile2 while explorer_list is hidden.
        assertEquals(View.GONE, view(R.id.explorer_list).getVisibility());
        assertEquals("j1.MP3", row(R.id.listfile2, 0));
        assertFalse(checked(R.id.listfile2, 0));
        click(R.id.file_checkbox);
        assertTrue(checked(R.id.listfile2, 0));
        // The tick adds j1.MP3 at once: Rock's r1 and r2 plus j1 make 3, while r1 keeps playing.
        assertEquals(3, activity.cmdGetMusicList().size());
        assertEquals("r1.mp3", text(R.id.music_title));
        // Tapping the ticked row unticks it, so after sel_sure the list is back to Rock's 2
        // tracks.
        tap(R.id.listfile2, 0);
        click(R.id.sel_sure);
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
        assertEquals(2, activity.cmdGetMusicList().size());
        assertEquals("1/2", text(R.id.music_number));
        click(R.id.btn_add);
        longPress(R.id.listfile, 1);
        // Both of Rock's rows come up ticked.
        assertTrue(checked(R.id.listfile2, 0) && checked(R.id.listfile2, 1));
        tap(R.id.listfile2, 0);
        // With r1 unticked, sel_play plays only r2, giving 1/1.
        click(R.id.sel_play);
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
        assertEquals("r2.mp3", text(R.id.music_title));
        assertEquals("1/1", text(R.id.music_number));
        // A favourites row plays here too.
        click(R.id.btn_love);
        click(R.id.btn_add);
        // Device row 0 opens favourites, whose row 0 is the track just hearted.
        tap(R.id.listdev, 0);
        tap(R.id.listfile, 0);
        assertEquals(activity.PAGE_PLAYER, activity.mPage);
    }

    @Test
    public void transportPausesSkipsSeeksAndFollowsFocus() throws Exception {
        File a = track(storage, "M/a.mp3");
        File b = track(storage, "M/b.mp3");
        File c = track(storage, "M/c.mp3");
        playlist(a, b, c);
        start();
        assertEquals(1, activity.mServer.getplaystate());
        // Play/pause toggles between state 1 and state 2.
        click(R.id.btn_playpause);
        assertEquals(2, activity.mServer.getplaystate());
        click(R.id.btn_playpause);
        assertEquals(1, activity.mServer.getplaystate());
        // Prev from the first track wraps to the last, and next from the last wraps back to the
        // first.
        click(R.id.btn_prev);
        assertEquals("3/3", text(R.id.music_number));
        click(R.id.btn_next);
        assertEquals("1/3", text(R.id.music_number));

        SeekBar bar = (SeekBar) view(R.id.sbMusic);
        bar.setProgress(50);
        // setProgress alone does not seek; the seek happens on stop-tracking, and 50% of 60 s
        // gives at least 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(1000);
        assertTrue(activity.mServer.getCurrentPosition() >= 30000);

        // Setting b as the data source now throws, so next from a shows the toast and goes on to
        // c.
        ShadowMediaPlayer.addException(DataSource.toDataSource(b.getPath()), new IOException("bad"));
        click(R.id.btn_next);
        assertEquals("Cannot play this file", ShadowToast.getTextOfLatestToast());
        assertEquals("c.mp3", text(R.id.music_title));
        assertEquals(1, activity.mServer.getplaystate());

        AudioManager am = activity.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a gain resumes playback, while a permanent loss finishes the
        // activity, which is checked without an idle.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(100);
        assertEquals(2, activity.mServer.getplaystate());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(100);
        assertEquals(1, activity.mServer.getplaystate());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuListsThePlaylistAndATapPlays() throws Exception {
        playlist(track(storage, "M/a.mp3"), track(storage, "M/b.mp3"));
        start();
        // Sends a menu key release straight to onKeyUp.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.itemlist).getVisibility());
        assertEquals("a.mp3", row(R.id.itemlist, 0));
        // The playing track's row is marked selected, and the mark moves after a tap.
        assertTrue(list(R.id.itemlist).getChildAt(0).findViewById(R.id.ll_list_title).isSelected());
        tap(R.id.itemlist, 1);
        assertEquals("b.mp3", text(R.id.music_title));
        assertTrue(list(R.id.itemlist).getChildAt(1).findViewById(R.id.ll_list_title).isSelected());
    }

    @Test
    public void favouritesFollowTheHeartAndPlayFromTheHeader() throws Exception {
        File a = track(storage, "M/a.mp3");
        File b = track(storage, "M/b.mp3");
        playlist(a, b);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("collect", storage.getPath() + "/gone.mp3").commit();
        start();
        click(R.id.btn_love);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_love).isSelected());
        click(R.id.btn_next);
        // The heart follows the current track, and b is not a favourite yet.
        assertFalse(view(R.id.btn_love).isSelected());
        click(R.id.btn_love);
        click(R.id.btn_add);
        tap(R.id.listdev, 0);
        // Device row 0 is favourites, and collect_view is marked selected there.
        assertTrue(view(R.id.collect_view).isSelected());
        assertEquals(2, list(R.id.listfile).getCount());
        assertEquals("a.mp3", row(R.id.listfile, 0));
        tap(R.id.listfile, 1);
        assertEquals("b.mp3", text(R.id.music_title));
        // b is numbered 1 of 2, although it was tapped in row 1.
        assertEquals("1/2", text(R.id.music_number));
        assertTrue(view(R.id.btn_love).isSelected());
        click(R.id.btn_love);
        // Unhearting b leaves a as the only favourite, so the all button then gives a list of just
        // a.mp3.
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_add);
        click(R.id.bar_musicall);
        assertEquals(1, activity.cmdGetMusicList().size());
        assertEquals("a.mp3", text(R.id.music_title));
    }

    private void type(String text) throws InterruptedException {
        ((EditText) view(R.id.query)).setText(text);
        // The filter runs on its own thread and publishes on the main one.
        for (int i = 0; i < 20; i++) {
            // The real sleep lets the filter's worker thread run, and the idle delivers its
            // publish on the main looper; 20 rounds give about 400 ms of each.
            Thread.sleep(20);
            idle(20);
        }
    }

    @Test
    public void searchFiltersByNameAndATapMovesTheTrackToTheFront() throws Exception {
        playlist(track(storage, "M/alpha.mp3"), track(storage, "M/beta.mp3"), track(storage, "M/Gamma.mp3"));
        start();
        click(R.id.btn_search);
        assertEquals(View.VISIBLE, view(R.id.search_layout).getVisibility());
        // Upper-case GAM matches Gamma.mp3, because matching ignores case.
        type("GAM");
        assertEquals(1, list(R.id.search_list).getCount());
        assertEquals("Gamma.mp3", row(R.id.search_list, 0));
        // Clearing the query brings all 3 rows back.
        click(R.id.search_clear);
        assertEquals(3, list(R.id.search_list).getCount());
        type("et");
        // "et" matches only beta.mp3.
        assertEquals("beta.mp3", row(R.id.search_list, 0));
        tap(R.id.search_list, 0);
        assertEquals(View.GONE, view(R.id.search_layout).getVisibility());
        assertEquals("beta.mp3", text(R.id.music_title));
        // The tapped track moves to the front: beta plays as 1/3 and alpha shifts to index 1.
        assertEquals("1/3", text(R.id.music_number));
        assertEquals(storage.getPath() + "/M/alpha.mp3", activity.cmdGetMusicList().get(1));
    }
}
