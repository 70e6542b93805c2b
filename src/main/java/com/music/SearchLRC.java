/*
 * Fetches lyrics for one title and singer from one of two web services and saves them beside an
 * audio file with an .lrc extension. FetchLRC is the entry point: it derives the target path,
 * calls GecimiLrcDown or Baidu_LrcDown according to the service given to the constructor, and
 * writes any non-empty result with writeToFile. Each download method first runs a search request,
 * extracts the address of a lyric file from it, then downloads that file and returns its lines
 * joined with CRLF, or null. All network work is blocking, so on Android FetchLRC must not run on
 * the main thread.
 */
package com.music;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLRC
{
	private final static String TAG = "SearchLRC";
	/**
	 * Any value other than SERVICE_GECIMI makes FetchLRC use Baidu_LrcDown.
	 */
	private int mService = SERVICE_BAIDU;
	private String mMusicTitle = null;
	private String mMusicSinger = null;
	public final static int SERVICE_BAIDU = 0;
	public final static int SERVICE_GECIMI = 1;
	public SearchLRC(String title,String singer,int service)
	{
		mService = service;
		mMusicTitle = title;
		mMusicSinger = singer;
	}
	
	/**
	 * Returns null when title or singer is null or the title is empty. A "<unknown>" singer is
	 * left out of the path. Title and singer are encoded as path segments, a space as %20.
	 */
	private String GecimiLrcDown() throws IOException
	{
		if (mMusicTitle == null || mMusicSinger == null)
		{
			return null;
		}
		
		if(mMusicTitle.length()==0)
		{
			return null;
		}
		String strUrl;
		if("<unknown>".equals(mMusicSinger))
		{
			strUrl = "http://geci.me/api/lyric/" + pathSegment(mMusicTitle);
		}
		else
		{
			strUrl = "http://geci.me/api/lyric/" + pathSegment(mMusicTitle)  + "/" + pathSegment(mMusicSinger);
		}
		Log.i(TAG, "GECIMI_strUrl:"+strUrl);
		URL urlInst = new URL(strUrl);  

		URLConnection urlCon = urlInst.openConnection();  
		// The search response is read in the platform default charset and its lines are joined
		// with no separator before JSON parsing.
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));  
		StringBuffer sb = new StringBuffer();  
		String tmp = "";
		String geciURL = null;

		while((tmp = reader.readLine())!=null){  
			sb.append(tmp);  
		}  
		reader.close();

		try {
			JSONObject JSON = new JSONObject(sb.toString());
			JSONArray results = JSON.getJSONArray("result");
			// Each pass overwrites geciURL, so the last entry's "lrc" value wins; an empty array
			// or a parse error leaves it null and the method returns null.
			for (int i = 0; i < results.length(); i ++) {
				geciURL = results.getJSONObject(i).getString("lrc");
			}
		} catch (JSONException e) {
		}

		Log.i(TAG, "GECIMI_geciURL:"+geciURL);
		String lrc = null;
		if(geciURL!=null)
		{
			BufferedReader receive = null;
			try{  
				URL url= new URL(geciURL);  
				URLConnection conn=url.openConnection();  
				// The lyric file is decoded as UTF-8 and each line gets a CRLF ending.
				receive = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));  
				StringBuilder stringBuilder = new StringBuilder();  
				String pageLine;  
				while ((pageLine = receive.readLine()) != null)  
				{  
					stringBuilder.append(pageLine+"\r\n");  
				}  
				lrc = stringBuilder.toString();
				if(lrc!=null && lrc.length()>0){
					Log.i(TAG, "get lrc finish!");
				}
				receive.close();  
			}catch(Exception err){  
				// Any failure while downloading the lyric file returns null, so FetchLRC writes
				// nothing.
				if (receive != null) receive.close();
				return null;  
			}
		}
		return lrc;
	}
	
	private String Baidu_LrcDown() throws IOException
	{
		// Unlike the other service, this one needs a known singer.
		if (mMusicTitle == null || mMusicSinger == null || (mMusicSinger.equals("<unknown>")))
		{
			return null;
		}

		if(mMusicTitle.length()==0)
		{
			return null;
		}

		// URLEncoder later encodes each '+' as %2B, so a title "a b" is sent as a%2Bb.
		mMusicTitle = mMusicTitle.replace(' ','+');
		mMusicSinger = mMusicSinger.replace(' ','+');
		//百度音乐搜索库
		//接口null null 歌名 歌手 null null 指表示精确搜索
		String strUrl = "http://box.zhangmen.baidu.com/x?op=12&count=1&title=" + URLEncoder.encode(mMusicTitle)+"$$"+URLEncoder.encode(mMusicSinger)+"$$$$";
		Log.i(TAG, "BADIDU_strUrl:"+strUrl);
		URL urlInst;
		String geciURL = null;
		BufferedReader br = null;
		try {  
			urlInst = new URL(strUrl);  
			URLConnection urlCon = urlInst.openConnection();  
			InputStreamReader isr = new InputStreamReader(urlCon.getInputStream());  
			br = new BufferedReader(isr);  
			String line;
			while((line = br.readLine()) != null)
			{
				// Only the first line containing an lrcid tag is used; 7 is the length of
				// "<lrcid>". For <lrcid>12345</lrcid> the id is 12345 and the file path becomes
				// 123/12345.lrc.
				int begin = line.indexOf("<lrcid>");
				if(begin != -1)
				{
					int end = line.indexOf("</lrcid>",begin);
					String strid = line.substring(begin + 7, end);
					int num = Integer.parseInt(strid);
					geciURL = "http://box.zhangmen.baidu.com/bdlrc/"+ num / 100 + "/"+ num +".lrc";
					break;
				}    
			}
			br.close();
		} catch (Exception e) {  
			e.printStackTrace();  
			if (br != null) br.close();
		}  

		Log.i(TAG, "BAIDU_geciURL:"+geciURL);
		String lrc = null;
		if(geciURL!=null)
		{
			BufferedReader receive = null;
			try{  
				URL url= new URL(geciURL);  
				URLConnection conn=url.openConnection();  
				// This service's lyric files are decoded as GB2312.
				receive = new BufferedReader(new InputStreamReader(conn.getInputStream(),"GB2312"));  
				StringBuilder stringBuilder = new StringBuilder();  
				String pageLine;  
				while ((pageLine = receive.readLine()) != null)  
				{  
					stringBuilder.append(pageLine+"\r\n");  
				}  
				lrc = stringBuilder.toString();
				if(lrc!=null && lrc.length()>0){
					Log.i(TAG, "get lrc finish!");
				}
				receive.close();  
			}catch(Exception err){  
				if (receive != null) receive.close();
				return null;  
			}
		}
		return lrc;
	}
		
	private int writeToFile(File file,String buffer) throws IOException
	{
		// false means an existing .lrc file is overwritten, not appended to.
		FileWriter writer = new FileWriter(file, false);
		try {
			writer.write(buffer);           
		} catch(Exception e) {
			// The 1 or 0 returned here is FetchLRC's own result.
			return 0;
		} finally {
			writer.close();
		}
		return 1;
	}
	
	/**
	 * Returns 0 when the file name has no dot or no lyrics were downloaded.
	 */
	public int FetchLRC(String savepath) throws IOException
	{
		String lrc;
		int index = savepath.lastIndexOf(".");
		// The dot must follow the last '/', so "/sd/song.mp3" becomes "/sd/song.lrc" while
		// "/sd/a.b/song" (dot at 5, slash at 7) returns 0.
		if (index <= savepath.lastIndexOf("/"))
			return 0;

		String pathName = savepath.substring(0, index) + ".lrc";
		File f = new File(pathName);
		if (mService == SERVICE_GECIMI)
			lrc = GecimiLrcDown();
		else
			lrc = Baidu_LrcDown();

		if(lrc!=null && lrc.length()>0)
		{
			return writeToFile(f,lrc);
        }
		return 0;		
	}

	private static String pathSegment(String s) throws IOException
	{
		// Form encoding turns a space into '+'; replacing it yields %20 for a path, e.g. "My Song"
		// becomes My%20Song. A literal '+' is already %2B and is unaffected.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
