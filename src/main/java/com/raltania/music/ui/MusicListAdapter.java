/*
 * Adapter over a list of track paths that it holds by reference rather than copying, plus a
 * current index used for stepping through the tracks. getNextItem and getPrevItem move the index
 * with wraparound and return it, and getView highlights the row at that index. Changes the caller
 * makes to the list show up after notifyDataSetChanged.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltania.music.R;

import java.util.List;

class MusicListAdapter extends BaseAdapter {
    private List<String> mList;
    private int selectItem = -1;
    private LayoutInflater mInflater;
    private Context mContext = null;

    public MusicListAdapter(Context context, List<String> list) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    public void setSelectedItem(int selectItem) {
        this.selectItem = selectItem;
    }

    public int getSelectedItem() {
        return selectItem;
    }

    /**
     * Returns -1 on an empty list and leaves the index unchanged.
     */
    public int getNextItem() {
        int size = mList.size();
        if (size == 0) {
            return -1;
        }
        // Wraps past the end: with size 5, index 4 becomes 0, and -1 (no selection) becomes 0.
        selectItem = (selectItem + 1) % size;
        return selectItem;
    }

    public int getPrevItem() {
        int size = mList.size();
        if (size == 0) {
            return -1;
        }
        // Adding size keeps the left operand non-negative, so with size 5, index 0 becomes
        // (0+5-1)%5 = 4.
        selectItem = (selectItem + size - 1) % size;
        return selectItem;
    }

    public String getItem(int index) {
        return mList.get(index);
    }

    /**
     * Name after the last slash; the whole path when there is no slash.
     */
    public String getname(int index) {
        String path = mList.get(index);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public long getItemId(int index) {
        return index;
    }

    public int getCount() {
        return mList.size();
    }

    public View getView(int index, View Contentview, ViewGroup parent) {
        if (Contentview == null) {
            Contentview = mInflater.inflate(R.layout.list, null);
        }
        TextView indexText = (TextView) Contentview.findViewById(R.id.tv_list_title);

        String path = mList.get(index);
        indexText.setText(path.substring(path.lastIndexOf('/') + 1));

        LinearLayout indexLayout = (LinearLayout) Contentview.findViewById(R.id.ll_list_title);
        // Selection is set in both directions because a recycled row may still carry another row's
        // state.
        if(selectItem==index)
            indexLayout.setSelected(true);
        else
            indexLayout.setSelected(false);


        return Contentview;
    }
}
