package com.raltania.music.ui;

/**
 * Holds a single string. The accessors are named differently from the field.
 */
public class MusicInfo {
	 private String number;

     public String getMusicInfo(){
         return number;
     }
   
     public void setMusicInfo(String number){
         this.number = number;
     }
    
}
