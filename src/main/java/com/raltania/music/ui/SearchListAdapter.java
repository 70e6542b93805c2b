/*
 * Backs a filterable list of playlist entries, each shown by the part of its path after the last
 * slash. mList is the caller's live list and mShowList is what the rows show. mShowList starts as
 * mList and is reset to it on notifyDataSetChanged, while a filter run replaces it with a new list
 * of matches. Filtering runs off the main thread on a copy of mList. publishResults swaps the
 * result in and redraws through the base notify, so that the matches are not undone.
 */
package com.raltania.music.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.raltania.music.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the playlist's tracks by file name. It keeps the caller's list by reference: a data change
 * shows the whole live list, and the filter narrows it to the names that hold the typed text.
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater mInflater;
    private List<MusicInfo> mList;
    private List<MusicInfo> mShowList;
    private Filter mFilter;

    /**
     * The mode is not read; the rows are the playlist's.
     */
    public SearchListAdapter(Context context, int mode, List<MusicInfo> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        mShowList = list;
    }

    private static String getName(MusicInfo info) {
        String path = info.getMusicInfo();
        // A path with no slash gives lastIndexOf -1, so the whole string becomes the name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public void notifyDataSetChanged() {
        // Any filter is dropped here, so a data change shows the full list again; the filter must
        // run again to narrow it.
        mShowList = mList;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShowList.size();
    }

    @Override
    public MusicInfo getItem(int index) {
        return mShowList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the row's position in the shown list, so it changes whenever the filter
        // changes.
        return index;
    }

    @Override
    public View getView(int index, View Contentview, ViewGroup parent) {
        if (Contentview == null) {
            // Inflated without a parent, so layout params from the row's root element are not
            // applied.
            Contentview = mInflater.inflate(R.layout.list, null);
        }
        TextView indexText = (TextView) Contentview.findViewById(R.id.tv_list_title);
        indexText.setText(getName(mShowList.get(index)));
        return Contentview;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Both sides are lowercased with the root locale, so matching ignores case:
                    // "GAM" becomes "gam" and matches "Gamma.mp3". A null or empty constraint is
                    // contained in every name, so all rows come back.
                    String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                    List<MusicInfo> found = new ArrayList<MusicInfo>();
                    // Walks a copy of mList taken when filtering starts.
                    for (MusicInfo info : new ArrayList<MusicInfo>(mList)) {
                        if (getName(info).toLowerCase(Locale.ROOT).contains(text)) {
                            found.add(info);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mShowList = (List<MusicInfo>) results.values;
                    // Calls the base method directly, because this class's notifyDataSetChanged
                    // would put the full list back.
                    SearchListAdapter.super.notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
