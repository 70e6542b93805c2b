package com.music;

/**
 * Holder for one track's metadata, with public fields set by callers.
 */
public class Mp3Info 
{
    public long id;//歌曲文件ID
	public String title;//歌曲名
	public String artist;//艺术家名
	public String album;
	public long album_id;//album id标记
	public int duration;//歌曲时长
	public long size;
	public String url;
}
