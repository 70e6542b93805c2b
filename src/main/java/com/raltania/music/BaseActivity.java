/*
 * Base activity for the music player that tracks storage volumes and reacts to media mount events.
 * A receiver registered in onCreate and unregistered in onDestroy turns mount, unmount, eject and
 * scanner-finished broadcasts into changes of currentDev and currentShowDev. It then calls
 * refreshVolume, or subclass hooks directly. refreshVolume builds a Device list from internal
 * storage and mounted public SD and USB volumes, sorts it and passes it to the abstract
 * updateDevList. Before Android R, paths are kept in the /mnt/media_rw form, and
 * convertStorageToMnt and convertMntToStorage move paths between that form and the /storage form
 * used by volumes.
 */
package com.raltania.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseActivity extends Activity {
    /**
     * These values travel as the state argument of refreshVolume into updateDevList, and are the
     * modes of the player's MediaAsync tasks.
     */
    public static final int SHOW_DEV = 0;
    public static final int PLAY_DEV = 1;
    public static final int PLAY_FOLDER = 2;
    public static final int PLAY_ALL = 3;
    public static final int ALL_FILE = 4;
    public static final int FOLDER_FILE = 5;
    public static final int SHOW_COLLECT = 6;

    protected static final String LOG_TAG = "MusicPlay";
    protected static final boolean LOG_EN = false;

    protected static final String MSG_TYPE = "type";
    protected static final String KEY = "value";
    protected static final String MEDIAAUTOEN_STRING = "MusicAutoPlayEN";

    protected static final String WIDGETACTION_I = "myWidget.action";
    protected static final String WIDGETPACKAGENAME_S = "myWidget.packageName";
    protected static final int MYWIDGET_ACTION_ADD = 10520;
    protected static final int MYWIDGET_ACTION_REMOVE = 10521;

    protected static final String MUSIC_ALUMB = "com.raltania.musicalumb";
    protected static final String MSG_MTC_UPDATE_PLAYLIST = "com.raltania.updatemusicplaylist";
    protected static final String MSG_MTC_CANBUS_DISPLAY = "com.raltania.canbusdisplay";
    protected static final String MSG_MTC_EQ_CHANGE = "com.raltania.eqchange";

    protected static final String MSG_MTC_LOOP_MODE = "com.raltania.loop.mode";
    protected static final String MSG_ACTIVE = "com.raltania.active";

    protected static final String REMOVETASK = "com.raltania.removetask";
    protected static final String BOOTCHECK = "com.raltania.bootcheck";

    protected Context mContext;

    protected final String ACTION_ADD_WIDGET = "com.android.MTClauncher.action.INSTALL_WIDGETS";
    public final int PAGE_PLAYER = 1;
    public final int PAGE_EXPLORER = 0;
    /**
     * The player page is shown by default.
     */
    public int mPage = PAGE_PLAYER;

    protected StorageManager mStorageManager = null;
    protected Toast mTextToast = null;

    /**
     * Set by the receiver on the first mount when still null, and compared with unmounted paths to
     * decide whether the subclass must finish.
     */
    protected String currentDev = null;//current play dev
    protected String currentShowDev = null;//currently displayed dev
    protected int currentPlayIndex = -1;


    protected boolean mExit = false;

    // internal flash storage always comes first, the rest is sorted by title
    private static final Comparator<Device> sDescriptionComparator = new Comparator<Device>() {
        @Override
        public int compare(Device lhs, Device rhs) {
            String name1 = lhs.mTitle;
            String name2 = rhs.mTitle;
            // The left side is checked first, so compare(flash, usb) is -1 and compare(sd, flash)
            // is 1.
            if (lhs.mType.equals("flash")) {
                return -1;
            }

            if (rhs.mType.equals("flash")) {
                return 1;
            }

            // String.compareTo orders by character code, so "USB disk" sorts before "sd card"
            // because 'U' precedes 's'.
            if (name1.compareTo(name2) > 0) {
                return 1;
            } else if (name1.compareTo(name2) < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    private static final String MNT_PATH = "/mnt/media_rw";
    /**
     * The leading ^ makes replaceFirst change only a prefix at the very start of a path.
     */
    private static final String MNT_REGEX = "^/mnt/media_rw";
    private static final String STORAGE_PATH = "/storage";
    private static final String STORAGE_REGEX = "^/storage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mStorageManager = mContext.getSystemService(StorageManager.class);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry a file URI, and a filter with no data scheme would not match
        // intents that carry data.
        intentFilter.addDataScheme("file");
        registerReceiver(UsbCardBroadCastReceiver, intentFilter);
    }

    /**
     * Internal storage is added first under the localfile title. Only public, readable volumes on
     * SD or USB disks follow, with their paths converted to the mnt form before R.
     */
    protected void refreshVolume(int state) {
        List<Device> devices = new ArrayList<>();
        String title = mContext.getString(R.string.localfile);
        String path = Environment.getExternalStorageDirectory().getPath();
        Device device = new Device(path, title, "flash", null);
        devices.add(device);

        final List<VolumeInfo> volumes = mStorageManager.getVolumes();
        for (VolumeInfo vol : volumes) {
            if (vol.getType() == VolumeInfo.TYPE_PUBLIC) {
                if (vol.isMountedReadable()) {
                    final DiskInfo disk = vol.getDisk();
                    if (disk.isSd()) {
                        title = mStorageManager.getBestVolumeDescription(vol);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            device = new Device(vol.getPath().getPath(), title, "sd", vol.getId());
                        } else {
                            device = new Device(convertStorageToMnt(vol.getPath().getPath()), title, "sd", vol.getId());
                        }

                        devices.add(device);
                    } else if (disk.isUsb()) {
                        title = mStorageManager.getBestVolumeDescription(vol);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            device = new Device(vol.getPath().getPath(), title, "usb", vol.getId());
                        } else {
                            device = new Device(convertStorageToMnt(vol.getPath().getPath()), title, "usb", vol.getId());
                        }
                        devices.add(device);
                    }
                }
            }
        }

        Collections.sort(devices, sDescriptionComparator);
        updateDevList(devices, state);
    }

    /**
     * Avoids a double slash at the root: "/" with "a.mp3" gives "/a.mp3", and "/music" with
     * "a.mp3" gives "/music/a.mp3".
     */
    protected String getAbsoluteName(String filepath, String filename) {
        return (filepath.equals("/") ? (filepath + filename) : (filepath + File.separator + filename));
    }

    /**
     * The path is turned back into the /storage form so it can equal a volume path. The result is
     * an SD volume's description, "USB" for a USB disk, or "" when no readable public volume
     * matches.
     */
    protected String getDeviceType(String path) {
        String type = "";
        String ppath = convertMntToStorage(path);
        List<VolumeInfo> volumes = mStorageManager.getVolumes();
        for (VolumeInfo vol : volumes) {
            if (vol.getType() == VolumeInfo.TYPE_PUBLIC) {
                if (vol.isMountedReadable()) {
                    if(vol.getPath().getPath().equals(ppath)){
                        final DiskInfo disk = vol.getDisk();
                        if (disk.isSd()) {
                            type = mStorageManager.getBestVolumeDescription(vol);
                        } else if (disk.isUsb()) {
                            type = "USB";
                        }
                        break;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Posting to the UI thread lets any thread call this. Cancelling the previous toast keeps only
     * the newest message on screen.
     */
    public void ShowMsg(final String msg) {
        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTextToast != null)
                    mTextToast.cancel();
                mTextToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
                mTextToast.setDuration(Toast.LENGTH_SHORT);
                mTextToast.setGravity(Gravity.CENTER, 0, 0);
                mTextToast.show();
            }
        });
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none, since
     * lastIndexOf gives -1; "/a/b/song.mp3" gives "song.mp3".
     */
    protected String getMusicName(String path) {
        int index = path.lastIndexOf('/');
        return path.substring(index + 1);
    }

    protected void AddWidget() {
        // Widget broadcasts are sent only from the default display.
        if(getDisplay().getDisplayId()>Display.DEFAULT_DISPLAY) {
             return;
        }
        // The receiver tells add from remove by the action extra and learns the sender from the
        // package extra.
        Intent addwidget = new Intent(ACTION_ADD_WIDGET);
        addwidget.putExtra(WIDGETACTION_I, MYWIDGET_ACTION_ADD);
        addwidget.putExtra(WIDGETPACKAGENAME_S, "com.raltania.music");
        sendBroadcast(addwidget);
    }

    protected void RemoveWidget() {
        if(getDisplay().getDisplayId()>Display.DEFAULT_DISPLAY) {
            return;
        }
        // Uses the same intent action as AddWidget; only the action extra differs.
        Intent addwidget = new Intent(ACTION_ADD_WIDGET);
        addwidget.putExtra(WIDGETACTION_I, MYWIDGET_ACTION_REMOVE);
        addwidget.putExtra(WIDGETPACKAGENAME_S, "com.raltania.music");
        sendBroadcast(addwidget);
    }

    private BroadcastReceiver UsbCardBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after mExit is set are ignored.
            if(mExit) {
                return;
            }
            String action = intent.getAction();

            String deviceName = intent.getData().getPath();
            // Converted to the mnt form so it can equal currentDev and currentShowDev, which hold
            // paths in that form.
            deviceName = convertStorageToMnt(deviceName);
            
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                String shortdev = getShortPath(deviceName);
                // A toast is shown only when getShortPath returns a name without '/'.
                if (!shortdev.contains("/")) {
                    ShowMsg(getString(R.string.deviceunmount, shortdev));
                }

                // Removing the playing device hands control to the subclass and skips the volume
                // refresh.
                if (currentDev != null && currentDev.equals(deviceName)) {
                    DeviceRemoverToFinish();
                    return;
                }
                if (currentShowDev.equals(deviceName)) {
                    // A removed device that was only being shown is replaced by internal storage
                    // before the list is rebuilt.
                    currentShowDev = Environment.getExternalStorageDirectory().getPath();
                }
                refreshVolume(SHOW_DEV);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // The newly mounted device is always shown, but it becomes the playing device only
                // when none is set.
                currentShowDev = deviceName;
                if (currentDev == null) {
                    currentDev = currentShowDev;
                }

                // Only an SD volume's description can equal "GPS", since USB gives "USB"; such a
                // device gets PLAY_FOLDER instead of PLAY_DEV.
                if(getDeviceType(deviceName).equals("GPS")) {
                    refreshVolume(PLAY_FOLDER);
                } else {
                    refreshVolume(PLAY_DEV);
                }

                String shortdev = getShortPath(deviceName);
                if (!shortdev.contains("/")) {
                    ShowMsg(getString(R.string.devicemount, shortdev));
                }
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                // A prefix match means a scan of any path under the playing device triggers the
                // update.
                if (currentDev != null && deviceName.startsWith(currentDev))
                    updataMp3info();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(UsbCardBroadCastReceiver);
        super.onDestroy();
    }

    /**
     * Before R, "/storage/X" becomes "/mnt/media_rw/X", and paths without that prefix are returned
     * unchanged; from R on, the path is returned as is.
     */
    protected String convertStorageToMnt(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return path;
        } else {
            return path.replaceFirst(STORAGE_REGEX, MNT_PATH);
        }
    }

    /**
     * The inverse of convertStorageToMnt, with the same R cutoff.
     */
    protected String convertMntToStorage(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return path;
        } else {
            return path.replaceFirst(MNT_REGEX, STORAGE_PATH);
        }

    }

    /**
     * Called when the playing device is unmounted or ejected.
     */
    public abstract void DeviceRemoverToFinish();

    /**
     * Receives the sorted devices and the state passed to refreshVolume.
     */
    public abstract void updateDevList(List<Device> devDesc, int mode);

    /**
     * Called when a media scan finishes under the playing device.
     */
    public abstract void updataMp3info();

    /**
     * Its result is shown in mount and unmount toasts only when it contains no '/'.
     */
    public abstract String getShortPath(String path);

    /**
     * mType is "flash", "sd" or "usb" as set by refreshVolume. mKey is the volume id, or null for
     * internal storage.
     */
    public class Device {
        public String mPath;
        public String mTitle;
        public String mType;
        public String mKey;

        public Device(String path, String title, String type, String key) {
            mPath = path;
            mTitle = title;
            mType = type;
            mKey = key;
        }
    }
}
