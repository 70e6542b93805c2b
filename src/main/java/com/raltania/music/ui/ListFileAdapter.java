/*
 * Adapter that keeps no list of its own: its count and items come from the
 * Ui.IFileInteractionListener given at construction, so the data lives in that listener. Each
 * FileInfo row shows a check icon for its Selected flag, the file name after the last slash, and
 * an artist-album line from Mp3InfoUtil.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltania.FileInfo;
import com.raltania.music.R;
import com.music.Mp3Info;
import com.music.Mp3InfoUtil;

public class ListFileAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private Ui.IFileInteractionListener mListener;
	
	public ListFileAdapter(Context context,
									Ui.IFileInteractionListener listener) {
    	mContext = context;
    	mListener = listener;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mListener.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mListener.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		if (convertView != null)
			v = convertView;
		else
			v = mInflater.inflate(R.layout.listitem, parent, false);
			
		FileInfo lFileInfo = mListener.getItem(position);
		// A null item leaves a recycled view showing what it last held.
		if (lFileInfo != null) {
			ImageView checkbox = (ImageView) v.findViewById(R.id.checkbox);
			checkbox.setImageResource(lFileInfo.Selected ? 
									R.drawable.btn_check_on_holo_light : 
									R.drawable.btn_check_off_holo_light);
			// The check icon carries its FileInfo as its tag, so code holding only that view can
			// reach the item.
			checkbox.setTag(lFileInfo);
			v.setSelected(lFileInfo.Selected);
			
			TextView filename = (TextView) v.findViewById(R.id.filename);
			String path = lFileInfo.filePath;
			if (filename != null)
				filename.setText(path.substring(path.lastIndexOf('/') + 1));
				
			TextView fileext = (TextView) v.findViewById(R.id.fileext);
			if (fileext != null)
				updataMp3info(fileext, path);
		}
		
		return v;
	}
		
	private void updataMp3info(TextView tv, String path) {
		 Mp3Info  Mp3Infos;
		 
		 Mp3Infos=Mp3InfoUtil.getMp3Infos(mContext, path);
		 if(Mp3Infos  != null){
	  		   tv.setText(""+Mp3Infos.artist+"-"+Mp3Infos.album);
	  		  
	  	   }else{
	  		  // Cleared when the lookup returns null, so a recycled row does not keep another
	  		  // file's metadata.
	  		  tv.setText("");
	  		 
	  	   }
		  
	}
}
