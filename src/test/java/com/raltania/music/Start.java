/*
 * Runs MainActivity once under the given system properties and records what it shows, for a person
 * to look at rather than to assert on. run lays out storage and volumes before the activity
 * starts, because the activity reads them as it comes up. It then lets the clock run, gathers the
 * device list, folder list and title line through rows and text, and draws the window into a PNG.
 */
package com.raltania.music;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.storage.DiskInfo;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Paths;

/**
 * The start: does the host's part and no more. It lays -Dmusic.storage as internal storage and
 * -Dmusic.usb and -Dmusic.sd (comma-separated folders) as volumes, passes -Dmusic.dev and
 * -Dmusic.start as the intent's extras, starts MainActivity, runs it for -Dmusic.run ms, writes
 * what the screen shows to target/start.txt and a screenshot to target/screenshot.png. Run as
 * mvn -q test -Dtest=Start -Dmusic.storage=FOLDER && cat target/start.txt
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {

    @Test
    public void run() throws Exception {
        // Without -Dmusic.storage, internal storage falls back to the host's own storage folder.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("music.storage", storage.getPath())));
        volumes("usb", DiskInfo.FLAG_USB);
        volumes("sd", DiskInfo.FLAG_SD);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Each extra is put only when its property is set, so otherwise the activity sees no dev
        // or start extra.
        if (System.getProperty("music.dev") != null) {
            intent.putExtra("dev", System.getProperty("music.dev"));
        }
        if (System.getProperty("music.start") != null) {
            // A non-numeric -Dmusic.start makes parseInt throw NumberFormatException, and the run
            // fails.
            intent.putExtra("start", Integer.parseInt(System.getProperty("music.start")));
        }
        start(intent);
        // The clock runs for three seconds unless -Dmusic.run says otherwise.
        idle(Long.parseLong(System.getProperty("music.run", "3000")));

        String screen = "devices: " + rows(R.id.listdev) + "\nfolders: " + rows(R.id.listfile)
                + "\ntitle: " + text(R.id.music_title) + "  " + text(R.id.music_number)
                + "  " + text(R.id.tv_position) + " / " + text(R.id.tv_duration) + "\n";
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileWriter out = new FileWriter("target/start.txt")) {
            out.write(screen + "screenshot: " + png.getAbsolutePath() + "\n");
        }
    }

    /**
     * Each comma-separated folder becomes a volume with the given disk flag, named from the kind
     * and the folder string's hash code.
     */
    private void volumes(String kind, int diskFlag) {
        String folders = System.getProperty("music." + kind);
        if (folders != null) {
            for (String folder : folders.split(",")) {
                addVolume(kind + folder.hashCode(), new File(folder), diskFlag);
            }
        }
    }

    /**
     * The adapter builds each row fresh, with no view passed for reuse, so rows off screen are
     * listed too; each row becomes one indented line of its flattened, trimmed text, and null rows
     * are skipped.
     */
    private String rows(int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        Adapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null) {
                sb.append("\n  ").append(texts(row, new StringBuilder()).toString().trim());
            }
        }
        return sb.toString();
    }
}
