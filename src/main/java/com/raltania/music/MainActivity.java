/*
 * Runs a music player screen: it keeps the playlist, current index and position, restores them
 * from shared preferences, and hands them to a MusicServer, which does the playing. The
 * MusicServer callbacks onState, onIndex and onTime are turned into messages on the activity's
 * handler, which updates the Ui, the lyrics and the CAN display broadcasts on the main thread.
 * Folder scans and playlist builds go through asyncExecute: the runnable fills shared lists such
 * as mTmp_List and folderList on a background task, and the helper's OnFinished applies the result
 * on the UI thread according to the mode. Car keys, broadcasts and a settings observer feed
 * commands in, and exit() tears everything down once, whether reached from finish or onDestroy.
 */
package com.raltania.music;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.microntek.CarManager;
import android.microntek.HCTApi;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.raltania.FileInfo;
import com.raltania.Listmedia;
import com.raltania.MediaAsync;
import com.raltania.RippleAnimation;
import com.raltania.music.ui.Ui;
import com.music.LrcProcess;
import com.music.Mp3Info;
import com.music.Mp3InfoUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String TAG = "music";
    /**
     * Message codes dispatched by the handler at the end of the class. They are posted by the
     * MusicServer callbacks, by car key handling, by the receivers and by delayed timers.
     */
    private static final int MSG_MUSIC_STATE = 0;
    private static final int MSG_MUSIC_TIME = 1;
    private static final int MSG_MUSIC_TITLE = 2;
    private static final int MSG_MUSIC_KEYTUNE = 3;
    private static final int MSG_MUSIC_INITSPPED = 4;
    private static final int MSG_MUSIC_TIMEOUT = 5;
    private static final int MSG_MUSIC_IRKEY = 6;
    private static final int MSG_MUSIC_SHOWDEV = 7;
    /**
     * The handler does nothing with this message; only whether one is pending matters. While it is
     * queued (15 s after a restore or an init), updateDevList will not auto-play a newly reported
     * device.
     */
    private static final int MSG_MUSIC_LOCKDEVICE = 8;
    private static final int MSG_MUSIC_UPDATEPLAYLIST = 9;
    private static final int MSG_UPDATETHEME = 1001;
    /**
     * Rescheduled 5 s ahead on every touch, on resume, and when an async task ends or is
     * cancelled. Each of these first removes the pending copy, so the delay restarts from the
     * latest event.
     */
    private static final int MSG_GO_DRIVING_ASSISTANCE = 65552;
    /**
     * Milliseconds the handler waits after the last digit key before it plays the typed track
     * number.
     */
    private static final int KEY_NUMBER_WAIT = 2000;
    /**
     * Equaliser index. cmdEq cycles it through 0 to 6, and getAudioStyle refreshes it from
     * CarManager.
     */
    private static int style_flag = 0;
    /**
     * Repeat mode kept as a static. cmdLoop moves it between Util.LOOP_NONE and Util.LOOP_SHUFFLE,
     * and SaveLocalData and ReadLocalData persist it under loopmode.
     */
    public static int loop_flag = Util.LOOP_ALL;
    /**
     * Settings.System key for the theme: 0 selects the night theme and any other value selects the
     * day theme.
     */
    private static final String UPDATETHEME = "updateTheme";
    private static int themeIndex = 0;

    private CarManager mCarManager;
    private SharedPreferences mySharedPreferences;
    /**
     * The playlist handed to MusicServer. currentPlayIndex indexes into it, and SaveLocalData
     * stores it under playlist.
     */
    private ArrayList<String> mMusic_List = new ArrayList<String>();
    private List<Device> mDevice;
    private ArrayList<String> folderList = null;
    private ArrayList<String> collectList = null;
    /**
     * Filled by the runnables passed to asyncExecute and read on the UI thread by OnFinished.
     * OnFinished copies it into mMusic_List for play modes, or passes it to the file grid for
     * browse modes.
     */
    private ArrayList<String> mTmp_List = new ArrayList<String>();
    /**
     * Runs parallel to folderList: entry i holds the file count for folder i. Both lists are
     * cleared and then refilled by the background scan in ShowDev.
     */
    private ArrayList<Integer> folderCntList = null;
    /**
     * Set by a removetask broadcast naming this package, so that finish() closes the activity
     * without first moving the task to the back.
     */
    private boolean removeTask = false;
    private Listmedia mListmedia = null;
    /**
     * True between the phonecallin and phonecallout bootcheck broadcasts. DoCarKeyDown ignores
     * every car key while it is set.
     */
    private boolean mBtlock = false;
    /**
     * Nonzero when the activity was launched with a start extra. It is kept in the saved instance
     * state, so moveTaskToBack runs only on the first creation and not after a recreation.
     */
    private int startbackflag = 0;
    private Toast textToast = null;
    public MusicServer mServer = null;
    /**
     * Device path from the launch intent's dev extra. When it is set, startup plays that device
     * instead of the saved playlist.
     */
    private String insertInitcard = null;
    /**
     * Once true, a newly reported device may auto-play. It is set when the saved list is empty,
     * after the 15 s timeout, on a dev-extra launch, and when MusicOncePlay runs with a valid
     * index.
     */
    private boolean insertDetectEnable = false;
    /**
     * True for a dev-extra launch until the first async task finishes. While it is set, a PLAY_DEV
     * result also triggers a device-view refresh.
     */
    private boolean firstLoading = false;
    /**
     * Set just before an auto-play PlayDev, so that OnFinished refreshes the device view once the
     * scan finishes.
     */
    private boolean needshowupdata = false;
    private List<LrcProcess.LrcContent> mLrcList = new ArrayList<LrcProcess.LrcContent>();
    private int mLrcIndex = 0;
    private LrcProcess mLrcProcess = null;
    private boolean finishflag = false;
    /**
     * Seek position read by ReadLocalData. MusicOncePlay seeks to it once and then zeroes it, so
     * only the first play after a restore resumes mid-track.
     */
    private int progesspos = 0;
    /**
     * Last duration reported through onTime. Zero means no track has reported a length, and
     * SaveLocalData then skips saving.
     */
    private int currentDuration = 0;
    private int currentPosition = 0;
    /**
     * Track number built from the digit car keys, one decimal digit at a time. The MSG_MUSIC_IRKEY
     * handler consumes it and resets it to 0.
     */
    private int keynum = 0;
    private boolean mInChannel = false;
    private Toast mTextToast = null;
    private String comterSub = null;
    /**
     * Mode of the latest async job, one of the constants that OnFinished switches on.
     */
    private int mAsyncMode = -1;
    private MediaAsync mMediaAsync = null;
    
    /**
     * True between onPause and onResume. The theme observer uses it to skip the ripple and shorten
     * its delay while the screen is not in front.
     */
    private boolean isPause = false;

    private UiBase mUi;

    private final ContentObserver mUpdateThemeObserver = new UpdateThemeObserver();

    /**
     * Window width in pixels from the last configuration change, or -1 until one has arrived.
     */
    private int mMultiWindowModeW = -1;

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    /**
     * True only for the six widths listed here. onConfigurationChanged rebuilds the layout just
     * for these widths and ignores every other width.
     */
    private boolean isChang() {
        return mMultiWindowModeW == 1280 || mMultiWindowModeW == 633 ||
                mMultiWindowModeW == 1024 || mMultiWindowModeW == 505 ||
                mMultiWindowModeW == 800 || mMultiWindowModeW == 393;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is taken in pixels from the display metrics, because isChang compares against
        // pixel values.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mMultiWindowModeW = dm.widthPixels;
        if (isChang()) {
            updateViewTheme();
            updateUiContentView();
        }
    }

    /**
     * Replaces the Ui with a fresh instance and pushes the current device list into it. Play
     * state, index, session, title, album animation, lyrics, search data and collect state are
     * pushed only when currentPlayIndex lies inside the playlist.
     */
    private void updateUiContentView() {
        setUiContentView();
        mUi.updateDevList(currentShowDev);
        if (currentPlayIndex >= 0 && currentPlayIndex < mMusic_List.size()) {
            // Passes true whenever the server is not playing, which matches how the handler treats
            // STOP and PAUSE.
            mUi.updatePlayPause(mServer.getplaystate() != Util.PLAY);
            mUi.updatePlayIndex(currentPlayIndex, mMusic_List.size());
            onSession(mServer.getAudioSessionId());
            mUi.updateTitle(getMusicName(mMusic_List.get(currentPlayIndex)));
            onAlumbAnimal(mServer.getplaystate());
            mUi.updateLrcList(mLrcList);
            mUi.updateSearchData();
            setMusicCollect();
        }
    }

    /**
     * The first call keeps the given list object as mDevice. Later calls copy the new entries into
     * the existing list, so callers holding getDevList's result see the update.
     */
    @Override
    public void updateDevList(List<Device> devices, int dev) {
        if (mDevice == null) {
            mDevice = devices;
        } else {
            mDevice.clear();
            mDevice.addAll(devices);
            // dev values at or above PLAY_DEV go through the insert path. Lower values only
            // refresh the current device view.
            if (dev >= PLAY_DEV) {
                // Until insert detection is enabled, an empty playlist is reloaded from storage,
                // because the device holding it may just have appeared. On success the 15 s lock
                // and the 200 ms init message are armed, as in musicStart.
                if (!insertDetectEnable) {
                    if (mMusic_List.size() == 0) {
                        ReadLocalData();
                        if (mMusic_List.size() > 0) {
                            handler.removeMessages(MSG_MUSIC_LOCKDEVICE);
                            handler.sendEmptyMessageDelayed(MSG_MUSIC_LOCKDEVICE, 15000);
                            handler.removeMessages(MSG_MUSIC_INITSPPED);
                            handler.sendEmptyMessageDelayed(MSG_MUSIC_INITSPPED, 200);
                        }
                    }
                }
                // While the init message is pending, the restored list is about to play, so only
                // the view is refreshed.
                if (handler.hasMessages(MSG_MUSIC_INITSPPED)) {
                    ShowDev(currentShowDev);
                    return;
                }
                final boolean lockdevice = handler.hasMessages(MSG_MUSIC_LOCKDEVICE);
                final int autoPlayEN = Settings.System.getInt(getContentResolver(), "MusicAutoPlayEN", 0);
                // Auto-play needs four things: insert detection on, the MusicAutoPlayEN setting
                // nonzero, no lock window pending, and dev exactly PLAY_DEV. Any other combination
                // just refreshes the device view.
                if (insertDetectEnable && autoPlayEN != 0 && !lockdevice && dev == PLAY_DEV) {
                    needshowupdata = true;
                    PlayDev(currentShowDev);
                }
                else {
                    ShowDev(currentShowDev);
                }
            } else {
                ShowDev(currentShowDev);
            }
        }
    }

    /**
     * Swaps the mount path of the first matching device for a display name. The titles GPS and SD
     * map to string resources, and other devices use their own title. For example, a device at
     * /mnt/usb titled USB turns /mnt/usb/a.mp3 into USB/a.mp3. Unmatched paths come back
     * unchanged.
     */
    @Override
    public String getShortPath(String path) {
        String shortpath = path;
        for (Device dev : mDevice) {
            // The check against mPath plus "/" stops /mnt/usb2/a.mp3 from matching a device at
            // /mnt/usb.
            if (path.equals(dev.mPath) || path.startsWith(dev.mPath + "/")) {
                if (dev.mTitle.equals("GPS")) {
                    shortpath = path.replace(dev.mPath, getString(R.string.sd1file));
                } else if (dev.mTitle.equals("SD")) {
                    shortpath = path.replace(dev.mPath, getString(R.string.sd2file));
                } else {
                    shortpath = path.replace(dev.mPath, dev.mTitle);
                }
                break;
            }
        }
        return shortpath;
    }

    @Override
    public void DeviceRemoverToFinish() {
        finish();
    }

    /**
     * Scans devpath in the background (arguments 1, 1 to GetFileList) into mTmp_List, and
     * OnFinished in PLAY_DEV mode turns the result into the playlist. With a null path mTmp_List
     * is left untouched.
     */
    private void PlayDev(final String devpath) {
        mAsyncMode = PLAY_DEV;
        asyncExecute(new Runnable() {
            public void run() {
                if (devpath != null) {
                    mTmp_List.clear();
                    File SearchRootFile = new File(devpath);
                    mTmp_List.addAll(mListmedia.GetFileList(SearchRootFile, 1, 1));
                }
            }
        }, mAsyncMode);
    }

    /**
     * Callbacks handed to MediaAsync and Listmedia around each background job. The pre step shows
     * the busy indicator and stops the 5 s timer, the post and cancel steps hide it and restart
     * the timer, and OnFinished applies the result.
     */
    private MediaAsync.FunAsyncHelper mFunAsyncHelper = new MediaAsync.FunAsyncHelper() {

        public void onPostExecute() {
            if (mUi != null) {
                handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
                handler.sendEmptyMessageDelayed(MSG_GO_DRIVING_ASSISTANCE, 5000);
                mUi.showBusyProgress(false);
            }
        }

        @Override
        public boolean IsCancelled() {
            if (mMediaAsync != null) {
                // cancel(true) interrupts the task's thread, so a task that was replaced while it
                // ran still sees its own cancel.
                return mMediaAsync.isCancelled() || Thread.currentThread().isInterrupted();
            } else {
                return false;
            }
        }

        public void onPreExecute() {
            if (mUi != null) {
                handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
                mUi.showBusyProgress(true);
            }
        }

        public void onCancelled() {
            if (mUi != null) {
                handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
                handler.sendEmptyMessageDelayed(MSG_GO_DRIVING_ASSISTANCE, 5000);
                mUi.showBusyProgress(false);
            }
        }

        @Override
        public void OnFinished(int mode) {
            // The result is applied through runOnUiThread because it changes the Ui and the
            // playlist that the handler also reads.
            runOnUiThread(new Runnable() {
                public void run() {
                    switch (mode) {
                        case SHOW_DEV:
                            mUi.updateDevList(currentShowDev);
                            mUi.updateFolderList(-1);
                            break;
                        case PLAY_DEV:
                            // An empty scan leaves the current playlist and playback as they were.
                            if (mTmp_List.size() > 0) {
                                currentDev = currentShowDev;
                                mMusic_List.clear();
                                mMusic_List.addAll(mTmp_List);
                                currentPlayIndex = 0;
                                currentPosition = 0;
                                MusicOncePlay();
                            }
                            // Schedules a device-view refresh 100 ms later, after playback has
                            // started, for a first load or an auto-play.
                            if (firstLoading || needshowupdata) {
                                needshowupdata = false;
                                handler.removeMessages(MSG_MUSIC_SHOWDEV);
                                handler.sendEmptyMessageDelayed(MSG_MUSIC_SHOWDEV, 100);
                            }
                            break;
                        case PLAY_FOLDER:
                        case PLAY_ALL:
                            if (mTmp_List.size() > 0) {
                                currentDev = currentShowDev;
                                mMusic_List.clear();
                                mMusic_List.addAll(mTmp_List);
                                currentPlayIndex = 0;
                                currentPosition = 0;
                                MusicOncePlay();
                            }
                            break;
                        // Browse modes only show the files in the grid and never change the
                        // playlist.
                        case ALL_FILE:
                        case FOLDER_FILE:
                            if (mTmp_List.size() > 0) {
                                mUi.FreshGridFile(mTmp_List);
                            }
                            break;
                        case SHOW_COLLECT:
                            mUi.updateFolderList(-1);
                            break;
                    }
                    // Cleared after any mode, so the first-load refresh happens at most once.
                    firstLoading = false;
                }
            });
        }
    };

    /**
     * Keeps one job at a time. A running task is cancelled with interruption, and the calling
     * thread sleeps 300 ms to let it stop. The new MediaAsync then replaces mMediaAsync, which
     * IsCancelled reads.
     */
    private void asyncExecute(Runnable r, int mode) {
        if (mMediaAsync != null) {
            if (mMediaAsync.getStatus() == AsyncTask.Status.RUNNING) {
                mMediaAsync.cancel(true);
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
        }
        mMediaAsync = new MediaAsync(mFunAsyncHelper, r, mode);
        mMediaAsync.execute();
    }

    /**
     * Broadcasts the track count, the 1-based index and the current time for the CAN display. The
     * time is 0 when the duration is not positive. Like the other broadcasts here, it is sent only
     * from the default display (id 0 or below).
     */
    private void SendCanbusinfo(int cur, int dur) {
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            final String ACTION_CANBUSDISPLAY = "com.raltania.canbusdisplay";
            Intent it1 = new Intent(ACTION_CANBUSDISPLAY);
            it1.putExtra("type", "music");
            it1.putExtra("all", mMusic_List.size());
            it1.putExtra("cur", currentPlayIndex + 1);
            if (dur <= 0) {
                it1.putExtra("time", 0);
            } else {
                it1.putExtra("time", cur);
            }
            sendBroadcast(it1);
        }
    }

    /**
     * MusicServer callbacks post messages instead of touching the Ui directly. The handler was
     * created on the main thread with the activity, so all Ui updates run there in the order they
     * were posted.
     */
    public void onState(int state) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_MUSIC_STATE;
        msg.arg1 = state;
        handler.sendMessage(msg);
    }

    public void onIndex(int idx, String title) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        msg.setData(bundle);
        msg.what = MSG_MUSIC_TITLE;
        msg.arg1 = idx;
        handler.sendMessage(msg);
    }

    public void onTime(int position, int duration) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_MUSIC_TIME;
        msg.arg1 = position;
        msg.arg2 = duration;
        handler.sendMessage(msg);
    }

    public void onSession(int session) {
        updateVisualizerSession(session);
    }

    /**
     * Forwards the play state to the Ui so it can start or stop the album animation.
     */
    public void onAlumbAnimal(int state) {
        mUi.setAlumbAnimal(state);
    }

    /**
     * Loads lyrics only when none are loaded, so repeated calls do not re-read the lyric file.
     */
    public void onUpdataLrc() {
        if (mLrcList.size() == 0) {
            InitMusicLrc();
        }
    }

    /**
     * Any exception thrown while checking, such as a SecurityException from File.exists, counts as
     * a missing file.
     */
    public boolean fileIsExists(String str) {
        try {
            File f = new File(str);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Looks up the tags of the current track, shows artist, album and artwork in the Ui, and sends
     * three report broadcasts: album and track ids as a long array, the artist, and the album.
     * With no tag info the Ui is cleared and the ids are sent as -1, -1.
     */
    @Override
    public void updataMp3info() {
        if (mMusic_List.size() > 0 && currentPlayIndex >= 0) {
            Mp3Info Mp3Infos = Mp3InfoUtil.getMp3Infos(this,
                    mMusic_List.get(currentPlayIndex));
            final String ACTION_MUSICINFO = "com.raltania.music.report";
            Intent intent = new Intent(ACTION_MUSICINFO);
            intent.putExtra("type", "music.alumb");
            Intent artistIntent = new Intent(ACTION_MUSICINFO);
            artistIntent.putExtra("type", "music.artist");
            Intent albumIntent = new Intent(ACTION_MUSICINFO);
            albumIntent.putExtra("type", "music.album");

            if (Mp3Infos != null) {
                mServer.CheckLrc();
                Bitmap mp = Mp3InfoUtil.getArtwork(this,
                        Mp3Infos.id, Mp3Infos.album_id);
                mUi.updataMp3info(Mp3Infos.artist, Mp3Infos.album, mp);
                intent.putExtra("value", new long[] {
                        Mp3Infos.album_id,
                        Mp3Infos.id
                });
                artistIntent.putExtra("value", Mp3Infos.artist);
                albumIntent.putExtra("value", Mp3Infos.album);
            } else {
                mUi.updataMp3info("", "", null);
                intent.putExtra("value", new long[] {-1, -1});
                artistIntent.putExtra("value", "");
                albumIntent.putExtra("value", "");
            }
            if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
                sendBroadcast(intent);
                sendBroadcast(artistIntent);
                sendBroadcast(albumIntent);
            }
        }
    }

    private SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Stores the list as one string joined by newlines, with none after the last item. For
     * example, [a, b] is stored as a, a newline, then b. A null list stores an empty string.
     * commit writes synchronously before returning.
     */
    private void saveList(String key, ArrayList<String> list) {
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        StringBuffer result = new StringBuffer();
        if (list != null) {
            int size = list.size();

            for (int i = 0; i < size; i++) {
                result.append(list.get(i));
                if (i != size - 1) {
                    result.append("\n");
                }
            }
        }
        editor.putString(key, result.toString());
        editor.commit();
    }

    /**
     * Splits the stored string on newlines and skips empty pieces, so an empty string gives an
     * empty list. If CarManager's clear_music_list flag is set, the flag is cleared, the saved
     * item, position, loop mode and playlist are reset, and an empty list is returned for
     * whichever key was asked.
     */
    private ArrayList<String> loadList(String key) {
        String result;
        boolean needrest = mCarManager.getBooleanState("clear_music_list");
        ArrayList<String> list = new ArrayList<String>();
        if (needrest) {
            mCarManager.putState("clear_music_list", false);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putInt("item", 0);
            editor.putInt("itempos", 0);
            editor.putInt("loopmode", Util.LOOP_ALL);
            editor.putString("playlist", "");
            editor.commit();
        } else {
            result = mySharedPreferences.getString(key, null);
            if (result != null) {
                String[] token = result.split("\n");
                for (int i = 0; i < token.length; i++) {
                    if (token[i].length() > 0) {
                        list.add(token[i]);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Saves only after a nonzero duration has been reported, so a player that never loaded a track
     * does not overwrite the stored position. It also clears the clear_music_list flag, so the
     * next load returns this data.
     */
    private void SaveLocalData() {
        if (currentDuration != 0) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putInt("item", currentPlayIndex);
            editor.putInt("itempos", currentPosition);
            editor.putInt("loopmode", loop_flag);
            editor.commit();
            mCarManager.putState("clear_music_list", false);
            saveList("playlist", mMusic_List);
        }
    }

    /**
     * Restores the playlist only if every saved file still exists and the first file lies under a
     * known device. Any failure leaves an empty list, index -1 and position 0. An empty saved list
     * also enables insert detection. On success the saved index, position and loop mode are read
     * back.
     */
    private void ReadLocalData() {
        ArrayList<String> list = loadList("playlist");
        mMusic_List.clear();
        currentDev = null;
        if (list.size() == 0) {
            insertDetectEnable = true;
        }
        for (int i = 0; i < list.size(); i++) {
            String iiString = list.get(i);
            if (!fileIsExists(iiString)) {
                mMusic_List.clear();
                currentPlayIndex = -1;
                progesspos = 0;
                currentPosition = 0;
                return;
            }
            mMusic_List.add(iiString);
        }
        if (mMusic_List.size() == 0) {
            currentPlayIndex = -1;
            progesspos = 0;
            currentPosition = 0;
            return;
        }
        String path = mMusic_List.get(0);
        // Needs mDevice filled first. currentDev becomes the first device whose path is a prefix
        // of the first track's path.
        for (Device dev : mDevice) {
            if (path.startsWith(dev.mPath)) {
                currentDev = dev.mPath;
                break;
            }
        }
        if (currentDev == null) {
            mMusic_List.clear();
            currentPlayIndex = -1;
            progesspos = 0;
            currentPosition = 0;
            return;
        }
        currentPlayIndex = mySharedPreferences.getInt("item", 0);
        progesspos = mySharedPreferences.getInt("itempos", 0);
        currentPosition = progesspos;
        loop_flag = mySharedPreferences.getInt("loopmode", Util.LOOP_ALL);
    }

    /**
     * Reads the lyric file of the current track through a new LrcProcess and replaces mLrcList
     * with its content. With no valid index the list is emptied instead. Either way the Ui
     * receives the resulting list.
     */
    private void InitMusicLrc() {
        if (mMusic_List.size() > currentPlayIndex && currentPlayIndex >= 0) {
            mLrcProcess = new LrcProcess();
            mLrcProcess.readLRC(mMusic_List.get(currentPlayIndex));
            mLrcList = mLrcProcess.getLrcContent();
            mUi.updateLrcList(mLrcList);
        } else {
            mLrcList.clear();
            mUi.updateLrcList(mLrcList);
        }
    }

    /**
     * Pushes the list, index, loop mode and EQ style into the server. Callers run this before
     * playing, or after the list changes, so that the server plays the current state.
     */
    private void MusicDataInit() {
        mServer.setList(mMusic_List);
        mServer.setItem(currentPlayIndex);
        mServer.setloopMode(loop_flag);
        mServer.setstyleMode(style_flag);
    }

    private void MusicEnd() {
        mServer.stop();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps startbackflag so that a recreated activity does not move its task to the back again.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("startbackflag", startbackflag);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call builds a new Ui. init must follow setContentView so that the layout exists, and
     * then the EQ and repeat mode are reloaded into the new views.
     */
    private void setUiContentView() {
        mUi = new Ui(this);
        setContentView(mUi.getLayout());
        mUi.init();
        getAudioStyle();
        mUi.updateRepeat(loop_flag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The theme has to be set before setContentView inflates the layout in setUiContentView,
        // or the layout would not pick it up.
        initTheme();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        final ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(Settings.System
                .getUriFor(UPDATETHEME), true, mUpdateThemeObserver);
        mCarManager = new CarManager();
        if (savedInstanceState != null) {
            startbackflag = savedInstanceState.getInt("startbackflag");
        }
        final Intent it = getIntent();
        insertInitcard = it.getStringExtra("dev");
        // A nonzero start extra opens the player in the background. This is skipped when the flag
        // came from saved state.
        if (startbackflag == 0) {
            startbackflag = it.getIntExtra("start", 0);
            if (startbackflag != 0) {
                moveTaskToBack(true);
            }
        }
        mServer = new MusicServer(this);
        mServer.focusRequest();
        // Announces this class on bootcheck. MTCBootReceiver ignores bootcheck broadcasts that
        // name this class, so the announcement never closes this activity itself.
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            final String ACTION_BOOTCHECK = "com.raltania.bootcheck";
            Intent it1 = new Intent(ACTION_BOOTCHECK);
            it1.putExtra("class", "com.raltania.music");
            sendBroadcast(it1);
        }
        mySharedPreferences = getPreference();
        mMusic_List = new ArrayList<String>();
        mDevice = new ArrayList<Device>();
        folderList = new ArrayList<String>();
        folderCntList = new ArrayList<Integer>();
        collectList = new ArrayList<String>();
        mListmedia = new Listmedia(mFunAsyncHelper);
        // The Ui must exist before musicStart, the CarManager handler and the receivers, because
        // all of them update it.
        setUiContentView();
        refreshVolume(-1);
        musicStart();
        deviceOn();
        sendCanBusMusicOn();
        // Routes CarManager events: KeyDown events of type key go to DoCarKeyDown, mute events set
        // the Ui mute state, and EQ_MODE data reloads the equaliser index.
        mCarManager.attach(new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if ("KeyDown".equals(msg.obj)) {
                    Bundle bundle = msg.getData();
                    String type = bundle.getString("type");

                    if ("key".equals(type)) {
                        int keycode = bundle.getInt("value");
                        DoCarKeyDown(keycode);
                    }
                } else if ("CarEvent".equals(msg.obj)) {
                    Bundle bundle = msg.getData();
                    String type = bundle.getString("type");
                    if ("mute".equals(type)) {
                        boolean mute = bundle.getBoolean("value");
                        mUi.setmute(mute);
                    }
                } else if ("CarData".equals(msg.obj)) {
                    Bundle bundle = msg.getData();
                    String type = bundle.getString("type");
                    if ("EQ_MODE".equals(type)) {
                        getAudioStyle();
                    }
                }
            }
        }, "KeyDown,CarEvent,CarData");
        // Both receivers are unregistered in exit(), which runs only once.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.raltania.bootcheck");
        filter.addAction("com.raltania.eqchange");
        filter.addAction("com.raltania.removetask");
        registerReceiver(MTCBootReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("com.raltania.updatemusicplaylist");
        filter.addAction("com.raltania.loop.mode");
        registerReceiver(MTCAsrReceiver, filter);
        View mTouchView = mUi.getTouchView();
        if (mTouchView != null) {
            // Every touch restarts the 5 s timer. Returning false lets the touch still reach the
            // view.
            mTouchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
                    handler.sendEmptyMessageDelayed(MSG_GO_DRIVING_ASSISTANCE, 5000);
                    return false;
                }
            });
        }
    }
    
    /**
     * Uses the same rule as updateViewTheme, where a setting of 0 means night.
     */
    private void initTheme() {
        int updateTheme = Settings.System.getInt(getContentResolver(),
                UPDATETHEME, 0);
        if (updateTheme == 0) {
            setTheme(R.style.NightTheme);
        } else {
            setTheme(R.style.DayTheme);
        }
    }

    /**
     * Observes the theme setting. On a change it rebuilds the Ui at once and queues
     * MSG_UPDATETHEME, which refreshes the widget and track info later.
     */
    private class UpdateThemeObserver extends ContentObserver {

        public UpdateThemeObserver() {
            super(new Handler());
        }

        public void onChange(boolean selfChange) {
            int mDelayedTime = 1200;
            // When the screen is visible, a 500 ms ripple runs and the delayed refresh waits 2000
            // ms instead of 1200 ms.
            if (!isPause) {
                mDelayedTime = 2000;
                RippleAnimation.create(MainActivity.this).setDuration(500).start();
            }
            handler.removeMessages(MSG_UPDATETHEME);
            handler.sendEmptyMessageDelayed(MSG_UPDATETHEME, mDelayedTime);
            updateViewTheme();
            updateUiContentView();
        }
    }

    /**
     * For night, it applies the default status-bar flags and the night color. For day, it sets the
     * light status-bar flag so the icons draw dark on the day color. It then sets the matching
     * theme.
     */
    private void updateViewTheme() {
        int updateTheme = Settings.System.getInt(getContentResolver(), UPDATETHEME, 0);
        boolean isDarkTheme = updateTheme == 0;
        final Resources resources = getResources();
        if (isDarkTheme) {
            getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
            getWindow().setStatusBarColor(resources.getColor(R.color.night_statusBarColor));
            setTheme(R.style.NightTheme);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(resources.getColor(R.color.day_statusBarColor));
            setTheme(R.style.DayTheme);
        }
    }

    /**
     * Hands the audio session to the visualizer and syncs the mute state from the av_mute
     * parameter. A zero session skips the tag refresh; play() passes 0 while switching tracks.
     */
    private void updateVisualizerSession(int session) {
        mUi.updateVisualizerSession(session);
        if (mCarManager.getParameters("av_mute=").equals("true")) {
            mUi.setmute(true);
        } else {
            mUi.setmute(false);
        }
        if (session != 0) {
            updataMp3info();
        }
    }

    /**
     * Does nothing if no device is known. Without a dev extra it restores the saved list, arms a
     * one-time 15 s timeout that enables insert detection, and shows the device view instead of
     * playing if nothing was restored before detection was enabled. Otherwise it queues the 200 ms
     * init message that starts playback.
     */
    private void musicStart() {
        if (mDevice.size() > 0) {
            if (insertInitcard == null) {
                ReadLocalData();
                if (!handler.hasMessages(MSG_MUSIC_TIMEOUT)) {
                    handler.sendEmptyMessageDelayed(MSG_MUSIC_TIMEOUT, 15000);
                }
                if (!insertDetectEnable && mMusic_List.size() == 0) {
                    handler.removeMessages(MSG_MUSIC_SHOWDEV);
                    handler.sendEmptyMessageDelayed(MSG_MUSIC_SHOWDEV, 100);
                    return;
                }
            } else {
                insertDetectEnable = true;
                firstLoading = true;
            }
            handler.sendEmptyMessageDelayed(MSG_MUSIC_INITSPPED, 200);
        }
    }

    /**
     * Picks the lyric line for time cur. Example with line times 1000, 5000 and 9000: cur 500
     * gives 0, cur 6000 gives 1, and cur 9500 gives 2. If cur equals a line time exactly, or cur
     * is not below dur, the previous index is kept.
     */
    private int LrcIndex(int cur, int dur) {
        if (cur < dur) {
            for (int i = 0; i < mLrcList.size(); i++) {
                if (i < mLrcList.size() - 1) {
                    if (cur < mLrcList.get(i).getLrc_time() && i == 0) {
                        mLrcIndex = i;
                    }
                    if (cur > mLrcList.get(i).getLrc_time() && cur < mLrcList.get(i + 1).getLrc_time()) {

                        mLrcIndex = i;
                    }
                }
                if (i == mLrcList.size() - 1 && cur > mLrcList.get(i).getLrc_time()) {
                    mLrcIndex = i;
                }
            }
        }
        return mLrcIndex;
    }

    /**
     * Indexes at or beyond the list size are ignored. The visualizer is reset with session 0 and
     * mute is re-synced before the server switches tracks.
     */
    public void play(int idx) {
        if (idx >= mMusic_List.size()) {
            return;
        }
        mUi.updateVisualizerSession(0);
        if (mCarManager.getParameters("av_mute=").equals("true")) {
            mUi.setmute(true);
        } else {
            mUi.setmute(false);
        }
        mServer.setItem(idx);
    }
    
    /**
     * The same active broadcast is sent in onResume. The 5 s timer is stopped while the activity
     * is paused.
     */
    protected void onPause() {
        isPause = true;
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            sendBroadcast(new Intent("com.raltania.active"));
        }
        handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
        super.onPause();
    }

    /**
     * The menu key toggles the Ui menu on release; every other key goes to the default handling.
     */
    public boolean onKeyUp(int kCode, KeyEvent kEvent) {
        switch (kCode) {
            case KeyEvent.KEYCODE_MENU:
                mUi.setMenuShow();
                return true;
            default:
                return super.onKeyUp(kCode, kEvent);
        }
    }

    /**
     * Guarded by mExit, so the teardown runs only once even though both finish and onDestroy call
     * it. ExitActivity saves state before the receivers, the audio channel and CarManager are
     * released.
     */
    private void exit() {
        if (mExit == false) {
            mExit = true;
            ExitActivity();
            unregisterReceiver(MTCBootReceiver);
            unregisterReceiver(MTCAsrReceiver);
            deviceOff();
            sendCanBusMusicOff();
            mCarManager.detach();
        }
    }

    /**
     * Acts only when mUi.back() returns true. In that case an open search layout is closed;
     * otherwise the activity finishes.
     */
    public void onBackPressed() {
        if (mUi.back()) {
            if(mUi.getSearchLayoutVisibility() == View.VISIBLE){
                mUi.setSearchLayoutVisibility(false);
            }else{
                finish();
            }
        }
    }

    /**
     * Moves the task to the back first unless HCTApi.getHctwmPloy returns 2 or a removetask
     * broadcast asked for this package.
     */
    public void finish() {
        if (HCTApi.getHctwmPloy() != 2
                && removeTask != true) {
            moveTaskToBack(true);
        }
        exit();
        super.finish();
    }

    /**
     * mInChannel keeps the enter and exit parameters paired, so each enter is followed by at most
     * one exit.
     */
    private void deviceOn() {
        if (mInChannel == false) {
            mCarManager.setParameters("av_channel_enter=sys");
            mInChannel = true;
        }
    }

    private void deviceOff() {
        if (mInChannel == true) {
            mInChannel = false;
            mCarManager.setParameters("av_channel_exit=sys");
        }
    }

    private void sendCanBusMusicOn() {
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            final String ACTION_CANBUSDISPLAY = "com.raltania.canbusdisplay";
            Intent it1 = new Intent(ACTION_CANBUSDISPLAY);
            it1.putExtra("type", "music-on");
            sendBroadcast(it1);
        }
    }

    private void sendCanBusMusicOff() {
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            final String ACTION_CANBUSDISPLAY = "com.raltania.canbusdisplay";
            Intent it1 = new Intent(ACTION_CANBUSDISPLAY);
            it1.putExtra("type", "music-off");
            sendBroadcast(it1);
        }
    }

    /**
     * Runs only while the server has not already exited. The handler is cleared of all callbacks
     * and messages before SaveLocalData, so no queued update can change the state after it is
     * saved.
     */
    private void ExitActivity() {
        if (mServer.isExit() == false) {
            RemoveWidget();
            mServer.end();
            if (mMediaAsync != null) {
                if (mMediaAsync.getStatus() == AsyncTask.Status.RUNNING) {
                    mMediaAsync.cancel(true);
                }
            }
            handler.removeCallbacksAndMessages(null);
            SaveLocalData();
        }
    }

    /**
     * The theme message is removed before exit, because the observer is unregistered only after
     * exit runs.
     */
    protected void onDestroy() {
        handler.removeMessages(MSG_UPDATETHEME);
        exit();
        final ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mUpdateThemeObserver);
        super.onDestroy();
    }

    public boolean IsFirstDevLoading() {
        return firstLoading;
    }

    /**
     * pos is a percentage of the last reported duration. For example, with a duration of 240000
     * ms, pos 25 seeks to 60000. A stopped server first receives the list again so that the seek
     * applies to it.
     */
    public void setPosition(int pos) {
        if (mMusic_List.size() > 0) {
            if (mServer.getplaystate() == Util.STOP) {
                MusicDataInit();
            }
            currentPosition = currentDuration * pos / 100;
            mServer.seekTo(currentPosition);
        }
    }

    /**
     * Loads lyrics, pushes the state to the server and refreshes the Ui. A valid index shows that
     * track and enables insert detection; otherwise the default title and 0 of 0 are shown.
     * Finally the widget is added.
     */
    private void MusicOncePlay() {
        if (currentPlayIndex >= 0 && currentPlayIndex < mMusic_List.size()) {
            if (progesspos > 0) {
                mServer.seekTo(progesspos);
                progesspos = 0;
            }
        }
        InitMusicLrc();
        MusicDataInit();
        mUi.updatePlayList();
        if (currentPlayIndex >= 0 && currentPlayIndex < mMusic_List.size()) {
            mUi.updatePosition(0, 0);
            mUi.updatePlayIndex(currentPlayIndex, mMusic_List.size());
            mUi.updateTitle(getMusicName(mMusic_List.get(currentPlayIndex)));
            insertDetectEnable = true;
        } else {
            mUi.updatePosition(0, 0);
            mUi.updatePlayIndex(0, 0);
            mUi.updateTitle(getString(R.string.music_title));
        }
        mUi.updateRepeat(loop_flag);
        AddWidget();
    }

    /**
     * Formats milliseconds as hh:mm:ss. For example, 3725000 ms gives 01:02:05.
     */
    private String getTimeFormatValue(long milliseconds) {
        return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
                milliseconds / 1000 / 60 / 60,
                milliseconds / 1000 / 60 % 60,
                milliseconds / 1000 % 60);
    }

    private void SetAudioStyle(int value) {
        mCarManager.setEqIdx(value);
    }

    /**
     * Reads the EQ index from CarManager, so a change made outside this screen shows up on resume
     * and on EQ_MODE data.
     */
    private void getAudioStyle() {
        style_flag = mCarManager.getEqIdx();
        mUi.updateEq(style_flag);
    }
    
    protected void onResume() {
        isPause = false;
        getAudioStyle();
        if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY) {
            sendBroadcast(new Intent("com.raltania.active"));
        }
        mUi.setSearchLayoutVisibility(false);
        super.onResume();
        // The theme is re-applied on every resume, so a setting change made while the screen was
        // hidden is picked up.
        updateViewTheme();
        handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
        handler.sendEmptyMessageDelayed(MSG_GO_DRIVING_ASSISTANCE, 5000);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Adds every selected file not yet in the playlist and removes every unselected file that is
     * in it. If the playing track survives, its new index is kept. If it is gone, playback
     * restarts at 0, or the playlist is cleared when it is empty. The server then receives the
     * list through setList2.
     */
    public void PlayAddList(ArrayList<FileInfo> newcollectList) {
        String path = null;
        if (currentPlayIndex >= 0 && mMusic_List.size() > 0) {
            path = mMusic_List.get(currentPlayIndex);
        }
        for (int i = 0; i < newcollectList.size(); i++) {
            if (newcollectList.get(i).Selected) {
                if (!mMusic_List.contains(newcollectList.get(i).filePath)) {
                    mMusic_List.add(newcollectList.get(i).filePath);
                }
            } else {
                if (mMusic_List.contains(newcollectList.get(i).filePath)) {
                    mMusic_List.remove(newcollectList.get(i).filePath);
                }
            }
        }
        mUi.updatePlayList();
        if (path != null) {
            int pos = -1;
            // Looks up the previously playing path, since additions and removals shift its index.
            // For example, removing one entry before it turns index 3 into 2.
            for (int i = 0; i < mMusic_List.size(); i++) {
                if (mMusic_List.get(i).equals(path)) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                if (mMusic_List.size() > 0) {
                    currentPlayIndex = 0;
                    currentPosition = 0;
                    MusicOncePlay();
                } else {
                    currentPlayIndex = -1;
                    mServer.setList(mMusic_List);
                    InitMusicLrc();
                    mUi.updatePosition(0, 0);
                    mUi.updatePlayIndex(0, 0);
                    mUi.updateTitle(getString(R.string.music_title));
                }
            } else {
                currentPlayIndex = pos;
            }
        }
        mUi.updatePlayIndex(currentPlayIndex, mMusic_List.size());
        mServer.setList2(mMusic_List);
    }
    
    /**
     * Replaces the playlist and starts it at index 0 from position 0. An empty list leaves the Ui
     * showing the default title.
     */
    public void PlayByList(ArrayList<String> playlist) {
        mMusic_List.clear();
        mMusic_List.addAll(playlist);
        currentPlayIndex = 0;
        currentPosition = 0;
        mUi.updatePlayList();
        MusicOncePlay();
    }

    /**
     * Exceptions from stop are printed and swallowed, so a key press or an item removal never
     * fails because of them.
     */
    private void playstop() {
        try {
            mServer.stop();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * A stopped server needs the full MusicOncePlay setup. Otherwise play and pause simply toggle.
     */
    public void cmdPlayPause() {
        if (mServer.getplaystate() == Util.STOP) {
            MusicOncePlay();
        } else {
            mServer.playpause();
        }
    }

    /**
     * Lyrics are reloaded for the index before the move. The new track's lyrics arrive later
     * through MSG_MUSIC_TITLE.
     */
    public void cmdNext() {
        InitMusicLrc();
        mServer.playnext();
    }

    /**
     * Cycles 0 through 6 and wraps from 6 to 0. The new value goes to the server and to
     * CarManager, followed by a change broadcast.
     */
    public void cmdEq() {
        if (style_flag < 6) {
            style_flag++;
        } else {
            style_flag = 0;
        }
        if (mServer != null) {
            mServer.setstyleMode(style_flag);
        }
        SetAudioStyle(style_flag);
        sendBroadcast(new Intent("com.raltania.gongfchange"));
    }

    public void cmdPrev() {
        InitMusicLrc();
        mServer.playlast();
    }

    /**
     * Steps to the next repeat mode and wraps from LOOP_SHUFFLE back to LOOP_NONE.
     */
    public void cmdLoop() {
        if (loop_flag < Util.LOOP_SHUFFLE) {
            loop_flag++;
        } else {
            loop_flag = Util.LOOP_NONE;
        }
        mUi.updateRepeat(loop_flag);
        mServer.setloopMode(loop_flag);
    }

    /**
     * Clamps out-of-range modes to the nearest end. A mode equal to the current one does nothing,
     * so no Ui or server update happens.
     */
    public void cmdLoop(int nMode) {
        if (nMode > Util.LOOP_SHUFFLE) {
            nMode = Util.LOOP_SHUFFLE;
        } else if (nMode < Util.LOOP_NONE) {
            nMode = Util.LOOP_NONE;
        }
        if (nMode == loop_flag) {
            return;
        }
        loop_flag = nMode;
        mUi.updateRepeat(loop_flag);
        mServer.setloopMode(loop_flag);
    }

    /**
     * Keys are ignored during a call, when the server lacks audio focus, or when it was paused by
     * a transient focus loss. A handled key requests focus again; an unhandled key returns before
     * that.
     */
    private void DoCarKeyDown(int kCode) {
        if (mBtlock) {
            return;
        }
        if (mServer.focusGainFlag) {
            if (!mServer.mPausedByTransientLossOfFocus) {
                switch (kCode) {
                    case 257:
                        cmdPlayPause();
                        break;
                    case 260:
                    case 276:
                    case 299:
                        cmdPrev();
                        break;
                    case 267:
                        playstop();
                        break;
                    case 268:
                    case 278:
                    case 300:
                        cmdNext();
                        break;
                    case 271:
                    case 370:
                        cmdLoop();
                        break;
                    // Digit keys append one decimal digit and restart the 2000 ms wait. For
                    // example, 1 then 2 pressed in time give keynum 12, and the handler then plays
                    // index 11.
                    case 283:
                        keynum = keynum * 10 + 1;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 284:
                        keynum = keynum * 10 + 2;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 285:
                        keynum = keynum * 10 + 3;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 286:
                        keynum = keynum * 10 + 4;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 287:
                        keynum = keynum * 10 + 5;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 288:
                        keynum = keynum * 10 + 6;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 289:
                        keynum = keynum * 10 + 7;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 290:
                        keynum = keynum * 10 + 8;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 291:
                        keynum = keynum * 10 + 9;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    case 292:
                        keynum = keynum * 10 + 0;
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    // Clears any typed number and restarts the wait, so the handler then plays
                    // nothing.
                    case 293:
                        if (keynum != 0) {
                            keynum = 0;
                        }
                        handler.removeMessages(MSG_MUSIC_IRKEY);
                        handler.sendEmptyMessageDelayed(MSG_MUSIC_IRKEY, KEY_NUMBER_WAIT);
                        break;
                    // Tune keys are debounced: a repeat within 300 ms replaces the pending
                    // message, so a burst of presses moves only one track.
                    case 311:
                        handler.removeMessages(MSG_MUSIC_KEYTUNE);
                        Message msg = new Message();
                        msg.what = MSG_MUSIC_KEYTUNE;
                        msg.arg1 = 1;
                        handler.sendMessageDelayed(msg, 300);
                        break;
                    case 312:
                        handler.removeMessages(MSG_MUSIC_KEYTUNE);
                        Message msg1 = new Message();
                        msg1.what = MSG_MUSIC_KEYTUNE;
                        msg1.arg1 = 2;
                        handler.sendMessageDelayed(msg1, 300);
                        break;
                    default:
                        return;
                }
                mServer.focusRequest();
            }
        }
    }

    public ArrayList<String> cmdGetMusicList() {
        return mMusic_List;
    }

    public List<Device> getDevList() {
        return mDevice;
    }

    /**
     * Returns the icon of the first device whose path is a prefix of path. It returns 0 when no
     * device matches or the device type is not flash, sd or usb.
     */
    public int getDevIcobyPath(String path) {
        int res = 0;
        for (Device dev : mDevice) {
            if (path.startsWith(dev.mPath)) {
                if (dev.mType.equals("flash")) {
                    res = R.drawable.button_flash;
                } else if (dev.mType.equals("sd")) {
                    res = R.drawable.button_sd;
                } else if (dev.mType.equals("usb")) {
                    res = R.drawable.button_usb;
                }
                break;
            }
        }
        return res;
    }

    public ArrayList<String> getFolderList() {
        return folderList;
    }

    public ArrayList<Integer> getFolderCntList() {
        return folderCntList;
    }

    public ArrayList<String> getCollectList() {
        return collectList;
    }

    public int loadVisSetting() {
        return mySharedPreferences.getInt("vis", 1);
    }

    public void saveVisSetting(int vis) {
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("vis", vis);
        editor.commit();
    }
    
    /**
     * Removes the current track and steps the index back by one, with 0 as the floor while entries
     * remain. For example, removing index 2 from [a, b, c] leaves index 1, and removing index 0
     * leaves index 0. Playback continues only if it was playing; otherwise it stops.
     */
    public void RemoverCurItem() {
        if (currentPlayIndex != -1 && mMusic_List.size() > 0) {
            mMusic_List.remove(currentPlayIndex);
            if (currentPlayIndex >= 0) {
                currentPlayIndex--;
            }
            if (currentPlayIndex == -1 && mMusic_List.size() > 0) {
                currentPlayIndex = 0;
            }
            MusicDataInit();
            mUi.updatePlayList();
            currentPosition = 0;
            int state = mServer.getplaystate();
            if (currentPlayIndex >= 0 && currentPlayIndex < mMusic_List.size()) {
                mUi.updatePosition(0, 0);
                mUi.updatePlayIndex(currentPlayIndex, mMusic_List.size());
                mUi.updateTitle(getMusicName(mMusic_List.get(currentPlayIndex)));
                if (state != Util.PLAY) {
                    playstop();
                } else {
                    mServer.setItem(currentPlayIndex);
                }
            } else {
                mUi.updatePosition(0, 0);
                mUi.updatePlayIndex(0, 0);
                mUi.updateTitle(getString(R.string.music_title));
                playstop();
            }
        }
    }
    
    public void toDev(String devpath) {
        ShowDev(devpath);
    }

    /**
     * Scans one folder (arguments 1, 0) and plays the result from its start.
     */
    public void toFolder(final int index) {
        mAsyncMode = PLAY_FOLDER;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                String Path = folderList.get(index);
                mTmp_List.addAll(mListmedia.GetFileList(new File(Path), 1, 0));
            }
        }, mAsyncMode);
    }

    /**
     * Scans every folder from the last device scan and shows the files in the grid without playing
     * them.
     */
    public void showAll() {
        mAsyncMode = ALL_FILE;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                for (int i = 0; i < folderList.size(); i++) {
                    String Path = folderList.get(i);
                    mTmp_List.addAll(mListmedia.GetFileList(new File(Path), 1, 0));
                }
            }
        }, mAsyncMode);
    }

    /**
     * Like showAll, but only for the folder at index.
     */
    public void showFolder(final int index) {
        mAsyncMode = FOLDER_FILE;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                String Path = folderList.get(index);
                mTmp_List.addAll(mListmedia.GetFileList(new File(Path), 1, 0));
            }
        }, mAsyncMode);
    }

    /**
     * Like showAll, but the combined result replaces the playlist and starts playing.
     */
    public void toAll() {
        mAsyncMode = PLAY_ALL;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                for (int i = 0; i < folderList.size(); i++) {
                    String Path = folderList.get(i);
                    mTmp_List.addAll(mListmedia.GetFileList(new File(Path), 1, 0));
                }
            }
        }, mAsyncMode);
    }

    /**
     * A null path falls back to external storage. The folder lists are cleared and the Ui is
     * refreshed before the scan starts, so a path that no longer exists ends with an empty view.
     * The background job then lists the folders (arguments 1, 2) and counts the files in each.
     */
    private void ShowDev(final String devpath) {
        String path = devpath;
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        mAsyncMode = SHOW_DEV;
        folderList.clear();
        folderCntList.clear();
        currentShowDev = path;
        final File rootDir = new File(path);
        if (!rootDir.exists()) {
            mUi.updateDevList(null);
            mUi.updateFolderList(-1);
            return;
        }
        mUi.updateDevList(currentShowDev);
        mUi.updateFolderList(-1);
        if (mAsyncMode != SHOW_DEV) {
            return;
        }
        asyncExecute(new Runnable() {
            public void run() {
                folderList.addAll(mListmedia.GetFileList(rootDir, 1, 2));
                for (int i = 0; i < folderList.size(); i++) {
                    folderCntList.add(mListmedia.GetFileNum(new File(folderList.get(i)), 1, 0));
                }
            }
        }, mAsyncMode);
    }

    /**
     * Rebuilds collectList from the saved collect list. It keeps only paths that still exist and
     * writes the pruned list back.
     */
    public void ShowCollect() {
        mAsyncMode = SHOW_COLLECT;
        collectList.clear();
        mUi.updateFolderList(-1);
        if (mAsyncMode != SHOW_COLLECT) {
            return;
        }
        asyncExecute(new Runnable() {
            public void run() {
                ArrayList<String> collects = loadList("collect");
                for (int i = 0; i < collects.size(); i++) {
                    File rootDir = new File(collects.get(i));
                    if (rootDir.exists()) {
                        collectList.add(collects.get(i));
                    }
                }
                saveList("collect", collectList);
            }
        }, mAsyncMode);
    }

    /**
     * Posted to the handler so it runs after pending playlist updates. The collect mark ends true
     * only if the current track is in the saved list; an empty list always clears it.
     */
    public void setMusicCollect() {
        handler.post(new Runnable() {
            public void run() {
                ArrayList<String> collects = loadList("collect");
                if (collects.size() != 0) {
                    if (currentPlayIndex != -1) {
                        String musicInfo = mMusic_List.get(currentPlayIndex);
                        for (int i = 0; i < collects.size(); i++) {
                            if (musicInfo.equals(collects.get(i))) {
                                mUi.setCollectState(true);
                                break;
                            }else{
                                mUi.setCollectState(false);
                            }
                        }
                    }
                } else {
                    mUi.setCollectState(false);
                }
            }
        });
    }

    /**
     * Appends the current track to the saved collect list and refills collectList from it in the
     * background. It reads currentPlayIndex when the job runs.
     */
    public void quitCollect() {
        mAsyncMode = SHOW_COLLECT;
        collectList.clear();
        mUi.updateFolderList(-1);
        if (mAsyncMode != SHOW_COLLECT) {
            return;
        }
        asyncExecute(new Runnable() {
            public void run() {
                int index = currentPlayIndex;
                ArrayList<String> collects = loadList("collect");
                String musicInfo = mMusic_List.get(index);
                collects.add(musicInfo);
                saveList("collect", collects);
                collectList.addAll(collects);
            }
        }, mAsyncMode);
    }

    /**
     * Removes the first saved entry that equals the current track, then saves the list and refills
     * collectList.
     */
    public void cancelCollect() {
        mAsyncMode = SHOW_COLLECT;
        collectList.clear();
        mUi.updateFolderList(-1);
        if (mAsyncMode != SHOW_COLLECT) {
            return;
        }
        asyncExecute(new Runnable() {
            public void run() {
                ArrayList<String> collects = loadList("collect");
                int index = currentPlayIndex;
                String musicInfo = mMusic_List.get(index);
                for (int i = 0; i < collects.size(); i++) {
                    if (musicInfo.equals(collects.get(i))) {
                        collects.remove(i);
                        break;
                    }
                }
                saveList("collect", collects);
                collectList.addAll(collects);
            }
        }, mAsyncMode);
    }
    
    /**
     * Plays the collect list rotated to start at index. For example, [a, b, c, d] with index 2
     * becomes [c, d, a, b]. Index 0 plays the list unchanged.
     */
    public void toCollect(final int index) {
        mAsyncMode = PLAY_FOLDER;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                ArrayList<String> mlList = new ArrayList<String>();
                if (index == 0) {
                    mlList = collectList;
                } else {
                    for (int i = 0; i < collectList.size(); i++) {
                        if (i >= index) {
                            mlList.add(collectList.get(i));
                        }
                    }
                    for (int i = 0; i < collectList.size(); i++) {
                        if (i < index) {
                            mlList.add(collectList.get(i));
                        }
                    }
                }
                mTmp_List.addAll(mlList);
            }
        }, mAsyncMode);
    }

    /**
     * Plays the whole collect list in stored order.
     */
    public void toAllCollect() {
        mAsyncMode = PLAY_FOLDER;
        asyncExecute(new Runnable() {
            public void run() {
                mTmp_List.clear();
                mTmp_List.addAll(collectList);
            }
        }, mAsyncMode);
    }
    
    /**
     * The behaviour depends on the ro.product.customer property. For one value, back with a
     * non-empty playlist asks for confirmation. For another, back on the player page with the menu
     * hidden moves the task to the back. Repeats of a held key fall through.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String mCustomer = SystemProperties.get("ro.product.customer", "HCT");
        if ("MSSY".equals(mCustomer)) {
            if (mMusic_List.size() > 0 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                showBackDialog();
                return true;
            }
        }
        if ("XLY".equals(mCustomer)) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                if(mPage == PAGE_PLAYER && !mUi.isMenuShowing()){
                    moveTaskToBack(false);
                    return true;
                } 
            } 
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If the component cannot be started, the 5 s timer is re-armed.
     */
    private void startPkg(String PACKAGE, String CLASS) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(PACKAGE, CLASS);
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } catch (Exception e) {
           handler.removeMessages(MSG_GO_DRIVING_ASSISTANCE);
           handler.sendEmptyMessageDelayed(MSG_GO_DRIVING_ASSISTANCE, 5000);
        }
    }

    /**
     * Returns the name of the first process reported as foreground, or null when there is none.
     */
    @SuppressWarnings("deprecation")
    private String getTopActivityPackageName() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * The dialog's theme follows the same setting as the activity. Yes finishes the activity and
     * No only closes the dialog.
     */
    private void showBackDialog() {
        final ContentResolver resolver = getContentResolver();
        int updateTheme = Settings.System.getInt(resolver, UPDATETHEME, 0);
        boolean isDarkTheme = updateTheme == 0;
        AlertDialog.Builder builder  = new AlertDialog.Builder(this, isDarkTheme ?
                android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.dialog_message);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_MUSIC_STATE) {
                int playflag = msg.arg1;
                // STOP also reloads lyrics and resets the lyric line, the position and the play
                // button. PLAY and PAUSE only switch the button.
                if (playflag == Util.STOP) {
                    InitMusicLrc();
                    mUi.updateLrcIndex(0);
                    mUi.updatePosition(0, 0);
                    mUi.updatePlayPause(true);
                } else if (playflag == Util.PLAY) {
                    mUi.updatePlayPause(false);
                } else if (playflag == Util.PAUSE) {
                    mUi.updatePlayPause(true);
                }
            } else if (msg.what == MSG_MUSIC_TITLE) {
                // Index -1 is ignored. Any other index becomes current, and the title and lyrics
                // follow it.
                int sel = msg.arg1;
                if (sel != -1) {
                    currentPlayIndex = sel;
                    mUi.updatePlayIndex(currentPlayIndex, mMusic_List.size());
                    mUi.updateTitle(getMusicName(mMusic_List.get(currentPlayIndex)));
                    InitMusicLrc();
                }
            } else if (msg.what == MSG_MUSIC_TIME) {
                // Every time update records the duration. A zero duration clears the position,
                // lyrics, title and index in the Ui. Either way the CAN display gets the time.
                int curtime = msg.arg1;
                int durtime = msg.arg2;
                currentDuration = durtime;
                if (durtime != 0) {
                    mUi.updatePosition(curtime, durtime);
                    currentPosition = curtime;
                    mUi.updateLrcIndex(LrcIndex(currentPosition, durtime));
                } else {
                    mUi.updatePosition(0, 0);
                    currentPosition = 0;
                    mUi.updatePlayPause(true);
                    mLrcList.clear();
                    mUi.updateLrcList(mLrcList);
                    mUi.updateTitle(null);
                    mUi.updatePlayIndex(0, 0);
                }
                SendCanbusinfo(curtime, durtime);
            } else if (msg.what == MSG_MUSIC_TIMEOUT) {
                // Fires once, 15 s after startup, and from then on new devices may auto-play.
                insertDetectEnable = true;
            } else if (msg.what == MSG_MUSIC_KEYTUNE) {
                int sel = msg.arg1;
                if (sel == 1) {
                    cmdPrev();
                } else if (sel == 2) {
                    cmdNext();
                }
            } else if (msg.what == MSG_MUSIC_IRKEY) {
                // keynum is 1-based. Typing 0 alone, or nothing, plays nothing.
                if (keynum > 0) {
                    play(keynum - 1);
                }
                keynum = 0;
            } else if (msg.what == MSG_MUSIC_INITSPPED) {
                // With a dev extra, only a device whose path matches it exactly is played. If no
                // device matches, nothing happens. Without the extra, the restored list plays and
                // its device is shown, under a fresh 15 s lock.
                if (insertInitcard != null) {
                    for (Device dev : mDevice) {
                        if (insertInitcard.equals(dev.mPath)) {
                            currentShowDev = dev.mPath;
                            PlayDev(dev.mPath);
                            return;
                        }
                    }
                } else {
                    handler.removeMessages(MSG_MUSIC_LOCKDEVICE);
                    handler.sendEmptyMessageDelayed(MSG_MUSIC_LOCKDEVICE, 15000);
                    MusicOncePlay();
                    ShowDev(currentDev);
                }
            } else if (msg.what == MSG_MUSIC_SHOWDEV) {
                ShowDev(currentShowDev);
            } else if (msg.what == MSG_MUSIC_LOCKDEVICE) {
            } else if (msg.what == MSG_UPDATETHEME) {
                // Runs after the delayed theme change to re-add the widget and resend the track
                // info and widget state.
                AddWidget();
                updataMp3info();
                mServer.SendWidgetInitinfo();
            } else if (msg.what == MSG_MUSIC_UPDATEPLAYLIST) {
                // Puts the received paths in front of the current playlist and plays from the
                // first of them.
                ArrayList<String> playList = (ArrayList<String>) msg.obj;
                mMusic_List.addAll(0, playList);
                currentPlayIndex = 0;
                currentPosition = 0;
                MusicOncePlay();
            }
        }
    };

    /**
     * Handles bootcheck and removetask broadcasts. bootcheck messages that name another class are
     * acted on only on the default display, or when the class is poweroff.
     */
    private BroadcastReceiver MTCBootReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.raltania.eqchange")) {
            } else if (action.equals("com.raltania.bootcheck")) {
                final String classname = intent.getStringExtra("class");
                if (classname.equals("com.raltania.music") == false) {
                    if (getDisplay().getDisplayId() <= Display.DEFAULT_DISPLAY || classname.equals("poweroff")) {
                        // Call start and end only lock or unlock the car keys. Any other class
                        // name closes this player.
                        if (classname.equals("phonecallin")) {
                            mBtlock = true;
                        } else if (classname.equals("phonecallout")) {
                            mBtlock = false;
                        } else {
                            finish();
                        }
                    }
                }
            } else if (action.equals("com.raltania.removetask")) {
                // Sets removeTask before finish, so the task is not moved to the back first.
                final String pkname = intent.getStringExtra("class");
                if (pkname.equals("com.raltania.music")) {
                    removeTask = true;
                    finish();
                }
            }
        }
    };

    /**
     * Receives playlist and loop-mode commands. A playlist is passed on through the handler, which
     * drops a pending older one first; a loop mode is clamped by cmdLoop.
     */
    private BroadcastReceiver MTCAsrReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, "MTCAsrReceiver action: " + action);
            if (action.equals("com.raltania.updatemusicplaylist")) {
                if (intent.hasExtra("value")) {
                    ArrayList<String> playList = intent.getStringArrayListExtra("value");
                    Log.i(TAG, "MTCAsrReceiver playList: " + playList.toString());
                    handler.removeMessages(MSG_MUSIC_UPDATEPLAYLIST);
                    Message msg = handler.obtainMessage(MSG_MUSIC_UPDATEPLAYLIST, playList);
                    handler.sendMessage(msg);
                }
            } else if (action.equals("com.raltania.loop.mode")) {
                if (intent.hasExtra("value")) {
                    int mode = intent.getIntExtra("value", -1);
                    // -1 is the default used when the extra has no int value, so it is skipped.
                    if (-1 != mode) {
                        cmdLoop(mode);
                    }
                }
            }
        }
    };
    
}
