/*
 * Declares what every music player screen must provide: setup, the layout and the view that
 * receives touches, and update calls that push playback state (index, title, album, artist,
 * lyrics, position, play/pause, mute, repeat, equalizer) and list, folder and search contents into
 * the screen. It also declares queries for menu and search visibility and back handling.
 * Subclasses share the activity through the protected field.
 */
package com.raltania.music;

import android.graphics.Bitmap;
import android.view.View;

import com.music.LrcProcess;

import java.util.ArrayList;
import java.util.List;

public abstract class UiBase {

	/**
	 * Activity reference for subclasses; this class never assigns it.
	 */
	protected MainActivity mActivity;
	
	public abstract void init();
	public abstract View getTouchView();
	public abstract int getLayout();
	
	public abstract void updatePlayIndex(int current, int mode);
	public abstract void updateTitle(String title);
	public abstract void updateAlbum(String album);
	public abstract void updateArtist(String artist);
	
	public abstract void updateLrcList(List<LrcProcess.LrcContent> list);
	public abstract void updateLrcIndex(int index);
	public abstract void updateVisualizerSession(int sessionId);
	public abstract void updatePlayPause(boolean playing);
	
	public abstract void updatePosition(int currentMseconds, int totalSeconds);
	public abstract void setCollectState(boolean res);
	public abstract void setmute(boolean res);
	
	public abstract void updateDevList(String path);
	public abstract void updatePlayList();
	public abstract void updateRepeat(int mode);
	public abstract void updateEq(int gain);
	public abstract void setMenuShow();
	public abstract boolean isMenuShowing();
	public abstract void showBusyProgress(boolean show);
	public abstract void setMusicListVisibility(boolean visiable);
	
	public abstract void setSearchLayoutVisibility(boolean visiable);
	public abstract int  getSearchLayoutVisibility();
	public abstract void updataMp3info(String Mp3InfoTitle, String Mp3InfoAlbumAndSize, Bitmap bitmap);
	public abstract void updateFolderList(int mode);
	public abstract void FreshGridFile(ArrayList<String> list);
	public abstract void updateSearchData();
	public abstract boolean back();
	public abstract void setAlumbAnimal(int value);
	
}
