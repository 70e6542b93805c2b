package com.raltania.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host as a head unit is set up: internal storage, USB and SD volumes, media that plays (each
 * track lasts DURATION ms), a media store, and the Visualizer's capture range. The start and the
 * tests share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowVolumes.class, Host.ShadowCaptureRange.class},
        qualifiers = "w1024dp-h600dp-land-mdpi")
public abstract class Host {
    public static final int DURATION = 60000;

    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        storage = Environment.getExternalStorageDirectory();
        ShadowVolumes.volumes.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AsyncTask work runs on the main looper 300 ms on, as MediaAsync's own pause makes it last
        // on a device; a task cancelled before then never runs.
        Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(task -> main.postDelayed(task, 300));
        MainActivity.loop_flag = 2;
        // No run reaches an outside host: the lyric services are asked through a proxy on
        // loopback, where nothing answers unless the lyric stand-in is started there.
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "9");
        }
    }

    @After
    public void tearDownHost() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        assertTrue(view(id).performClick());
        idle(1000);
    }

    protected ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /**
     * What row i of a list shows, as its texts.
     */
    protected String row(int listId, int i) {
        ListView list = list(listId);
        return texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString().trim();
    }

    protected void tap(int listId, int position) {
        ListView list = list(listId);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(1000);
    }

    protected void playlist(File... files) {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(f.getPath()).append("\n");
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("playlist", sb.toString()).putInt("item", 0).commit();
    }

    protected static StringBuilder texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append("  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
        return sb;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static File track(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1024]);
        }
        return f;
    }

    /**
     * A mounted public volume at the given folder, on a USB or SD disk.
     */
    public static void addVolume(String id, File path, int diskFlag) {
        VolumeInfo vol = new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:" + id, diskFlag), null);
        vol.state = VolumeInfo.STATE_MOUNTED;
        vol.path = path.getPath();
        ShadowVolumes.volumes.add(vol);
    }

    @Implements(StorageManager.class)
    public static class ShadowVolumes extends ShadowStorageManager {
        static final List<VolumeInfo> volumes = new ArrayList<VolumeInfo>();

        @Implementation
        protected List<VolumeInfo> getVolumes() {
            return new ArrayList<VolumeInfo>(volumes);
        }
    }

    /**
     * A device gives the range; Robolectric gives null. The listener is kept, so that a test can
     * hand it the audio's FFT as a device's audio session would.
     */
    @Implements(Visualizer.class)
    public static class ShadowCaptureRange extends ShadowVisualizer {
        static Visualizer.OnDataCaptureListener listener;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener l, int rate, boolean waveform, boolean fft) {
            listener = l;
            return super.setDataCaptureListener(l, rate, waveform, fft);
        }
    }

    /**
     * The device's media store for audio, as its scanner fills it.
     */
    public static class MediaStoreHost extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                    + " album_id INTEGER, duration INTEGER, _size INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
