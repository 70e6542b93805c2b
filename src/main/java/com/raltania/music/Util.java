/*
 * Static helpers shared by the player. They hold integer codes for repeat mode and playback state,
 * a file existence check, and human-readable size and duration formatting. They also rewrite paths
 * between /storage and /mnt/media_rw on releases before Android 11 (API 30) and extract a file
 * name from a path.
 */
package com.raltania.music;

import android.os.Build;

import java.io.File;
import java.text.MessageFormat;

public class Util {
	public static final int LOOP_NONE = 0;
	public static final int LOOP_ONE = 1;
	public static final int LOOP_ALL = 2;
	public static final int LOOP_SHUFFLE = 3;
	public static final int STOP = 0;
	public static final int PAUSE = 2;
	public static final int PLAY = 1;
	/**
	 * EXIT and SWITCH share the value 3, as does LOOP_SHUFFLE, so these codes can only be compared
	 * within their own group.
	 */
	public static final int EXIT = 3;
	public static final int SWITCH = 3;
	
	
    /**
     * Returns false when the path is missing or when building or checking the File throws, for
     * example new File(null) raising NullPointerException.
     */
    public static boolean fileIsExists(String path) {
        try {
            File f = new File(path);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
	
	//文件大小转换	
	public static String getSizeFormatValue(long size) {
		
		final long GB = 1024 * 1024 *1024;// 定义GB的计算常量
		final long MB = 1024*1024;// 定义MB的计算常量
		final long KB = 1024;// 定义KB的计算常量
		
		// KB and MB values above 100 drop the decimal, e.g. 1536 bytes gives "1.5 KB" and 153600
		// bytes gives "150 KB".
		if (size < KB) 
			return String.format("%d B", size);
		else if (size < MB) 
			return String.format((float) size / KB > 100 ? "%.0f KB" : "%.1f KB", (float) size / KB);
		else if (size < GB) 
			return String.format((float) size / MB > 100 ? "%.0f MB" : "%.1f MB", (float) size / MB);
		else 
			return String.format("%.1f GB", (float) size / GB);
	}	

	// 计算歌曲时间
	public static String getTimeFormatValue(long time) {
		// Hours appear only from 3600000 ms up, e.g. 3725000 ms gives "01:02:05" while 125000 ms
		// gives "02:05".
		if((time/1000/60/60) > 0)
		{
			return MessageFormat.format(
					"{0,number,00}:{1,number,00}:{2,number,00}",
					time / 1000 / 60 / 60,
					time / 1000 / 60 % 60 , 
					time / 1000 % 60
					);
		}
		else
		{
			return MessageFormat.format(
					"{0,number,00}:{1,number,00}",
					time / 1000 / 60 % 60 , 
					time / 1000 % 60
					);
		}
	}
	
	
	//------------------------------------------------------
	// 增加一些安卓11 的兼容
	//------------------------------------------------------

	// path 必须是全路径,只替换第一次找到的.
	private static final String STORAGE_REGEX="^/storage";
	private static final String STORAGE_PATH="/storage";
	private static final String MNT_REGEX="^/mnt/media_rw";
	private static final String MNT_PATH="/mnt/media_rw";

	/**
	 * Below API 30 only a leading /storage is replaced, e.g. /storage/usb0/a.mp3 becomes
	 * /mnt/media_rw/usb0/a.mp3; on API 30 and later the path is returned unchanged.
	 */
	public static String convertStorageToMnt(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return path;
		} else {
			return path.replaceFirst(STORAGE_REGEX, MNT_PATH);
		}
	}

	public static String convertMntToStorage(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return path;
		} else {
			return path.replaceFirst(MNT_REGEX, STORAGE_PATH);
		}
	}

	/**
	 * Returns the text after the last slash, or an empty string when there is no slash, even for a
	 * bare file name.
	 */
	public static String getNameFromFilepath(String filepath) {
		int pos = filepath.lastIndexOf('/');
		if (pos != -1) {
			return filepath.substring(pos + 1);
		}
		return "";
	}

}
