/*
 * Robolectric tests of how the player shows and reports the metadata of the track it starts on.
 * setUpStore creates two files, registers only the first in a media-store provider with album id 7
 * and a size of 2048 bytes, and registers a PNG cover for album 7. play writes both paths to the
 * default preferences as the playlist and then starts the activity. reports collects the report
 * broadcasts by type, and the tests compare them, the visible texts and the file lists with the
 * stored row.
 */
package com.raltania.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackInfoTest extends Host {
    private File known;
    private File unknown;
    private long knownId;

    @Before
    public void setUpStore() throws Exception {
        known = track(storage, "M/a.mp3");
        unknown = track(storage, "M/b.mp3");
        // The provider has to be registered before the insert below, since the insert goes through
        // it.
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        ContentValues row = new ContentValues();
        row.put("title", "Song A");
        row.put("artist", "Artist A");
        row.put("album", "Album A");
        // Album id 7 ties this row to the albumart URI registered below, and it is the first value
        // the report is expected to carry.
        row.put("album_id", 7);
        row.put("duration", DURATION);
        // 2048 bytes is 2048 / 1024 = 2.0 KB, the size text the file row is expected to show.
        row.put("_size", 2048);
        row.put("_data", known.getPath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        knownId = ContentUris.parseId(uri);
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // An 8x8 image is compressed to PNG so the registered stream holds decodable bytes and the
        // cover view can get a drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/7"), new ByteArrayInputStream(cover.toByteArray()));
    }

    private void play(File first, File second) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("playlist", first.getPath() + "\n" + second.getPath())
                .putString("collect", known.getPath()).commit();
        start();
    }

    private Map<String, Object> reports() {
        Map<String, Object> reports = new HashMap<String, Object>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent it : sent) {
            if ("com.raltania.music.report".equals(it.getAction())) {
                // A later report of the same type replaces an earlier one, so the map keeps the
                // last value sent for each type.
                reports.put(it.getStringExtra("type"), it.getExtras().get("value"));
            }
        }
        return reports;
    }

    @Test
    public void knownTrackShowsArtistAlbumCoverAndReportsThem() throws Exception {
        // The property is overridden before play, so it is already in place when the activity
        // starts.
        ShadowSystemProperties.override("ro.product.customer.sub", "XLY");
        play(known, unknown);
        assertEquals("Artist A", text(R.id.music_artist));
        assertEquals("Artist A", text(R.id.music_artist_title));
        assertEquals("Album A", text(R.id.music_album));
        ImageView cover = (ImageView) activity.findViewById(R.id.musicinfo);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(cover.getDrawable());
        Map<String, Object> reports = reports();
        assertEquals("Artist A", reports.get("music.artist"));
        assertEquals("Album A", reports.get("music.album"));
        // The expected pair is the album id followed by the row id that the insert returned.
        assertArrayEquals(new long[] {7, knownId}, (long[]) reports.get("music.alumb"));

        activity.findViewById(R.id.btn_add).performClick();
        idle(1000);
        ListView devices = (ListView) activity.findViewById(R.id.listdev);
        devices.performItemClick(null, 0, 0);
        idle(1000);
        ListView files = (ListView) activity.findViewById(R.id.listfile);
        View row = files.getAdapter().getView(0, null, files);
        assertEquals("Album A", ((TextView) row.findViewById(R.id.album)).getText().toString());
        assertEquals("2.0 KB", ((TextView) row.findViewById(R.id.size)).getText().toString());

        // Device item 1 is picked before the long-click, and the expected row in listfile2 joins
        // artist and album with a dash.
        devices.performItemClick(null, 1, 1);
        idle(1000);
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        idle(1000);
        ListView picked = (ListView) activity.findViewById(R.id.listfile2);
        row = picked.getAdapter().getView(0, null, picked);
        assertEquals("Artist A-Album A", ((TextView) row.findViewById(R.id.fileext)).getText().toString());
    }

    @Test
    public void unknownTrackHidesTheCoverAndBlanksTheTexts() {
        // b.mp3 has no media row, so the texts are expected to be blank, the cover hidden and both
        // reported ids -1.
        play(unknown, known);
        assertEquals(View.GONE, activity.findViewById(R.id.musicinfo).getVisibility());
        assertEquals("", text(R.id.music_artist));
        assertEquals("", text(R.id.music_album));
        assertEquals("", reports().get("music.artist"));
        assertArrayEquals(new long[] {-1, -1}, (long[]) reports().get("music.alumb"));
    }
}
