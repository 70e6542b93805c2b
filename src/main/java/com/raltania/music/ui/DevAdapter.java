/*
 * Adapter for a list of storage devices that draws each row with the device title and an icon
 * chosen from its type string. It marks the selected row, which setSelectedItem works out by
 * matching a device path to a row index; getView compares that index with the row being drawn.
 * setDataList replaces the contents but does not recompute the stored index, so select again after
 * changing the data.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltania.music.BaseActivity;
import com.raltania.music.R;

import java.util.ArrayList;
import java.util.List;

class DevAdapter extends BaseAdapter {
    private ArrayList<BaseActivity.Device> mList = new ArrayList<BaseActivity.Device>();
    private Context mContext;
    private LayoutInflater mInflater;
    private int selectItem = -1;
    
    public DevAdapter(Context context) {
    	mContext = context;
    	mInflater = LayoutInflater.from(context);
        mList = new ArrayList<BaseActivity.Device>();
    }
    
    public void setDataList(List<BaseActivity.Device> list){
    	if(mList == null)
    		return;
    	mList.clear();
        mList.addAll(list);
    	
    }
    
    /**
     * A null path clears the selection to -1. A path found in the list selects its row. A path not
     * found selects row 0, which matches no row when the list is empty.
     */
    public void setSelectedItem(String path) {
    	if(null == path) {
    		selectItem = -1;
    		return;
    	} 
    		
    	for (int i = 0; i < mList.size(); ++i)
    	{
    		// Calls equals on each device's mPath, so every device in the list needs a non-null
    		// mPath.
    		if (mList.get(i).mPath.equals(path))
    		{
    			selectItem = i;
    			return;
    		}
    	}
    	selectItem = 0;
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
		// Out-of-range indexes return null instead of throwing.
		if (index < 0 || index >= mList.size()) 
			return null;
		
		return mList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View Contentview, ViewGroup parent) {
		String name;
		
		if (index < 0 || index >= getCount()) 
			return null;
		ViewHolder holder;
		if (Contentview == null) {	
			Contentview = mInflater.inflate(R.layout.list_dev, null);
			
			holder = new ViewHolder();
			holder.DevIco = (ImageView) Contentview.findViewById(R.id.listdevico);
   			holder.DevName = (TextView) Contentview.findViewById(R.id.listdevname);
			Contentview.setTag(holder);
		} else {
			holder = (ViewHolder) Contentview.getTag();
		}
		// The row layout is looked up on every bind because the ViewHolder does not cache it.
		LinearLayout indexLayout = (LinearLayout) Contentview.findViewById(R.id.devListRow);
		name = mList.get(index).mTitle;
		holder.DevName.setText(name);
		
		// Types other than flash, sd and usb leave the icon untouched, so a recycled row keeps its
		// previous icon.
		if(mList.get(index).mType.equals("flash")) {
			holder.DevIco.setImageResource(R.drawable.button_flash);
		} else if(mList.get(index).mType.equals("sd")) {
			holder.DevIco.setImageResource(R.drawable.button_sd);
		} else if(mList.get(index).mType.equals("usb")) {
			holder.DevIco.setImageResource(R.drawable.button_usb);
		}
		
		// Selection is set in both directions because a recycled row may still carry the state of
		// another index.
		if(selectItem==index)
			indexLayout.setSelected(true);
		else
			indexLayout.setSelected(false);
		
		
		return Contentview;
	}
	
	private class ViewHolder {
		ImageView DevIco;
		TextView DevName;
	}

}
