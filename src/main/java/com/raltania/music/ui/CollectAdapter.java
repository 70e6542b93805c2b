/*
 * Adapter that shows a list of file paths. Each row gives the name after the last slash plus the
 * album and formatted size that Mp3InfoUtil reports for that path. setDataList replaces the
 * contents without notifying, so callers must call notifyDataSetChanged afterwards. The selected
 * index is stored but getView never reads it.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltania.music.R;
import com.raltania.music.Util;
import com.music.Mp3Info;
import com.music.Mp3InfoUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectAdapter extends BaseAdapter {
	 private LayoutInflater mInflater;
	 private ArrayList<String> mList;
	 private Context mContext;
	 private int selectItem = -1;
	 
	 public CollectAdapter(Context context) {
		 mContext =context;
		 mInflater = LayoutInflater.from(context);
		 mList = new ArrayList<String>();
	 }
	 
	 /**
	  * Copies the entries into the adapter's own list, so later changes to the caller's list are
	  * not seen until this is called again.
	  */
	 public void setDataList(List<String> list){
		 if(mList == null)
			 return;
		 mList.clear();
		 mList.addAll(list);
		 
	 }
     public void setSelectedItem(int selectItem) {
         this.selectItem = selectItem;
     }
     
     public int getSelectedItem() {
    	 return selectItem;
     }

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int index) {
		return mList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View Contentview, ViewGroup parent) {
		String pathstring;
		int slash;
		
		ViewHolder holder;
		if(Contentview == null) {
			// Rows are recycled; the ViewHolder kept in the view's tag saves repeated findViewById
			// lookups on reuse.
			Contentview = mInflater.inflate(R.layout.list_row2, null);
			holder = new ViewHolder();
			holder.collectName= (TextView)Contentview.findViewById(R.id.name);
			holder.collectAlbum= (TextView)Contentview.findViewById(R.id.album);  
			holder.collectsize= (TextView)Contentview.findViewById(R.id.size);
			Contentview.setTag(holder);
		} else {
			holder = (ViewHolder) Contentview.getTag();
		}
		
		pathstring = mList.get(index);
		slash = pathstring.lastIndexOf("/");
		// A path with no slash skips all setText calls, so a recycled row keeps whatever it showed
		// before.
		if(slash != -1) {
			String musicName = pathstring.substring(slash + 1);
			holder.collectName.setText(musicName);
			// The metadata lookup runs on every bind of the row, not once per item.
			updataMp3info(holder.collectAlbum,holder.collectsize,pathstring);
			
		}
		
		return Contentview;
	}
	private class ViewHolder {
		TextView collectName;
		TextView collectAlbum;
		TextView collectsize;
	}
	
	private void updataMp3info(TextView tv,TextView tvsize, String path) {
		Mp3Info  Mp3Infos;
		 
		Mp3Infos=Mp3InfoUtil.getMp3Infos(mContext, path);
		 if(Mp3Infos != null){
			 tv.setText(""+Mp3Infos.album);
			 tvsize.setText(Util.getSizeFormatValue(Mp3Infos.size));
			 
		 }
		 
		
	}
}
