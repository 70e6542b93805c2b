/*
 * Adapter for folder rows built from two parallel lists: folder paths, and the number of music
 * files in each folder. Each row shows the last path segment as the folder name, and a second line
 * with the count, a localized label and the parent path. setDataList replaces both lists together;
 * the selected index is stored but getView never reads it.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltania.music.R;

import java.util.ArrayList;
import java.util.List;

class ListAdapter extends BaseAdapter {
	 private Context mContext;
	 private LayoutInflater mInflater;
	 private ArrayList<String> mList;
	 private ArrayList<Integer> mCountList;
	 private int selectItem = -1;
	 
	 public ListAdapter(Context context) {
		 mContext =context;
		 mInflater = LayoutInflater.from(context);
		 mList = new ArrayList<String>();
		 mCountList = new ArrayList<Integer>();
	 }
	 
	 /**
	  * Entry i of clist is the count for path i, so both lists must be given in the same order and
	  * with the same length.
	  */
	 public void setDataList(List<String> list, List<Integer> clist){
		 if(mList == null || mCountList == null)
			 return;
		 mList.clear();
		 mList.addAll(list);
		 mCountList.clear();
		 mCountList.addAll(clist);
		 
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
		String label;
		String folder;
		String filepath;
		int slash;
		
		ViewHolder holder;
		if(Contentview == null) {
			Contentview = mInflater.inflate(R.layout.list_row, null);
			holder = new ViewHolder();
			holder.FileFolder = (TextView)Contentview.findViewById(R.id.llname1);  
			holder.FilePath = (TextView)Contentview.findViewById(R.id.llname2);
			Contentview.setTag(holder);
		} else {
			holder = (ViewHolder) Contentview.getTag();
		}
		
		// An index beyond either list returns the row untouched, so rows past the end of a shorter
		// count list show recycled or empty text.
		if(index >= getCount() || index >= mCountList.size()) 
			return Contentview;
		pathstring = mList.get(index);
		slash = pathstring.lastIndexOf("/");
		if(slash != -1) {
			folder = pathstring.substring(slash + 1);
			holder.FileFolder.setText(folder);
			// For "/storage/usb0/Music" with count 12, the name is "Music" and the second line is
			// "12 <label> /storage/usb0/", with the trailing slash kept.
			filepath = pathstring.substring(0, slash + 1);
			label = mContext.getResources().getString(R.string.musicnumber);
			int num = mCountList.get(index);
			holder.FilePath.setText(num + " " + label + " " +filepath);
		}
		return Contentview;
	}
	private class ViewHolder {
		TextView FileFolder;
		TextView FilePath;
	}
}
