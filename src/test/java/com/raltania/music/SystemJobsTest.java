/*
 * Drives the activity from outside its own buttons and checks both what it shows and what it sends
 * out. The inputs are car-platform reports through CarManager, broadcasts from other apps, storage
 * volume events, settings changes and a configuration change. The test talks to the platform
 * through its own CarManager, and setUpTracks resets the EQ index and mute parameter before each
 * test because tests read them back. send and key post an event and then idle, so receivers and
 * posted work have run before the asserts. Outgoing broadcasts are found afterwards in the
 * application's record of sent intents, through sent and report.
 */
package com.raltania.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.microntek.CarManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.storage.DiskInfo;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.music.VisualizerView;
import com.raltania.RippleAnimation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.core.R.attr;

/**
 * The jobs that the car platform, the system and other apps drive.
 */
public class SystemJobsTest extends Host {
    /**
     * Reads and writes the platform parameters and states that the activity also reads, such as
     * the EQ index, the LED colours and the clear_music_list state.
     */
    private final CarManager car = new CarManager();
    private File a;
    private File b;
    private File c;

    @Before
    public void setUpTracks() throws Exception {
        a = track(storage, "M/a.mp3");
        b = track(storage, "M/b.mp3");
        c = track(storage, "M/c.mp3");
        car.setEqIdx(0);
        car.setParameters("av_mute=false");
    }

    /**
     * The button is a ViewGroup whose first child is the ImageView, and the shadow gives the
     * resource id the drawable was created from, so icons compare against R.drawable ids.
     */
    private int icon(int buttonId) {
        ImageView image = (ImageView) ((ViewGroup) view(buttonId)).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(1000);
    }

    /**
     * Builds an intent with one string extra, for the broadcasts that name a class.
     */
    private static Intent intent(String action, String name, String value) {
        return new Intent(action).putExtra(name, value);
    }

    private void key(int code) {
        Bundle data = new Bundle();
        data.putString("type", "key");
        data.putInt("value", code);
        CarManager.report("KeyDown", data);
        idle(1000);
    }

    /**
     * The broadcasts sent with this action and, unless null, this type.
     */
    private List<Intent> sent(String action, String type) {
        List<Intent> found = new ArrayList<Intent>();
        // The record holds every broadcast sent from the application in sending order, including
        // those that send posts, so checks take the first match right after start or the last
        // match later.
        for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(it.getAction()) && (type == null || type.equals(it.getStringExtra("type")))) {
                found.add(it);
            }
        }
        return found;
    }

    @Test
    public void loopEqAndViewButtonsCycle() {
        playlist(a, b);
        start();
        // Clicks step the mode through 3, 0, 1 and 2 in turn, so it starts at 2; the icons match:
        // 3 is shuffle, 0 none, 1 one and 2 all.
        int[] icons = {R.drawable.button_rep_shuffle, R.drawable.button_rep_none, R.drawable.button_rep_one,
                R.drawable.button_rep_all};
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_mode);
            assertEquals(icons[i], icon(R.id.btn_mode));
            assertEquals((i + 3) % 4, activity.mServer.getloopMode());
        }
        // The label after each click is the new style, and the car index is one past its place in
        // this array: Pop is 1, and the seventh click, Standard, brings it back to 0.
        String[] eq = {"Pop", "Rock", "Jazz", "Classic", "Vocal", "User", "Standard"};
        for (int i = 0; i < 7; i++) {
            click(R.id.btn_style);
            assertEquals(eq[i], text(R.id.btn_style));
            assertEquals((i + 1) % 7, car.getEqIdx());
        }
        // The view button cycles through the lyrics, the artist part and the spectrum.
        click(R.id.btn_vis);
        assertEquals(View.VISIBLE, view(R.id.LyricShow).getVisibility());
        assertEquals(R.drawable.btn_mode_lrc_main, icon(R.id.btn_vis));
        click(R.id.btn_vis);
        assertEquals(View.VISIBLE, view(R.id.music_artistpart).getVisibility());
        assertEquals(View.GONE, view(R.id.LyricShow).getVisibility());
        // The activity is ended and started anew to show that the chosen view survives a restart
        // and that the cycle carries on to the spectrum.
        controller.pause().stop().destroy();
        start();
        assertEquals(View.VISIBLE, view(R.id.music_artistpart).getVisibility());
        click(R.id.btn_vis);
        assertEquals(View.VISIBLE, view(R.id.pingpu).getVisibility());
        assertEquals(View.GONE, view(R.id.music_artistpart).getVisibility());
    }

    @Test
    public void spectrumFollowsTheFftDrivesTheLedsAndMuteClearsIt() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With these two settings, the spectrum drives the ambient LEDs.
        Settings.System.putInt(resolver, "key_switchState", 1);
        Settings.System.putInt(resolver, "key_modeState", 3);
        playlist(a);
        start();
        VisualizerView spectrum = (VisualizerView) view(R.id.pingpu);
        // The surface callbacks are called directly to start the drawing, and later to stop it.
        spectrum.surfaceCreated(spectrum.getHolder());
        byte[] fft = new byte[128];
        Arrays.fill(fft, (byte) 3);
        // ShadowCaptureRange.listener holds the FFT listener that was registered, and it is fed
        // 128 bytes of 3 at a 44100 rate as one capture.
        ShadowCaptureRange.listener.onFftDataCapture(null, fft, 44100);
        // The LED value comes back as three comma-separated numbers, each checked to be at most
        // 76.
        String[] rgb = car.getParameters("cfg_amb_led_dynamic=").split(",");
        assertEquals(3, rgb.length);
        for (String v : rgb) {
            assertTrue(Integer.parseInt(v) <= 76);
        }
        Bundle mute = new Bundle();
        mute.putString("type", "mute");
        mute.putBoolean("value", true);
        // After this mute report from the car, the next capture sets the LEDs to 0,0,0.
        CarManager.report("CarEvent", mute);
        idle(100);
        ShadowCaptureRange.listener.onFftDataCapture(null, fft, 44100);
        assertEquals("0,0,0", car.getParameters("cfg_amb_led_dynamic="));
        spectrum.surfaceDestroyed(spectrum.getHolder());
        // Half a second is given for the drawing thread to end; after that, no live thread's class
        // name may end in DrawThread.
        Thread.sleep(500);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getClass().getName().endsWith("DrawThread"));
        }
    }

    @Test
    public void storageEventsRefreshPlayAndFinish() throws Exception {
        start();
        idle(16000);
        File usb = new File(storage.getParentFile(), "usb1");
        File sd = new File(storage.getParentFile(), "sd1");
        // With auto-play on, mounting a USB volume starts its first track.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "MusicAutoPlayEN", 1);
        track(usb, "U/u1.mp3");
        // The volume is added before the broadcast, so the activity finds it when the mount
        // arrives.
        addVolume("usb1", usb, DiskInfo.FLAG_USB);
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        assertEquals("USB drive inserted", ShadowToast.getTextOfLatestToast());
        // The new drive shows as the third row of the device list.
        assertEquals("USB drive", row(R.id.listdev, 2));
        assertEquals("u1.mp3", text(R.id.music_title));
        assertEquals(1, activity.mServer.getplaystate());

        int reports = sent("com.raltania.music.report", "music.artist").size();
        // A scanner-finished broadcast for the drive makes one more artist report.
        send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(usb)));
        assertEquals(reports + 1, sent("com.raltania.music.report", "music.artist").size());

        // With auto-play off, mounting the SD card only switches the shown device to it.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "MusicAutoPlayEN", 0);
        addVolume("sd1", sd, DiskInfo.FLAG_SD);
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        assertEquals(sd.getPath(), activity.currentShowDev);
        // The SD volume is dropped from the list before its unmount, and the shown device then
        // falls back to internal storage.
        ShadowVolumes.volumes.remove(1);
        send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd)));
        assertEquals("SD card removed", ShadowToast.getTextOfLatestToast());
        assertEquals(storage.getPath(), activity.currentShowDev);
        assertFalse(activity.isFinishing());
        // With the volume list empty, ejecting the USB drive finishes the activity.
        ShadowVolumes.volumes.clear();
        send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(usb)));
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the value extra of the latest report of this type, and throws if none was sent.
     */
    private Object report(String type) {
        List<Intent> found = sent("com.raltania.music.report", type);
        return found.get(found.size() - 1).getExtras().get("value");
    }

    @Test
    public void remoteControlDrivesThePlayerAndReportsGoOut() {
        playlist(a, b, c);
        start();
        // On start the activity announces itself with three broadcasts: its package as the
        // bootcheck class, music-on to the canbus display, and widget action 10520.
        assertEquals("com.raltania.music", sent("com.raltania.bootcheck", null).get(0).getStringExtra("class"));
        assertEquals(1, sent("com.raltania.canbusdisplay", "music-on").size());
        assertEquals(10520, sent("com.android.MTClauncher.action.INSTALL_WIDGETS", null).get(0)
                .getIntExtra("myWidget.action", 0));
        // Play/pause pauses, giving state 2, and reports that state; the second call resumes.
        send(new Intent("hct.music.playpause"));
        assertEquals(2, activity.mServer.getplaystate());
        assertEquals(2, report("music.state"));
        send(new Intent("hct.music.playpause"));
        send(new Intent("hct.music.next"));
        assertEquals("b.mp3", report("music.title"));
        // The index in the report counts from 0, so b is 1.
        assertEquals(1, report("music.idx"));
        send(new Intent("hct.music.last"));
        // Two steps back from b go to a and then wrap round to c.
        send(new Intent("hct.music.last"));
        assertEquals("c.mp3", text(R.id.music_title));
        Intent canbus = sent("com.raltania.canbusdisplay", "music").get(sent("com.raltania.canbusdisplay", "music").size() - 1);
        assertEquals(3, canbus.getIntExtra("all", 0));
        // The canbus display counts from 1, so c is track 3 of 3.
        assertEquals(3, canbus.getIntExtra("cur", 0));
        send(new Intent("hct.music.stop"));
        assertEquals(0, activity.mServer.getplaystate());
        assertEquals(0, report("music.state"));
        int titles = sent("com.raltania.music.report", "music.title").size();
        // Each of these two broadcasts sends one more title report.
        send(new Intent("hct.music.info"));
        send(new Intent("com.raltania.updatemusictitle"));
        assertEquals(titles + 2, sent("com.raltania.music.report", "music.title").size());
        // Finishing sends widget action 10521 and music-off, one of each.
        activity.finish();
        idle(100);
        List<Intent> widgets = sent("com.android.MTClauncher.action.INSTALL_WIDGETS", null);
        assertEquals(10521, widgets.get(widgets.size() - 1).getIntExtra("myWidget.action", 0));
        assertEquals(1, sent("com.raltania.canbusdisplay", "music-off").size());
    }

    @Test
    public void carKeysDriveThePlayerUnlessAPhoneCallLocksThem() throws Exception {
        List<File> files = new ArrayList<File>();
        for (int i = 1; i <= 12; i++) {
            files.add(track(storage, String.format("N/t%02d.mp3", i)));
        }
        playlist(files.toArray(new File[0]));
        start();
        // Key 257 toggles between play and pause.
        key(257);
        assertEquals(2, activity.mServer.getplaystate());
        key(257);
        assertEquals(1, activity.mServer.getplaystate());
        // Keys 268 and 312 move to the next track, and keys 260 and 311 to the one before.
        key(268);
        assertEquals("2/12", text(R.id.music_number));
        key(260);
        assertEquals("1/12", text(R.id.music_number));
        // Key 271 steps the loop mode as the mode button does, from 2 to 3 and then to 0.
        key(271);
        assertEquals(3, activity.mServer.getloopMode());
        key(271);
        // After keys 283 and 284 and two seconds, track 12 plays.
        key(283);
        key(284);
        idle(2000);
        assertEquals("12/12", text(R.id.music_number));
        key(311);
        assertEquals("11/12", text(R.id.music_number));
        key(312);
        assertEquals("12/12", text(R.id.music_number));
        // While a phone call is in, the keys are ignored; once it is out, next wraps from 12 back
        // to 1.
        send(intent("com.raltania.bootcheck", "class", "phonecallin"));
        key(312);
        assertEquals("12/12", text(R.id.music_number));
        send(intent("com.raltania.bootcheck", "class", "phonecallout"));
        key(312);
        assertEquals("1/12", text(R.id.music_number));
        // Key 267 stops playback.
        key(267);
        assertEquals(0, activity.mServer.getplaystate());
    }

    @Test
    public void otherAppsSetThePlaylistAndLoopModeAndFinishThePlayer() {
        playlist(a);
        start();
        ArrayList<String> list = new ArrayList<String>();
        list.add(b.getPath());
        list.add(c.getPath());
        // A new list from another app goes in front and the old track after it, giving b, c, a,
        // with b playing.
        send(new Intent("com.raltania.updatemusicplaylist").putStringArrayListExtra("value", list));
        assertEquals("b.mp3", text(R.id.music_title));
        assertEquals("1/3", text(R.id.music_number));
        assertEquals(a.getPath(), activity.cmdGetMusicList().get(2));
        // The loop-mode broadcast sets both the static loop_flag and the service's mode.
        send(new Intent("com.raltania.loop.mode").putExtra("value", 0));
        assertEquals(0, MainActivity.loop_flag);
        assertEquals(0, activity.mServer.getloopMode());
        // A removetask finishes the player only when its class is this app's package.
        send(intent("com.raltania.removetask", "class", "com.other"));
        assertFalse(activity.isFinishing());
        send(intent("com.raltania.removetask", "class", "com.raltania.music"));
        assertTrue(activity.isFinishing());
        start();
        // A bootcheck that names another app's class finishes the player too.
        send(intent("com.raltania.bootcheck", "class", "com.other.app"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeFollowsTheSettingWithARipple() {
        playlist(a);
        start();
        // The system's settings provider tells every observer of the setting.
        ContentResolver resolver = activity.getContentResolver();
        Settings.System.putInt(resolver, "updateTheme", 1);
        resolver.notifyChange(Settings.System.getUriFor("updateTheme"), null);
        // Frames move the host's clock on, so the tasks are run one at a time to see the overlay.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // At most 20 tasks are run, stopping once a RippleAnimation is the decor's top child.
        for (int i = 0; i < 20 && !(decor.getChildAt(decor.getChildCount() - 1) instanceof RippleAnimation); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof RippleAnimation);
        TypedValue value = new TypedValue();
        // While the ripple still shows, setting 1 has already switched the theme to day resources
        // and colours.
        activity.getTheme().resolveAttribute(attr.playMusicInterfaceSpectrumColor, value, true);
        assertEquals(R.color.day_spectrum, value.resourceId);
        assertEquals(activity.getColor(R.color.day_statusBarColor), activity.getWindow().getStatusBarColor());
        // After a second the ripple is gone, and the day icons and background stay.
        idle(1000);
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof RippleAnimation);
        assertEquals(R.drawable.ico_pause_light, icon(R.id.btn_playpause));
        assertEquals(activity.getColor(R.color.day_background), background());
        // Setting 0 switches to night colours and icons.
        Settings.System.putInt(resolver, "updateTheme", 0);
        resolver.notifyChange(Settings.System.getUriFor("updateTheme"), null);
        idle(1000);
        assertEquals(activity.getColor(R.color.night_statusBarColor), activity.getWindow().getStatusBarColor());
        assertEquals(R.drawable.ico_pause_dark, icon(R.id.btn_playpause));
        assertEquals(activity.getColor(R.color.night_background), background());
    }

    /**
     * The background is read from the parent of viewpagerLayout, and it must be a ColorDrawable or
     * the cast throws.
     */
    private int background() {
        View root = (View) activity.findViewById(R.id.viewpagerLayout).getParent();
        return ((ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void leavingSavesAndTheCarCanClearTheSavedList() {
        // With this customer value, back asks for confirmation before leaving.
        ShadowSystemProperties.override("ro.product.customer", "MSSY");
        playlist(a, b, c);
        start();
        click(R.id.btn_next);
        click(R.id.btn_mode);
        // Ten seconds of play make the saved position at least 10000 ms.
        idle(10000);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // loop_flag is set to 2 before the restart, so reading 3 afterwards shows that the mode
        // saved after the one click wins.
        MainActivity.loop_flag = 2;
        // With this customer value, back is handled but does not finish the activity.
        ShadowSystemProperties.override("ro.product.customer", "XLY");
        start();
        assertEquals("b.mp3", text(R.id.music_title));
        assertEquals(3, MainActivity.loop_flag);
        assertTrue(activity.mServer.getCurrentPosition() >= 10000);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        // The car's clear_music_list state empties the saved list on the next start and is reset
        // to false.
        car.putState("clear_music_list", true);
        start();
        assertEquals(0, activity.cmdGetMusicList().size());
        assertFalse(car.getBooleanState("clear_music_list"));
    }

    @Test
    public void splitScreenLaysTheScreenOutAgainWithTheSameState() throws Exception {
        // The lyric file sits next to a.mp3, with lines at half a second and at two seconds.
        new FileWriter(new File(storage, "M/a.lrc")).append("[00:00.50]one\n[00:02.00]two\n").close();
        playlist(a, b);
        start();
        idle(2000);
        View before = view(R.id.music_title);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.screenWidthDp = 1024;
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width 1024 in landscape is applied as a configuration change, which lays the screen out
        // anew.
        controller.configurationChange(config);
        idle(1000);
        // The title view is a new object, but the title, number and play state carry over.
        assertNotEquals(before, view(R.id.music_title));
        assertEquals("a.mp3", text(R.id.music_title));
        assertEquals("1/2", text(R.id.music_number));
        assertEquals(1, activity.mServer.getplaystate());
        // The latest lyric broadcast carries the line for two seconds in, so playback went on
        // through the change.
        assertEquals("two", sent("com.raltania.lrc", null).get(sent("com.raltania.lrc", null).size() - 1)
                .getStringExtra("lrc"));
    }
}
