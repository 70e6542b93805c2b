/*
 * Plays a list of audio file paths through one MediaPlayer and reports what it is doing to
 * MainActivity and, from the default display, by broadcast. Play, pause, stop, skip and seek
 * requests set currentCmd and post stopRunnable on a shared Handler. stopRunnable mutes the player
 * and then pauses, stops or releases it. A switch builds a new MediaPlayer and prepares it
 * asynchronously, and onPrepared starts it and fades the volume up with startRunnable. The fields
 * vol, currentCmd, mPlayer and mPlayerPrepareComplete are read and written by all of these paths
 * and by the player and receiver callbacks. Connectivity changes and track changes schedule a
 * lyric lookup on a separate thread.
 */
package com.raltania.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import com.music.Mp3Info;
import com.music.Mp3InfoUtil;
import com.music.SearchLRC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each MediaPlayer created in sStart uses this object as its prepared, completion and error
 * listener.
 */
public class MusicServer implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener {
	private static final String TAG="MusicServer";
	private static final String MSG_UPDATEMUSICTITLE="com.raltania.updatemusictitle";
	public static final String 	WIDGET_PLAYINFO		=	"hct.music.info";
	public static final String 	WIDGET_PLAYSTOP		=	"hct.music.stop";
	public static final String 	WIDGET_PLAYPAUSE	=	"hct.music.playpause";
	public static final String 	WIDGET_PLAYLAST		=	"hct.music.last";
	public static final String 	WIDGET_PLAYNEXT		=	"hct.music.next";
	

	/**
	 * This is the delay in milliseconds between volume steps and before queued commands run. A
	 * fade from 0 to 15 takes 15 steps, about 45 ms plus Handler latency.
	 */
	private static final int FADE_DELAY=3;
	private AudioManager mAudioManager;
	/**
	 * Volume step from 0 to 15, turned into gain by volume(). sStart also uses it as the delay
	 * before stopRunnable runs.
	 */
	private int vol = 15;
	/**
	 * Pending command, with -1 meaning none. stopRunnable acts on it and clears it. sStart,
	 * onPrepared and sSendTimeInfo also read it.
	 */
	private int currentCmd = -1;
	public MediaPlayer mPlayer = null;
	/**
	 * This flag is set false only when a new player is created, so it can stay true after a
	 * release. Readers therefore also check that mPlayer is non-null.
	 */
	private boolean mPlayerPrepareComplete = false;
	private MainActivity mActivity;
	/**
	 * Index into music_list of the current track, or -1. It is not range-checked when set, and
	 * sSendTitleInfo treats an out-of-range value as no track.
	 */
	private int selItem = -1;
	private String selPath = null;
	private String _title = null;
	private List<String> music_list = new ArrayList<String>();
	private int LoopMode = Util.LOOP_NONE;
	private int StyleMode = 0;
	/**
	 * Counts consecutive failed tracks. onPrepared resets it.
	 */
	private int mErrorcnt = 0;
	/**
	 * True after a forward move, false after sPrev. PlayerErrorEvent uses it to choose which way
	 * to skip.
	 */
	private boolean mPlayDirection = true;
	/**
	 * Set by end(). Every player callback returns immediately once it is true.
	 */
	private boolean mExit = false;

	public static final String MUSIC_REPORT = "com.raltania.music.report";
	public static final String MUSIC_TYPE = "type";
	public static final String MUSIC_VALUE = "value";
	public static final String MUSICSTATE = "music.state";
	public static final String MUSICTITLE = "music.title";
	public static final String MUSICTIME = "music.time";
	public static final String MUSICARTIST = "music.artist";
	public static final String MUSICALBUM = "music.album";
	public static final String MUSICALUMB = "music.alumb";
	public static final String MUSICINDEX = "music.idx";
	/**
	 * onPrepared applies this value only when it is nonzero and then clears it, so a pending seek
	 * to 0 does nothing.
	 */
	private int mSeekWhenPrepared;

	private boolean mNetworkAvailable=false;
	public boolean focusGainFlag=false;
	/**
	 * Message 1 is the once-a-second time tick, 2 restarts the fade-in after a seek, 3 starts a
	 * lyric download, and 4 tells the activity to reload lyrics.
	 */
	private Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1) {
				if(mPlayer!=null && mPlayerPrepareComplete && mPlayer.isPlaying())
					sSendTimeInfo();
				// The tick reposts itself even while paused and only reports while playing. It
				// ends only through removeMessages(1) in the STOP path or in end().
				mHandler.sendEmptyMessageDelayed(1, 1000);
			} else if(msg.what==2) {
				mHandler.postDelayed(startRunnable,FADE_DELAY);
			} else if(msg.what==3) {
				DownMusicLrc();
			} else if(msg.what==4) {
				mActivity.onUpdataLrc();
			}
		}
	};
	/**
	 * Raises vol by one step per run and reposts itself every FADE_DELAY ms. For example, from 0
	 * it runs 15 times and stops reposting once vol reaches 15, when the activity gets PLAY.
	 */
	private Runnable startRunnable=new Runnable() {
		@Override
		public void run() {
			vol++;
			if(vol >= 15){
				vol = 15;
				mActivity.onAlumbAnimal(Util.PLAY);
			}else
				mHandler.postDelayed(startRunnable,FADE_DELAY);
			// This is applied after the clamp, so the last run sets full gain.
			volume(vol);
		}
	};
	/**
	 * Carries out the command queued in currentCmd once the volume is zero. PAUSE pauses, STOP stops
	 * and releases, and SWITCH releases and starts the selected track. currentCmd returns to -1
	 * afterwards.
	 */
	private Runnable stopRunnable=new Runnable() {
		@Override
		public void run() {
			// The volume drops to 0 in one step rather than fading, and the next fade-in starts
			// from here.
			vol = 0;
			volume(vol);
			if(vol == 0){
				if(currentCmd == Util.PAUSE){
					mPlayer.pause();
					sSendStateInfo(Util.PAUSE);
					mActivity.onAlumbAnimal(Util.PAUSE);
				}else if(currentCmd == Util.STOP){
					if(mPlayer!=null)
					{
						mPlayer.stop();
					}
					// Only a stop ends the time tick. After a pause the tick keeps running but
					// sends nothing.
					mHandler.removeMessages(1);
					// A session id of 0 tells the activity there is no active audio session.
					sSendSessionInfo(0);
					if(mPlayer!=null)
					{
						mPlayer.release();
					}
					mPlayer = null;
					sSendStateInfo(Util.STOP);
					mActivity.onAlumbAnimal(Util.STOP);
				}else if(currentCmd == Util.SWITCH){
					if(mPlayer!=null)
					{
						mPlayer.stop();
					}
					sSendSessionInfo(0);
					if(mPlayer!=null)
					{
						mPlayer.release();
					}
					mPlayer = null;
					// currentCmd is still SWITCH during this call, which is why it is cleared only
					// afterwards.
					sPlayPause();
				}
				currentCmd = -1;
			}
		}
	};
	/**
	 * Refreshes mNetworkAvailable on every connectivity broadcast and schedules a lyric check when
	 * any network is connected.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mNetworkAvailable=isNetworkAvailable(context);
			if (mNetworkAvailable) {
				CheckLrc();
			}
		}
	};

	public MusicServer(MainActivity activity) {
		mActivity = activity;
		init();
	}
	
	/**
	 * Requests transient focus and then full focus, and only the second result decides the return
	 * value. A refusal returns false but leaves focusGainFlag as it was.
	 */
	protected boolean focusRequest() {
		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		int reg=mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED==reg) {
			focusGainFlag=true;
			return true;
		}
		return false;
	}
	
	protected void focusAbandon() {
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		focusGainFlag=false;
	}
	
	public void playpause() {
		sPlayPause();
	}

	public void stop() {
		sStop();
	}

	/**
	 * Returns 0 until the current player has been prepared, so callers never query a player that
	 * is still preparing.
	 */
	public int getDuration() {
		int duration = 0;
		if(mPlayer != null && mPlayerPrepareComplete){
			duration = mPlayer.getDuration();
		}
		return duration;
	}

	public int getCurrentPosition() {
		int current = 0;
		if(mPlayer != null && mPlayerPrepareComplete){
			current = mPlayer.getCurrentPosition();
		}
		return current;
	}

	/**
	 * When prepared, it mutes, seeks, starts playback even from pause, fades back in and reports
	 * PLAY. Otherwise it stores the position for onPrepared.
	 */
	public void seekTo(int current) {
		if (mPlayer != null && mPlayerPrepareComplete) {
			mHandler.removeCallbacks(startRunnable);
			focusRequest();
			vol = 0;
			volume(vol);
			mPlayer.seekTo(current);
			mPlayer.start();
			mHandler.postDelayed(startRunnable,FADE_DELAY);
			sSendStateInfo(Util.PLAY);
			mHandler.removeMessages(2);
			// Half a second after the seek, message 2 posts one more fade-in. If vol has already
			// reached 15, that run only clamps and reports PLAY again.
			mHandler.sendEmptyMessageDelayed(2,500);
		} else {
			mSeekWhenPrepared = current;
		}
	}

	public int getItem() {
		return selItem;
	}

	/**
	 * Sets the index without a bounds check and switches tracks forward.
	 */
	public void setItem(int sel) {
		selItem = sel;
		mPlayDirection = true;
		sSwitch();
	}

	/**
	 * Replaces the list and stops playback. setList2 replaces the list without stopping, so
	 * selItem then points at the same index in the new list.
	 */
	public void setList(List<String> list) {
		music_list.clear();
		music_list.addAll(list);
		sStop();
	}

	public void setList2(List<String> list) {
		music_list.clear();
		music_list.addAll(list);
	}

	/**
	 * Returns the live list, so changes the caller makes affect navigation here.
	 */
	public List<String> getList() {
		return music_list;
	}

	public String getTitle() {
		return _title;
	}

	public void setloopMode(int mode) {
		LoopMode = mode;
	}

	public int getloopMode() {
		return LoopMode;
	}

	public void setstyleMode(int mode) {
		StyleMode = mode;
	}

	public int getstyleMode() {
		return StyleMode;
	}

	public void playnext() {
		if(LoopMode == Util.LOOP_SHUFFLE)
			sShuffle();
		else
			sNext();
	}

	public void playlast() {
		if(LoopMode == Util.LOOP_SHUFFLE)
			sShuffle();
		else
			sPrev();
	}

	public void playinit() {

	}

	/**
	 * Returns STOP with no player, PLAY while playing, and PAUSE when paused or still preparing.
	 */
	public int getplaystate() {
		int state = Util.STOP;
		if(mPlayer == null)
		{
			state = Util.STOP;
		}else {
			if(!mPlayerPrepareComplete)
			{
				state = Util.PAUSE;
			}else {
				if(mPlayer.isPlaying())
					state = Util.PLAY;
				else
					state = Util.PAUSE;
			}
		}
		return state;
	}

	public void updateWidget() {

	}
	/**
	 * Returns 0 until the player has been prepared, which is the same value sSendSessionInfo sends
	 * for no session.
	 */
	public  int getAudioSessionId() {
		int Id = 0;
		if(mPlayer != null && mPlayerPrepareComplete){
			Id = mPlayer.getAudioSessionId();
		}
		return Id;
	}

	/**
	 * The activity is also asked to refresh its favourite state each time the play state is
	 * reported.
	 */
	private void sSendStateInfo(int state) {
		// Broadcasts go out only from the default display; the local callbacks always run.
		if(mActivity.getDisplay().getDisplayId()<=Display.DEFAULT_DISPLAY) {
			Intent intent = new Intent(MUSIC_REPORT);
			intent.putExtra(MUSIC_TYPE, MUSICSTATE);
			intent.putExtra(MUSIC_VALUE, state);
			mActivity.sendBroadcast(intent);
		}
		mActivity.onState(state);
		mActivity.setMusicCollect();
	}

	/**
	 * Sets selPath, which setPlayUrl and the lyric lookup then use. The title is the last path
	 * segment, for example "/sdcard/a/b.mp3" gives "b.mp3". A missing file keeps selPath but
	 * reports the error string with index -1.
	 */
	private void sSendTitleInfo() {
		int idx=-1;
		if (music_list != null && music_list.size() > 0 && selItem < music_list.size() && selItem >= 0) {
			selPath = music_list.get(selItem);
			if(fileIsExists(selPath))
			{
				_title = selPath.substring(selPath.lastIndexOf('/')+1);
				idx=selItem;
			} else {
				_title = mActivity.getString(R.string.erropath);
			}
		}
		else {
			selPath=null;
			_title = null;
		}
		if(mActivity.getDisplay().getDisplayId()<=Display.DEFAULT_DISPLAY) {
			Intent intent = new Intent(MUSIC_REPORT);
			intent.putExtra(MUSIC_TYPE, MUSICTITLE);
			intent.putExtra(MUSIC_VALUE, _title);
			mActivity.sendBroadcast(intent);
			intent = new Intent(MUSIC_REPORT);
			intent.putExtra(MUSIC_TYPE, MUSICINDEX);
			intent.putExtra(MUSIC_VALUE, idx);
			mActivity.sendBroadcast(intent);
		}
		mActivity.onIndex(idx, _title);
	}
	private void sSendTimeInfo() {
		int current=0;
		int duration=0;
		// while stopping, zero times are reported; while switching, nothing is reported
		if(currentCmd==Util.STOP) {
		} else if(currentCmd!=Util.SWITCH && mPlayer!=null && mPlayerPrepareComplete) {
			current=mPlayer.getCurrentPosition();
			duration=mPlayer.getDuration();
		} else return;

		if(mActivity.getDisplay().getDisplayId()<=Display.DEFAULT_DISPLAY) {
			Intent intent = new Intent(MUSIC_REPORT);
			intent.putExtra(MUSIC_TYPE, MUSICTIME);
			// Both values are in milliseconds and travel together as one int array.
			intent.putExtra(MUSIC_VALUE, new int[]{current, duration});
			mActivity.sendBroadcast(intent);
		}
		mActivity.onTime(current, duration);
	}
	private void sSendSessionInfo(int id) {
		mActivity.onSession(id);
	}
	/**
	 * The index wraps around. With 5 tracks, 4 becomes (5+5)%5 = 0, and in sPrev 0 becomes
	 * (-1+5)%5 = 4. An index of -1 moves forward to 0.
	 */
	private void sNext() {
		if(music_list.size()<=0)return;
		selItem++;
		selItem = (selItem + music_list.size()) % music_list.size();
		mPlayDirection = true;
		sSwitch();
	}
	private void sPrev() {
		if(music_list.size()<=0)return;
		selItem--;
		selItem = (selItem + music_list.size()) % music_list.size();
		mPlayDirection = false;
		sSwitch();
	}
	/**
	 * May pick the current track again. With an empty list it picks 0, and sSendTitleInfo then
	 * clears selPath, so nothing is loaded.
	 */
	private void sShuffle() {
		selItem = getRandomIndex(music_list.size());
		mPlayDirection = true;
		sSwitch();
	}
	
	/**
	 * Truncates a random double in [0,1) times end, so an end of 10 gives 0 to 9.
	 */
	protected int getRandomIndex(int end) {
		return (int)(Math.random()*end);
	}
	
	private void setPlayUrl() {
		if(selPath!=null) {
			if(mPlayer!=null) {
				try {
					mPlayer.setDataSource(selPath);
					mPlayer.prepareAsync();
				} catch (Exception e) {
					// Reported as MEDIA_ERROR_UNKNOWN, so onError shows the bad-path message
					// before skipping.
					onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					return;
				}
				// Schedules a lyric lookup for the path that was just set.
				CheckLrc();
			}
		}
	}
	
	/**
	 * Runs in two passes. With currentCmd below 1 it only schedules a switch. stopRunnable then
	 * releases any player and calls sPlayPause, which comes back here with currentCmd SWITCH and
	 * builds the new player.
	 */
	private void sStart() {
		if(currentCmd<1) {
			mHandler.removeCallbacks(startRunnable);
			mHandler.removeCallbacks(stopRunnable);
			currentCmd = Util.SWITCH;
			// The delay equals vol, so the switch waits up to 15 ms at full volume and runs at
			// once when muted.
			mHandler.postDelayed(stopRunnable,vol);
		} else {
			// This must come first because it sets selPath, which setPlayUrl reads.
			sSendTitleInfo();
			focusRequest();
			volume(0);
			if(mPlayer != null)
			{
				mPlayer.release();
			}
			mPlayer =new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayerPrepareComplete = false;
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			setPlayUrl();
			// Takes the major number of the release string, so "9" gives 9 and "12.1" gives 12.
			// volume() checks it the same way, so gain changes are applied only below major
			// version 10.
			String[] sdkvs = Build.VERSION.RELEASE.split("\\.");
			if(Integer.valueOf(sdkvs[0])<10)
			{
				if(mPlayer!=null)mPlayer.setVolume(0, 0);
			}
		}
	}
	/**
	 * With no player it starts one. While playing, it queues a pause behind the fade delay and
	 * reports PAUSE at once. Otherwise it resumes and fades in.
	 */
	private void sPlayPause() {
		if(mPlayer==null) {
			sStart();
		}else if(mPlayer.isPlaying()) {
			currentCmd = Util.PAUSE;
			mHandler.removeCallbacks(startRunnable);
			mHandler.removeCallbacks(stopRunnable);
			mHandler.postDelayed(stopRunnable,FADE_DELAY);
			sSendStateInfo(Util.PAUSE);
		} else {
			mHandler.removeCallbacks(startRunnable);
			mHandler.removeCallbacks(stopRunnable);
			focusRequest();
			mPlayer.start();
			mHandler.postDelayed(startRunnable,FADE_DELAY);
			sSendStateInfo(Util.PLAY);
		}
	}
	/**
	 * Does nothing when there is no player. Otherwise stopRunnable stops and releases it after
	 * FADE_DELAY.
	 */
	private void sStop() {
		if(mPlayer != null)
		{
			mHandler.removeCallbacks(startRunnable);
			mHandler.removeCallbacks(stopRunnable);
			currentCmd = Util.STOP;
			mHandler.postDelayed(stopRunnable,FADE_DELAY);
		}
	}

	/**
	 * With a player, it queues a release-and-restart. Without one, it goes through sPlayPause to
	 * sStart.
	 */
	private void sSwitch() {
		if(mPlayer != null)
		{
			mHandler.removeCallbacks(startRunnable);
			mHandler.removeCallbacks(stopRunnable);
			currentCmd = Util.SWITCH;
			mHandler.postDelayed(stopRunnable,FADE_DELAY);
		}else {
			sPlayPause();
		}
	}
	/**
	 * Gain is 1/1.4^(15-vol). So 15 gives 1.0, 14 gives about 0.714 and 1 gives about 1/111, or
	 * 0.009, while 0 gives exactly 0.
	 */
	private void volume(int vol) {
		if(mPlayer == null || !mPlayerPrepareComplete){
			return;
		}
		float vo=(vol==0)?0:(1.0f/(float) Math.pow(1.4f, 15-vol));
		String[] sdkvs = Build.VERSION.RELEASE.split("\\.");
		if(Integer.valueOf(sdkvs[0])<10)
		{
			if(mPlayer!=null)mPlayer.setVolume(vo, vo);
		}
	}
	
	/**
	 * Returns false for a missing file and for any exception, such as a null path that File
	 * rejects.
	 */
	public boolean fileIsExists(String path){
		boolean flag = false;
		try
		{
			File f=new File(path);
			if(!f.exists())
			{
				return false;
			}
			flag = true;
		}
		catch (Exception e) 
		{
			return false;
		}
		return flag;
	}
	/**
	 * The constructor calls this. end() undoes both registrations.
	 */
	public void init() {
		mAudioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WIDGET_PLAYSTOP);
		filter.addAction(WIDGET_PLAYPAUSE);
		filter.addAction(WIDGET_PLAYLAST);
		filter.addAction(WIDGET_PLAYNEXT);
		filter.addAction(WIDGET_PLAYINFO);
		filter.addAction(MSG_UPDATEMUSICTITLE);
		mActivity.registerReceiver(appWidgetReceiver, filter);

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mActivity.registerReceiver(mNetworkStateReceiver, filter);
		mNetworkAvailable=isNetworkAvailable(mActivity);
	}

	/**
	 * mExit makes a second call skip unregistering, which would throw for receivers that are no
	 * longer registered. Because the stop is only posted, stopRunnable still runs after mExit is
	 * set.
	 */
	public void end() {
		focusAbandon();
		mHandler.removeMessages(1);
		if(!mExit){
			mActivity.unregisterReceiver(appWidgetReceiver);
			mActivity.unregisterReceiver(mNetworkStateReceiver);
			sStop();
		}
		mExit = true;
		
	}
	public boolean isExit() {
		return mExit;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mExit)return;
		mPlayerPrepareComplete = true;
		mErrorcnt = 0;
		try {
		    // Tells the activity the new player's session id. A failure here is ignored so that
		    // playback still starts.
		    sSendSessionInfo(mPlayer.getAudioSessionId());
		} catch (Exception e) {
		}
		mHandler.removeCallbacks(stopRunnable);
		mHandler.removeCallbacks(startRunnable);
		// currentCmd PAUSE here means a pause was queued before preparation finished, as with the
		// wrap to the first track at the end of the list. The track is then loaded but not started.
		if(currentCmd==Util.PAUSE) {
			currentCmd = -1;
			mActivity.onAlumbAnimal(Util.STOP);
		}else {
			mActivity.onAlumbAnimal(3);
			if (mSeekWhenPrepared!=0) {
				mPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared=0;
			}
			// Focus is requested before start so the new track does not begin without it.
			focusRequest();
			mPlayer.start();
			mHandler.postDelayed(startRunnable,FADE_DELAY);
			currentCmd = Util.PLAY;
		}
		// A queued pause leaves currentCmd at -1 and is reported as PAUSE.
		sSendStateInfo(currentCmd == -1 ? Util.PAUSE : currentCmd);
		sSendTimeInfo();
		// Restarts the time tick at once so the next report does not wait up to a second.
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessage(1);
	}
	/**
	 * Releases the finished player first, so every branch below begins with mPlayer null.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(mExit)return;
		if (mPlayer != null) {
			sSendSessionInfo(0);
			mPlayer.release();
			mPlayer = null;
			mActivity.onAlumbAnimal(Util.STOP);
		}
		// LOOP_NONE plays the list once, then loads the first track paused. LOOP_ALL wraps around.
		// LOOP_ONE replays the same track, because sPlayPause with no player calls sStart.
		// LOOP_SHUFFLE shuffles.
		if(LoopMode == Util.LOOP_NONE){
			if(selItem>=music_list.size()-1) {
				sSendStateInfo(Util.STOP);
				// With the player already released, sStart is called directly instead of queuing a
				// fade-out through sSwitch.
				selItem=0;
				currentCmd = Util.PAUSE;
				sStart();
			}else {
				sNext();
			}
		}else if(LoopMode == Util.LOOP_ALL){
			sNext();
		}else if(LoopMode == Util.LOOP_ONE){
			sPlayPause();
		}else if(LoopMode == Util.LOOP_SHUFFLE){
			sShuffle();
		}
	}
	/**
	 * A server-died error only resets the player and does not move on. Every other error releases
	 * the player and skips through PlayerErrorEvent.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mExit)return false;
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			mPlayer.reset();
		} else {
			if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN) mActivity.ShowMsg(mActivity.getString(R.string.erropath));
			PlayerErrorEvent();
		}
		return false;
	}

	/**
	 * Sends a full snapshot of state, title and index. Time is sent only when a player exists.
	 */
	protected void SendWidgetInitinfo(){
		if(mPlayer == null)
		{
			sSendStateInfo(Util.STOP);
			sSendTitleInfo();
		}else {
			if(mPlayer.isPlaying())
			{
				sSendStateInfo(Util.PLAY);
			}else {
				sSendStateInfo(Util.PAUSE);
			}
			sSendTitleInfo();
			sSendTimeInfo();
		}
	}

	/**
	 * Reads artist and title tags from the file and chooses the lyric service from the UI
	 * language. It returns whatever FetchLRC returns for this path, and IOException reaches the
	 * caller.
	 */
	private int checkdownLrc(String path) throws IOException{
		Mp3Info Mp3Infos=Mp3InfoUtil.getMp3Infos(mActivity, path);
		String singer = Mp3Infos.artist;
		String title=Mp3Infos.title;
		int service = SearchLRC.SERVICE_BAIDU;
		Locale locale =mActivity.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Chinese locales ask the Gecimi service, all others the Baidu one.
		if (language.equals("zh")){
			service = SearchLRC.SERVICE_GECIMI;
		}
		SearchLRC search = new SearchLRC(title, singer, service);
		return search.FetchLRC(path);
	}
	
	/**
	 * The lyric file name replaces the extension, so "/m/a.mp3" becomes "/m/a.lrc". A path without
	 * a dot makes substring throw, and the outer catch swallows that. The lookup runs on a new
	 * thread so network work stays off the Handler's thread.
	 */
	private void DownMusicLrc(){
		try{
			int index = selPath.lastIndexOf(".");
			File f=new File(selPath.substring(0, index) + ".lrc");
			if(!f.exists())
			{
				// Copies the path so that a later track change cannot alter which file the thread
				// looks up.
				final String _path=selPath;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							checkdownLrc(_path);
							// Message 4 is posted whenever checkdownLrc returns without throwing,
							// whatever value it returns.
							mHandler.sendEmptyMessage(4);
						} catch (Exception e) {
							
						}
					}
				}).start();
			}
		}catch (Exception e){
		
		}
	}

	/**
	 * Removes any pending message 3 first, so quick track changes lead to one lookup 300 ms after
	 * the last change.
	 */
	public void CheckLrc(){
		mHandler.removeMessages(3);
		if(mNetworkAvailable == false) return;
		if(music_list.size() == 0) return;
		if(selPath == null || selPath.equals(""))return;
		mHandler.sendEmptyMessageDelayed(3,300);
	}

	/**
	 * Returns true if any network reports CONNECTED, and false if there is no manager or no
	 * network list.
	 */
	private boolean isNetworkAvailable(Context context) { 
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(connManager==null) return false;
	    NetworkInfo[] info = connManager.getAllNetworkInfo();  
	    if (info != null) {  
	        for (int i = 0; i < info.length; i++) {  
	            if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
	                return true;  
	            }  
	        }  
	    }  
	    return false;  
	}

	/**
	 * Stop, play/pause, previous and next swallow their exceptions and then request focus. The
	 * info and title-update actions only send a snapshot and return without touching focus.
	 */
	protected BroadcastReceiver appWidgetReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if(action.equals(WIDGET_PLAYSTOP)) {
				try {
					sStop();
				} catch(Exception e) {
				}
			} else if(action.equals(WIDGET_PLAYPAUSE)) {
				try {
					sPlayPause();
				} catch (Exception e) {
				}
			} else if(action.equals(WIDGET_PLAYLAST)) {
				try {
					playlast();
				} catch (Exception e) {
				}
			} else if(action.equals(WIDGET_PLAYNEXT)) {
				try {
					playnext();
				} catch (Exception e) {
				}
			} else if(action.equals(WIDGET_PLAYINFO)) {
				SendWidgetInitinfo();
				return;
			} else if(action.equals(WIDGET_PLAYINFO)
					|| action.equals(MSG_UPDATEMUSICTITLE)) {
				SendWidgetInitinfo();
				return;
			} else {
				return;
			}
			focusRequest();
		}
	};

	/**
	 * Skips an unplayable track in the direction the user last moved. Once as many tracks in a row
	 * have failed as the list holds, playback is reported as stopped instead of skipping further.
	 */
	private void PlayerErrorEvent() {
		// With 4 tracks, the fourth failure in a row reports STOP. Earlier failures move on in
		// mPlayDirection.
		mErrorcnt++;
		if(mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
		if(mErrorcnt >= music_list.size()) {
			sSendStateInfo(Util.STOP);
		} else {
			if(mPlayDirection == true)
				sNext();
			else
				sPrev();
		}
	}
	
	/**
	 * A duck request is ignored, and a permanent loss closes the activity. A transient loss pauses
	 * playback and marks it for resuming when full focus returns.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener=new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					// Resumes only a pause that a transient loss caused, and only if the prepared
					// player is not already playing.
					if(mPausedByTransientLossOfFocus) {
						mPausedByTransientLossOfFocus=false;
						if(mPlayerPrepareComplete==true && mPlayer!=null && mPlayer.isPlaying()==false)
							sPlayPause();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// Audio focus is lost permanently
					mActivity.finish();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Audio focus has been lost temporarily
					mHandler.removeCallbacks(startRunnable);
					mHandler.removeCallbacks(stopRunnable);
					if(mPlayer!=null && mPlayer.isPlaying()) {
						mPausedByTransientLossOfFocus=true;
						// Pauses through the same currentCmd PAUSE path as a user pause.
						currentCmd = Util.PAUSE;
						mHandler.postDelayed(stopRunnable,FADE_DELAY);
						sSendStateInfo(Util.PAUSE);
					}
					break;
			}
		}
	};
	/**
	 * Set only when a transient focus loss paused playback, and cleared when focus is gained.
	 */
	public boolean mPausedByTransientLossOfFocus;
}
