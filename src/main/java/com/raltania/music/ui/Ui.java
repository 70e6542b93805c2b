/*
 * Builds and drives the music player's screen: a two-page ViewPager (explorer page at index 0,
 * player page at index 1) plus a right-hand sliding menu that holds the current play list. init()
 * must run first, because it looks up every view and wires every listener that the update
 * callbacks from UiBase later write to. Data comes from mActivity (play list, devices, folders,
 * collected items), and user actions go back to it through the shared click listener ocl and the
 * list listeners. mPage records the visible page, and toExplorer and toPlayer keep it,
 * mActivity.mPage, the menu's touch mode and the visualizer's visibility in step. The explorer
 * page switches between a folder list, a collected-items list and a lazily inflated file list
 * whose check state lives in mFileInfoNameList, and a search overlay on the player page filters
 * the play list.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.raltania.FileInfo;
import com.raltania.music.BaseActivity;
import com.raltania.music.MainActivity;
import com.raltania.music.R;
import com.raltania.music.UiBase;
import com.raltania.music.Util;
import com.music.LrcProcess;
import com.music.LrcView;
import com.music.RoundRectImageView;
import com.music.VisualizerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills in the UiBase callbacks for the main layout; mActivity is inherited from UiBase and is set
 * by the constructor.
 */
public class Ui extends UiBase {


    /**
     * Created once by initSlidingMenu and null before init; back, toExplorer and toPlayer test for
     * null, while isMenuShowing and setMenuShow need init to have run.
     */
    public SlidingMenu menu = null;


    /**
     * Indexed directly by the repeat mode value, so the entry order must follow the numbering of
     * the Util loop constants.
     */
    private static final int[] loop_mode = {
            R.drawable.button_rep_none,
            R.drawable.button_rep_one,
            R.drawable.button_rep_all,
            R.drawable.button_rep_shuffle};

    /**
     * 1 shows the visualizer, 2 the lyrics and 3 the artist panel, and any other value hides all
     * three; init replaces it with the saved value, and btn_vis cycles it 1→2→3→1.
     */
    private int mVisMode = 1;


    @Override
    public int getLayout() {
        return R.layout.main;
    }

    @Override
    public void updateRepeat(int rep) {
        // Values above Util.LOOP_SHUFFLE are ignored, so the button keeps its previous icon.
        if (rep <= Util.LOOP_SHUFFLE) {
            mRepeat.setImageResource(loop_mode[rep]);
        }
    }

    @Override
    public void updatePlayPause(boolean pp) {
        // The "updateTheme" system setting is read on every call, and 0 or a missing entry
        // (default 0) selects the dark icons; pp true shows the play glyph and false the pause
        // glyph.
        boolean isDarkTheme = Settings.System.getInt(mActivity.getContentResolver(), "updateTheme", 0) == 0;
        if (pp) {
            mPlay.setImageResource(isDarkTheme ? R.drawable.ico_play_dark : R.drawable.ico_play_light);
        } else {
            mPlay.setImageResource(isDarkTheme ? R.drawable.ico_pause_dark : R.drawable.ico_pause_light);
        }
    }

    @Override
    public void updatePlayIndex(int idx, int count) {
        // An empty list only clears the counter and leaves the adapter untouched.
        if (count == 0) {
            music_number.setText("");
        } else {
            // A negative idx still reaches the adapter, but the counter is blanked and no scroll
            // happens.
            mListAdapter.setSelectedItem(idx);
            mListAdapter.notifyDataSetChanged();
            if (idx < 0) {
                music_number.setText("");
            } else {
                if (mList != null) mList.smoothScrollToPosition(idx);
                // The counter is one-based, so idx 4 with count 12 shows "5/12"; mList is null
                // when the menu held no itemlist view.
                music_number.setText(String.format("%1$d/%2$d", idx + 1, count));
            }
        }
    }

    @Override
    public void updateAlbum(String album) {
    }

    @Override
    public void updateArtist(String artist) {
    }

    @Override
    public void updateTitle(String title) {
        // A null or empty title restores the placeholder and blanks the album and artist lines; a
        // real title leaves those lines to updataMp3info.
        if (title == null || title.length() == 0) {
            music_title.setText(mActivity.getText(R.string.music_title));
            mMusicAlumb.setText("");
            mMusicartist.setText("");

        } else {
            music_title.setText(title);
        }
    }

    @Override
    public void updatePosition(int position, int length) {
        // Length 0 means no track, so the bar is disabled and cannot send seeks, and the division
        // below is never reached with a zero divisor.
        if (length == 0) {
            tv_position.setText("");
            tv_duration.setText("");
            sbMusic.setProgress(0);
            sbMusic.setEnabled(false);
        } else {
            tv_position.setText(getTimeFormatValue(position));
            tv_duration.setText(getTimeFormatValue(length));
            // Progress is a percentage on the SeekBar's default 0..100 scale: position 45000 of
            // length 180000 gives 4500000 / 180000 = 25.
            int progress = position * 100 / length;
            sbMusic.setProgress(progress);
            sbMusic.setEnabled(true);
        }
    }

    public void updateIPodName(String name) {
    }

    @Override
    public void updateEq(int eq) {
        // Picks the label by adding eq to the R.string.eq_standard id, so the preset strings must
        // have consecutive ids in mode order; eq 0 gives the standard label.
        mStyle.setText(mActivity.getString(R.string.eq_standard + eq));
    }

    @Override
    public boolean back() {
        // Returns false when the key was handled here and true when the caller should go on; on
        // the explorer page an open file list (folder list GONE) closes first, and a second press
        // goes to the player.
        if (mPage == PAGE_EXPLORER) {
            if (mFileViewList.getVisibility() == View.GONE) {
                mFileViewList.setVisibility(View.VISIBLE);
                if (mFolderFileListStub != null)
                    mFolderFileListStub.setVisibility(View.GONE);
                // Dropping the entries discards the check marks of the closed file list.
                mFileInfoNameList.clear();
            } else
                toPlayer();
            return false;
        } else {
            // On the player page an open menu is closed instead of passing the key on.
            if (menu != null && menu.isMenuShowing()) {
                menu.toggle();
                return false;
            }
        }
        return true;
    }

    @Override
    public void setMusicListVisibility(boolean show) {
    }

    @Override
    public void updatePlayList() {
        mListAdapter.notifyDataSetChanged();
        // The search source is rebuilt as well, so later searches see the new play list.
        updateSearchData();
    }

    @Override
    public void init() {
        // Must come first: it sets mList from the menu layout, and without it the play list
        // adapter below would not be attached.
        initSlidingMenu();

        mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progress_busy);
        mPager = (ViewPager) mActivity.findViewById(R.id.viewpagerLayout);
        List<View> mListViews = new ArrayList<View>();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Pages are added explorer first, then player, so list indices match PAGE_EXPLORER 0 and
        // PAGE_PLAYER 1.
        mListViews.add(mPageExplorer = inflater.inflate(R.layout.explorer, null));
        mListViews.add(mPagePlayer = inflater.inflate(R.layout.player, null));
        MyPagerAdapter mPagerAdapter = new MyPagerAdapter(mListViews);
        // Swaps ViewPager's private mScroller by reflection for a FixedSpeedScroller so page
        // changes take a fixed 300 ms; any failure is swallowed and the pager keeps its own
        // scroller.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(),
                    new AccelerateInterpolator());
            mScroller.set(mPager, scroller);
            scroller.setmDuration(300);
        } catch (Exception e) {
        }
        mPager.setAdapter(mPagerAdapter);
        // Swipes go through toExplorer and toPlayer so mPage, the menu and the visualizer follow
        // the page; both return early on the current page, so their own setCurrentItem calls do
        // not loop.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {

                if (position == PAGE_EXPLORER) {
                    toExplorer();
                } else {
                    toPlayer();
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });


        View mTimeBar = mPagePlayer.findViewById(R.id.timebar);
        // Returning true takes every touch on the time bar here, so none reaches the bar's own
        // touch handling.
        mTimeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // All player buttons share ocl, which dispatches on the view id.
        mPagePlayer.findViewById(R.id.btn_prev).setOnClickListener(ocl);
        mPagePlayer.findViewById(R.id.btn_next).setOnClickListener(ocl);
        mCollect = (MyButton) mPagePlayer.findViewById(R.id.btn_love);
        mCollect.setOnClickListener(ocl);
        mRepeat = (MyButton) mPagePlayer.findViewById(R.id.btn_mode);
        mRepeat.setOnClickListener(ocl);
        mVis = (MyButton) mPagePlayer.findViewById(R.id.btn_vis);
        mVis.setOnClickListener(ocl);
        mPlay = (MyButton) mPagePlayer.findViewById(R.id.btn_playpause);
        mPlay.setOnClickListener(ocl);

        mAlumbArc = (RoundRectImageView) mPagePlayer.findViewById(R.id.musicinfo);
        mMusicartist = (TextView) mPagePlayer.findViewById(R.id.music_artist);
        mMusicAlumb = (TextView) mPagePlayer.findViewById(R.id.music_album);
        mArtistpart = (ViewGroup) mPagePlayer.findViewById(R.id.music_artistpart);

        mPagePlayer.findViewById(R.id.btn_add).setOnClickListener(ocl);

        tv_position = (TextView) mPagePlayer.findViewById(R.id.tv_position);
        tv_duration = (TextView) mPagePlayer.findViewById(R.id.tv_duration);
        sbMusic = (SeekBar) mPagePlayer.findViewById(R.id.sbMusic);
        // Same theme test as updatePlayPause; zoomImage scales the thumb bitmap to the thumb_width
        // × thumb_height dimensions.
        boolean isDarkTheme = Settings.System.getInt(mActivity.getContentResolver(), "updateTheme", 0) == 0;
        sbMusic.setThumb(zoomImage(isDarkTheme ? R.drawable.thumb_dark: R.drawable.thumb_light));
        mStyle = (Button) mPagePlayer.findViewById(R.id.btn_style);
        mStyle.setOnClickListener(ocl);

        music_title = (TextView) mPagePlayer.findViewById(R.id.music_title);
        music_artist_title = (TextView) mPagePlayer.findViewById(R.id.music_artist_title);
        music_number = (TextView) mPagePlayer.findViewById(R.id.music_number);

        mLrc_view = (LrcView) mPagePlayer.findViewById(R.id.LyricShow);

        mVisualizerView = (VisualizerView) mPagePlayer.findViewById(R.id.pingpu);

        // The play list adapter is built over the list cmdGetMusicList returns, and updatePlayList
        // only asks it to redraw.
        mListAdapter = new MusicListAdapter(mActivity, mActivity.cmdGetMusicList());
        if (mList != null) {
            mList.setAdapter(mListAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    // Positions past the last item are ignored, and tapping the track already
                    // selected does nothing, so it is not restarted.
                    if (index > mListAdapter.getCount() - 1)
                        return;
                    if (index != mListAdapter.getSelectedItem()) {
                        mListAdapter.setSelectedItem(index);
                        mListAdapter.notifyDataSetInvalidated();
                        mActivity.play(index);
                    }
                }
            });
        }

        sbMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final thumb position is sent, once the drag ends, as a 0..100 value
                // matching the percentage set in updatePosition.
                mActivity.setPosition(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        // While the thumb moves, the pager is told not to intercept, so horizontal drags seek
        // instead of turning the page; up or cancel releases it, and returning false lets the
        // SeekBar still handle the touch.
        sbMusic.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        mPager.requestDisallowInterceptTouchEvent(true);/*通知父空间不需要处理了*/

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPager.requestDisallowInterceptTouchEvent(false);

                        break;
                    case MotionEvent.ACTION_DOWN:

                        break;
                }
                return false;
            }
        });


        // The bar stays disabled until updatePosition receives a non-zero length.
        sbMusic.setProgress(0);
        sbMusic.setEnabled(false);

        // initSearchLayout must run before visApply below, because mode 1 reads mSearchLayout.
        initSearchLayout();

        /**
         * 初始化依赖ListView的FileList
         */
        ListView mDevListView = (ListView) mPageExplorer.findViewById(R.id.listdev);
        // The collect header sits at list position 0, so device rows begin at position 1.
        View mHead = View.inflate(mActivity, R.layout.collect, null);
        collectView = (LinearLayout) mHead.findViewById(R.id.collect_view);
        mDevListView.addHeaderView(mHead);
        mDevAdapter = new DevAdapter(mActivity);
        mDevAdapter.setDataList(mActivity.getDevList());
        mDevListView.setAdapter(mDevAdapter);
        mDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // pos -1 means the header; a tap on row 3 gives pos 2, which is device index 2.
                int pos = position - 1;
                if (pos > -1) {
                    collectView.setSelected(false);
                    BaseActivity.Device dev = (BaseActivity.Device) mDevAdapter.getItem(pos);
                    // Reselecting the current device does nothing; otherwise an open file list is
                    // closed before the activity opens the device path.
                    if (dev != null && pos != mDevAdapter.getSelectedItem()) {
                        if(mFileViewList.getVisibility() == View.GONE) {
                            mFileViewList.setVisibility(View.VISIBLE);
                            if (mFolderFileListStub != null)
                                mFolderFileListStub.setVisibility(View.GONE);
                            mFileInfoNameList.clear();
                        }
                        mActivity.toDev(dev.mPath);
                    }
                } else {
                    // A selected item of -1 means collection mode, as updateFolderList shows, so a
                    // header tap while already there is ignored; otherwise the header is marked,
                    // the device list is refreshed with no device named, and the collection is
                    // shown.
                    if (pos != mDevAdapter.getSelectedItem()) {
                        collectView.setSelected(true);
                        updateDevList(null);
                        mActivity.ShowCollect();
                    }
                }
            }
        });


        mFileViewList = mPageExplorer.findViewById(R.id.explorer_list);
        mFolderListView = (ListView) mPageExplorer.findViewById(R.id.listfile);
        // One ListView shows either the folder adapter or the collect adapter, and
        // updateFolderList picks between them from the device selection.
        mFolderAdapter = new ListAdapter(mActivity);
        mCollectAdapter = new CollectAdapter(mActivity);
        mCollectAdapter.setDataList(mActivity.getCollectList());
        mFolderAdapter.setDataList(mActivity.getFolderList(), mActivity.getFolderCntList());

        mFolderListView.setAdapter(mFolderAdapter);
        // Behaviour depends on the system property ro.product.customer.sub (default "HCT"); only
        // "XLY" gets the empty-list guard and the long-press handler.
        String mCustomerSub = SystemProperties.get("ro.product.customer.sub", "HCT");
        if ("XLY".equals(mCustomerSub)) {
            mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The guard counts the shown list, the folders or the collect list.
                    if (parent.getCount() > 0) {
                        // A device selection of 0 or more means folder mode, and -1 means
                        // collection mode.
                        if (mDevAdapter.getSelectedItem() >= 0) {
                            toPlayer();
                            mActivity.toFolder(position);
                        } else {
                            toPlayer();
                            mActivity.toCollect(position);
                        }
                    }
                }
            });

            // A long press opens a folder's file list through showFolder only in folder mode with
            // folders present; returning true stops the ListView from also firing the click.
            mFolderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mDevAdapter.getSelectedItem() >= 0) {
                        if (mFolderAdapter.getCount() > 0) {
                            mActivity.showFolder(position);
                            return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            // This variant has no empty-list guard and no long-press handler.
            mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (mDevAdapter.getSelectedItem() >= 0) {
                        toPlayer();
                        mActivity.toFolder(position);
                    } else {
                        toPlayer();
                        mActivity.toCollect(position);
                    }
                }
            });
        }

        // Plays every folder in device mode or every collected item otherwise, and does nothing
        // when that list is empty.
        LinearLayout mBtnAllMedia = (LinearLayout) mPageExplorer.findViewById(R.id.bar_musicall);
        mBtnAllMedia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDevAdapter.getSelectedItem() >= 0) {
                    if (mFolderAdapter.getCount() > 0) {
                        toPlayer();
                        mActivity.toAll();
                    }
                } else {
                    if (mCollectAdapter.getCount() > 0) {
                        toPlayer();
                        mActivity.toAllCollect();
                    }
                }
            }
        });

        // The saved mode is restored before visApply, so the button icon and panels match it from
        // the start.
        mVisMode = mActivity.loadVisSetting();
        visApply(mVisMode);
        // Opens on the player page with no animation. mPage already starts at PAGE_PLAYER, so
        // toPlayer returns early if the listener fires.
        mPager.setCurrentItem(PAGE_PLAYER, false);

        // touch_view is made visible only when ro.product.customer is "YH"; otherwise it keeps its
        // layout visibility.
        String customer = SystemProperties.get("ro.product.customer", "HCT");
        mTouchView = mActivity.findViewById(R.id.touch_view);
        if ("YH".equals(customer)) {
            mTouchView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getTouchView() {
        // Returns null until init has run.
        return mTouchView;
    }

    @Override
    public boolean isMenuShowing() {
        return menu.isMenuShowing();
    }


    /**
     * The "all" box shows checked only when every entry is Selected; the first unselected entry
     * turns it off and returns, and an empty list counts as all checked.
     */
    private void updateCheckImageView() {

        for (int i = 0; i < mFileInfoNameList.size(); i++) {
            if (!mFileInfoNameList.get(i).Selected) {
                mAllCheck.setImageResource(R.drawable.btn_check_off_holo_light);
                return;
            }
        }
        mAllCheck.setImageResource(R.drawable.btn_check_on_holo_light);
    }


    /**
     * 文件夹扫描的结果刷新到此按照队列文件的列表显示使用
     *
     * @param list
     */
    @Override
    public void FreshGridFile(ArrayList<String> list) {
        // The stub is inflated and its listeners wired only on the first call; later calls reuse
        // the views, and ViewStub forwards setVisibility on an inflated stub to the inflated
        // layout, which is how the file list is shown and hidden.
        if (mFolderFileListStub == null) {
            mFolderFileListStub = (ViewStub) mPageExplorer.findViewById(R.id.explorer_list2);
            mFolderFileListStub.inflate();
            mFolderFileListView = (ListView) mPageExplorer.findViewById(R.id.listfile2);
            ImageView mUpLevel = (ImageView) mPageExplorer.findViewById(R.id.up_level);
            ImageView mFilePlay = (ImageView) mPageExplorer.findViewById(R.id.sel_play);
            mAllCheck = (ImageView) mPageExplorer.findViewById(R.id.file_checkbox);
            Button SureButton = (Button) mPageExplorer.findViewById(R.id.sel_sure);
            mFolderFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The row's FileInfo rides on its checkbox as a tag; after toggling, the loop
                    // writes it back over the first entry with the same filePath, then the row
                    // icon and the "all" box are redrawn.
                    ImageView img = (ImageView) view.findViewById(R.id.checkbox);
                    FileInfo tag = (FileInfo) img.getTag();
                    tag.Selected = !tag.Selected;
                    for (int i = 0; i < mFileInfoNameList.size(); i++) {
                        if (mFileInfoNameList.get(i).filePath.equals(tag.filePath)) {
                            mFileInfoNameList.set(i, tag);
                            break;
                        }
                    }
                    img.setImageResource(tag.Selected ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light);
                    updateCheckImageView();
                }
            });

            // Going up hides the file list, shows the folder list again and drops the entries.
            mUpLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFolderFileListStub.setVisibility(View.GONE);
                    mFileViewList.setVisibility(View.VISIBLE);
                    mFileInfoNameList.clear();
                }
            });

            // Collects the selected paths in list order and plays only those; with none selected
            // nothing changes, and the entries remain because the folder list is already visible
            // when toPlayer runs.
            mFilePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFileInfoNameList.size() == 0)
                        return;
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < mFileInfoNameList.size(); i++) {
                        if (mFileInfoNameList.get(i).Selected) {
                            list.add(mFileInfoNameList.get(i).filePath);
                        }
                    }

                    if (list.size() > 0) {
                        mFolderFileListStub.setVisibility(View.GONE);
                        mFileViewList.setVisibility(View.VISIBLE);
                        mActivity.PlayByList(list);
                        toPlayer();
                    }
                }
            });


            mAllCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // allcheck is the new state: true if any entry is unchecked, so 3 of 4 checked
                    // becomes 4 of 4, while 4 of 4 clears all four.
                    boolean allcheck = false;
                    for (int i = 0; i < mFileInfoNameList.size(); i++) {
                        if (!mFileInfoNameList.get(i).Selected) {
                            allcheck = true;
                            break;
                        }
                    }
                    for (int i = 0; i < mFileInfoNameList.size(); i++) {
                        FileInfo tag = mFileInfoNameList.get(i);
                        tag.Selected = allcheck;
                        mFileInfoNameList.set(i, tag);
                    }
                    // The adapter reads rows through mFileFun, so this redraws the new states;
                    // updateMusicList then sends the whole list to the activity straight away.
                    mListFileAdapter.notifyDataSetChanged();

                    mAllCheck.setImageResource(allcheck ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light);
                    updateMusicList();
                }
            });

            // Sure sends the current check states to the activity and returns to the player.
            SureButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateMusicList();
                    toPlayer();
                }
            });
        }
        // Each call opens the file list and rebuilds the entries, pre-checking a path that the
        // play list already contains: paths [a, b, c] with b playing give only b checked.
        mFileViewList.setVisibility(View.GONE);
        mFolderFileListStub.setVisibility(View.VISIBLE);
        mFileInfoNameList.clear();
        ArrayList<String> movelist = mActivity.cmdGetMusicList();
        for (int i = 0; i < list.size(); i++) {
            if (movelist.contains(list.get(i)))
                mFileInfoNameList.add(new FileInfo(list.get(i),true));
            else
                mFileInfoNameList.add(new FileInfo(list.get(i),false));
        }
        updateCheckImageView();
        // A new adapter is made on every call and reads through mFileFun, so it sees the rebuilt
        // mFileInfoNameList.
        mListFileAdapter = new ListFileAdapter(mActivity.getApplicationContext(), mFileFun);
        mFolderFileListView.setAdapter(mListFileAdapter);
    }

    @Override
    public void setCollectState(boolean flag) {
        mCollect.setSelected(flag);
    }

    /**
     * Nothing is sent for an empty list; otherwise every entry, checked or not, goes to
     * PlayAddList with its Selected flag.
     */
    private void updateMusicList() {
        if (mFileInfoNameList.size() == 0)
            return;
        mActivity.PlayAddList(mFileInfoNameList);
    }

    @Override
    public void updateVisualizerSession(int session) {
        mVisualizerView.setSessionId(session);
    }

    @Override
    public void setmute(boolean mute) {
        mVisualizerView.setMute(mute);
    }

    private void showCollectInfo(int flag) {
        // Cancels the previous toast so that quick taps do not queue messages.
        if (textToast != null) textToast.cancel();
        // ocl passes 1 when an item leaves the collection and 2 when one is added; any value other
        // than 1 shows the quit_collect text.
        if (flag == 1) {
            textToast = Toast.makeText(mActivity,
                    mActivity.getResources().getString(R.string.cancel_collect), Toast.LENGTH_SHORT);
        } else {
            textToast = Toast.makeText(mActivity,
                    mActivity.getResources().getString(R.string.quit_collect), Toast.LENGTH_SHORT);
        }
        textToast.show();
    }

    /**
     * 投射动画效果
     *
     * @param vis
     */
    private void visApply(int vis) {

        // Each mode shows at most one of the three panels and sets the matching button icon, and
        // an unknown mode clears the icon; in mode 1 the visualizer appears only while search is
        // closed, matching setSearchLayoutVisibility.
        if (vis == 3) {
            mVis.setImageResource(R.drawable.btn_mode_artist_main);
            mVisualizerView.setVisibility(View.GONE);
            mLrc_view.setVisibility(View.GONE);
            mArtistpart.setVisibility(View.VISIBLE);
        } else if (vis == 2) {
            mVis.setImageResource(R.drawable.btn_mode_lrc_main);
            mVisualizerView.setVisibility(View.GONE);
            mLrc_view.setVisibility(View.VISIBLE);
            mArtistpart.setVisibility(View.GONE);
        } else if (vis == 1) {
            mVis.setImageResource(R.drawable.btn_mode_vis_main);
            mLrc_view.setVisibility(View.GONE);
            if (mSearchLayout.getVisibility() != View.VISIBLE)
                mVisualizerView.setVisibility(View.VISIBLE);
            mArtistpart.setVisibility(View.GONE);
        } else {
            mVis.setImageResource(0);
            mLrc_view.setVisibility(View.GONE);
            mVisualizerView.setVisibility(View.GONE);
            mArtistpart.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateLrcList(List<LrcProcess.LrcContent> lrcList) {
        // lrcList must not be null; the fade-in runs only when there are lyrics and lyric mode is
        // active.
        mLrc_view.setSentenceEntities(lrcList);

        if (lrcList.size() != 0 && mVisMode == 2)
            mLrc_view.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.alpha_z));
    }

    @Override
    public void updateLrcIndex(int index) {
        // invalidate forces an immediate redraw so the new index shows at once.
        mLrc_view.SetIndex(index);
        mLrc_view.invalidate();
    }

    private void toExplorer() {
        // The early return keeps swipe callbacks from redoing the switch.
        if (mPage == PAGE_EXPLORER)
            return;
        // mActivity.mPage is set first, and the search overlay is closed before the pager
        // animates.
        mActivity.mPage = PAGE_EXPLORER;
        setSearchLayoutVisibility(false);
        mPager.setCurrentItem(PAGE_EXPLORER, true);
        mPage = PAGE_EXPLORER;
        // In the explorer the menu is closed, limited to margin touches and unable to slide, so
        // swipes turn pages instead of opening it.
        if (menu != null) {
            if (menu.isMenuShowing())
                menu.toggle();
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            menu.setSlidingEnabled(false);
        }
        // Mode 1 uses INVISIBLE, which keeps the view's space, so toPlayer only has to make it
        // VISIBLE again.
        if (mVisMode == 1)
            mVisualizerView.setVisibility(View.INVISIBLE);
        else
            mVisualizerView.setVisibility(View.GONE);
    }

    private void toPlayer() {
        if (mPage == PAGE_PLAYER)
            return;
        mActivity.mPage = PAGE_PLAYER;
        mPager.setCurrentItem(PAGE_PLAYER, true);
        mPage = PAGE_PLAYER;

        // Restores full-screen touch and sliding, so the play list menu can be dragged open on the
        // player page.
        if (menu != null) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            menu.setSlidingEnabled(true);
        }

        if (mVisMode == 1)
            mVisualizerView.setVisibility(View.VISIBLE);
        // The busy bar is hidden unless the first device load is still running, matching the rule
        // in showBusyProgress.
        if (mProgressBar != null && !mActivity.IsFirstDevLoading())
            mProgressBar.setVisibility(View.GONE);
        // A file list left open in the explorer is closed and its entries dropped on the way to
        // the player.
        if (mFileViewList != null && mFileViewList.getVisibility() == View.GONE) {
            mFileViewList.setVisibility(View.VISIBLE);
            if (mFolderFileListStub != null)
                mFolderFileListStub.setVisibility(View.GONE);
            mFileInfoNameList.clear();
        }

    }

    private View mPageExplorer;
    private View mPagePlayer;
    private ViewPager mPager;

    private TextView music_title;
    private TextView music_artist_title;
    private TextView music_number;
    private ImageButton clearSearch;

    private MyButton mPlay;

    private MyButton mCollect;

    private MyButton mRepeat;

    private MyButton mVis;

    private ViewGroup mArtistpart;

    private ProgressBar mProgressBar;
    private View mTouchView;


    /**
     * Page indices follow the order the pages were added to the pager; mPage starts on the player
     * page to match init's setCurrentItem.
     */
    private final int PAGE_PLAYER = 1;
    private final int PAGE_EXPLORER = 0;
    private int mPage = PAGE_PLAYER;

    private ListView mList;
    private EditText query;

    private LinearLayout mSearchLayout;
    private SearchListAdapter searchAdapter;
    private List<MusicInfo> musicInfos;

    /**
     * Null until the first FreshGridFile call inflates the file list.
     */
    private ViewStub mFolderFileListStub = null;
    private ListView mFolderListView;
    private ListView mFolderFileListView;

    private DevAdapter mDevAdapter;
    private ListAdapter mFolderAdapter;
    private CollectAdapter mCollectAdapter;
    private ListFileAdapter mListFileAdapter;
    private ImageView mAllCheck;
    /**
     * GONE here means the file list is open; back, toPlayer and the device click all test it that
     * way.
     */
    private View mFileViewList = null;
    private MusicListAdapter mListAdapter;
    /**
     * Entries of the open file list; the file list listeners, mFileFun and updateMusicList all
     * read this list.
     */
    private ArrayList<FileInfo> mFileInfoNameList = new ArrayList<FileInfo>();

    private RoundRectImageView mAlumbArc;
    private TextView mMusicAlumb;
    private TextView mMusicartist;
    private TextView tv_position;
    private TextView tv_duration;
    private SeekBar sbMusic;
    private Button mStyle;
    private LrcView mLrc_view = null;
    private VisualizerView mVisualizerView;
    private Toast textToast;

    /**
     * getItem returns null for an empty list and indexes the list directly otherwise; getCount is
     * 0 when the list is null.
     */
    private IFileInteractionListener mFileFun = new IFileInteractionListener() {
        @Override
        public FileInfo getItem(int pos) {
            return (mFileInfoNameList != null && mFileInfoNameList.size() > 0) ? mFileInfoNameList.get(pos) : null;
        }

        @Override
        public int getCount() {
            return mFileInfoNameList != null ? mFileInfoNameList.size() : 0;
        }
    };


    private LinearLayout collectView;

    /**
     * Gives ListFileAdapter the row count and rows.
     */
    public interface IFileInteractionListener {
        FileInfo getItem(int pos);

        int getCount();
    }


    /**
     * Both startScroll overloads ignore the requested duration and use mDuration, 1500 ms by
     * default and set to 300 ms in init.
     */
    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 1500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }


    /**
     * Serves a fixed list of views, each view being its own key object, so isViewFromObject
     * compares identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List<View> mPList;

        public MyPagerAdapter(List<View> list) {
            mPList = list;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Position is taken modulo the page count, so position 3 with 2 pages maps to page 1.
            position = position % mPList.size();
            ((ViewPager) container).removeView(mPList.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mPList.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            position = position % mPList.size();
            ((ViewPager) container).addView(mPList.get(position), 0);
            return mPList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no pager state is saved.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }


    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_prev:
                    mActivity.cmdPrev();
                    break;
                case R.id.btn_next:
                    mActivity.cmdNext();
                    break;
                case R.id.btn_love:
                    // Collecting works only with a non-empty play list; the button state flips
                    // before the activity is told, and the collect list is redrawn only when an
                    // item is added.
                    if (mListAdapter != null && mListAdapter.getCount() != 0) {
                        if (mCollect.isSelected()) {
                            mCollect.setSelected(false);
                            mActivity.cancelCollect();
                            showCollectInfo(1);
                        } else {
                            mCollect.setSelected(true);
                            mActivity.quitCollect();
                            mCollectAdapter.notifyDataSetChanged();
                            showCollectInfo(2);
                        }
                    }
                    break;
                case R.id.btn_playpause:
                    mActivity.cmdPlayPause();
                    break;
                case R.id.btn_add:
                    toExplorer();
                    break;
                case R.id.btn_mode:
                    mActivity.cmdLoop();
                    break;
                case R.id.btn_style:
                    mActivity.cmdEq();
                    break;
                case R.id.btn_vis:
                    // Cycles 1→2→3→1, so a loaded value of 0 or below steps up by one, and any
                    // value above 3 resets to 1; the new mode is saved after it is applied.
                    if (mVisMode < 3) {
                        mVisMode++;
                    } else {
                        mVisMode = 1;
                    }
                    visApply(mVisMode);
                    mActivity.saveVisSetting(mVisMode);
                    break;
                case R.id.btn_search: //查询
                    // Opening search clears the query and hides the mode-1 visualizer.
                    setSearchLayoutVisibility(true);

                    break;
            }
        }
    };

    /**
     * Only stores the activity; init must run before any other method touches the views.
     */
    public Ui(MainActivity activity) {
        mActivity = activity;
    }

    private String getTimeFormatValue(long time) {
        return Util.getTimeFormatValue(time);
    }

    @Override
    public void updateFolderList(int index) {
        // -1 means collection mode: the matching data is reloaded, its selection set, the adapter
        // reattached to the shared list view and the empty view toggled.
        if (mDevAdapter.getSelectedItem() == -1) {
            mCollectAdapter.setDataList(mActivity.getCollectList());
            mCollectAdapter.setSelectedItem(index);
            mCollectAdapter.notifyDataSetChanged();
            mFolderListView.setAdapter(mCollectAdapter);
            showEmptyView(mCollectAdapter.getCount() == 0);
        } else {
            mFolderAdapter.setDataList(mActivity.getFolderList(), mActivity.getFolderCntList());
            mFolderAdapter.setSelectedItem(index);
            mFolderAdapter.notifyDataSetChanged();
            mFolderListView.setAdapter(mFolderAdapter);
            showEmptyView(mFolderAdapter.getCount() == 0);
        }
    }

    private void showEmptyView(boolean show){
        // empty_view is looked up in the activity on every call, and nothing happens when it is
        // absent.
        View emptyView = mActivity.findViewById(R.id.empty_view);
        if(emptyView != null){
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateDevList(String dev) {
        // dev names the device to mark; a null dev leaves the header's selected state to the
        // caller.
        mDevAdapter.setDataList(mActivity.getDevList());
        mDevAdapter.setSelectedItem(dev);
        mDevAdapter.notifyDataSetChanged();
        if (dev != null)
            collectView.setSelected(false);
    }

    @Override
    public void showBusyProgress(boolean show) {
        if (show) {
            // Showing the bar is limited to pages other than the player or to the first device
            // load, while hiding always goes through.
            if (mPage != PAGE_PLAYER || mActivity.IsFirstDevLoading())
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void updataMp3info(String artist, String album, Bitmap alumbBitmap) {
        // A null bitmap hides the album art; the artist goes to both artist fields.
        if (alumbBitmap == null && mAlumbArc != null) {
            mAlumbArc.setVisibility(View.GONE);
        } else if (alumbBitmap != null && mAlumbArc != null) {
            mAlumbArc.setImageBitmap(alumbBitmap);
            mAlumbArc.setVisibility(View.VISIBLE);
        }
        if (mMusicartist != null)
            mMusicartist.setText(artist);
        if (music_artist_title != null)
            music_artist_title.setText(artist);
        // album must be non-null here; names starting with any of the three listed prefixes are
        // shown blank.
        if (mMusicAlumb != null)
            if (album.startsWith("external_sd") || album.startsWith("sdcard") || album.startsWith("usb_storage"))
                mMusicAlumb.setText("");
            else
                mMusicAlumb.setText(album);
    }

    private void initSlidingMenu() {
        // Runs only once; later calls keep the existing menu.
        if (menu != null) {
            return;
        }
        // The menu opens from the right over the activity content and starts with full-screen
        // touch, which toExplorer and toPlayer later switch.
        menu = new SlidingMenu(mActivity);
        menu.setMode(SlidingMenu.RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setBehindWidthRes(R.dimen.slidingmenu_width);
        menu.setFadeDegree(0.8f);
        menu.attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_frame);
        // mList, the play list view, comes from the menu layout.
        mList = (ListView) menu.findViewById(R.id.itemlist);
    }

    @Override
    public void setMenuShow() {
        // The menu toggles only outside the explorer page, where toExplorer has disabled sliding.
        if (mPage != PAGE_EXPLORER)
            menu.toggle();
    }

    @Override
    public void setAlumbAnimal(int state) {
    }

    private void initSearchLayout() {
        mSearchLayout = (LinearLayout) mPagePlayer.findViewById(R.id.search_layout);
        LinearLayout mEmptyView = (LinearLayout) mPagePlayer.findViewById(R.id.empty_view);
        MyButton mBtnSearch = (MyButton) mPagePlayer.findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(ocl);
        ListView searchListView = (ListView) mPagePlayer.findViewById(R.id.search_list);
        // musicInfos is the search adapter's source and is refilled by updateSearchData; the empty
        // view shows when the filter finds nothing.
        musicInfos = new ArrayList<MusicInfo>();
        searchAdapter = new SearchListAdapter(mActivity, 1, musicInfos);
        searchListView.setAdapter(searchAdapter);
        searchListView.setEmptyView(mEmptyView);

        query = (EditText) mPagePlayer.findViewById(R.id.query);
        clearSearch = (ImageButton) mPagePlayer.findViewById(R.id.search_clear);

        query.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The source is rebuilt from the play list on every change before filtering; empty
                // text skips the filter and hides the clear button.
                updateSearchData();
                if (!TextUtils.isEmpty(s)) {
                    searchAdapter.getFilter().filter(s);
                    clearSearch.setVisibility(View.VISIBLE);

                } else {
                    clearSearch.setVisibility(View.GONE);
                }
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher above, which rebuilds the source and
                // hides the button.
                if (!TextUtils.isEmpty(query.getText())) {
                    query.getText().clear();
                    updateSearchData();
                    clearSearch.setVisibility(View.GONE);
                }
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (searchAdapter == null || searchAdapter.getCount() == 0)
                    return;
                // Moves the tapped song to the front: its name is found in the play list, a copy
                // of the list has that entry removed and reinserted at 0, and the new list is
                // played, so tapping c in [a, b, c] plays [c, a, b].
                MusicInfo musicInfo = searchAdapter.getItem(position);
                ArrayList<String> musicList = new ArrayList<String>();
                if (musicInfo != null) {
                    String musicName = musicInfo.getMusicInfo();
                    int musicIndex = -1;
                    for (int i = 0; i < mActivity.cmdGetMusicList().size(); i++) {
                        if (musicName.equals(mActivity.cmdGetMusicList().get(i))) {
                            musicIndex = i;
                            break;
                        }
                    }
                    musicList.addAll(mActivity.cmdGetMusicList());
                    musicList.remove(musicIndex);
                    musicList.add(0, musicName);
                    mActivity.PlayByList(musicList);
                    setSearchLayoutVisibility(false);
                }
            }

        });
    }

    @Override
    public void setSearchLayoutVisibility(boolean flag) {
        if (flag) {
            // Clearing the query before showing fires the watcher, so search opens with fresh data
            // and no filter.
            query.getText().clear();
            mSearchLayout.setVisibility(View.VISIBLE);
            mSearchLayout.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.alpha_search_page_show));
            // In mode 1 the visualizer hides while search is open and comes back when it closes.
            if (mVisMode == 1)
                mVisualizerView.setVisibility(View.GONE);
        } else {
            mSearchLayout.setVisibility(View.GONE);
            if (mVisMode == 1)
                mVisualizerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getSearchLayoutVisibility() {
        // Returns a View visibility constant such as View.VISIBLE or View.GONE.
        return mSearchLayout.getVisibility();
    }

    @Override
    public void updateSearchData() {
        // One MusicInfo per play list entry, holding the same string that the search click later
        // matches against the play list.
        List<String> mMusicList = mActivity.cmdGetMusicList();
        musicInfos.clear();
        for (int i = 0; i < mMusicList.size(); i++) {
            MusicInfo info = new MusicInfo();
            info.setMusicInfo(mMusicList.get(i));
            musicInfos.add(info);
        }
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Decodes the resource and scales it with filtering to the thumb_width × thumb_height
     * dimensions, returning a new drawable.
     */
    private Drawable zoomImage(int resId) {
        Resources res = mActivity.getResources();
        int w = res.getDimensionPixelOffset(R.dimen.thumb_width);
        int h = res.getDimensionPixelOffset(R.dimen.thumb_height);
        Bitmap BitmapOrg = BitmapFactory.decodeResource(res, resId);
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapOrg, w, h, true);
        return new BitmapDrawable(res, bitmap);
    }
}
