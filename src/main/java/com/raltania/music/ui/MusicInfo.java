package com.raltania.music.ui;

/**
 * Holds a single string: a track's path in the playlist.
 */
public class MusicInfo {
	 private String musicInfo;

     public String getMusicInfo(){
         return musicInfo;
     }
   
     public void setMusicInfo(String musicInfo){
         this.musicInfo = musicInfo;
     }
    
}
