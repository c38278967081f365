/*
 * Lists search history entries, each showing its text next to a delete button. Pressing delete
 * deletes the entry through its own delete method, drops it from the list and refreshes the list.
 * Row views are reused from convertView, and the delete listener is set again on each bind with
 * that bind's item and position.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belbefen.music.playrv2.Entities.SearchHistoryItem;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter implements ListAdapter {
    private List<SearchHistoryItem> items;
    /**
     * Holds this adapter so the anonymous delete listener can refresh it.
     */
    private HistoryListAdapter me;

    private Context context;

    public HistoryListAdapter(List<SearchHistoryItem> items, Context context) {
        super();
        this.items = items;
        this.context = context;

        this.me = this;
    }

    public void clearAll(){
        // Swaps in a new empty list instead of emptying the one passed in, so the caller's list
        // keeps its entries.
        this.items = new ArrayList<>();
        this.me.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.history_list_item, null);
        }
        if (this.items != null){
            if (position <= this.items.size() + 1) {
                final SearchHistoryItem item = items.get(position);

                TextView textValue = (TextView) v.findViewById(R.id.history_search_textview);
                textValue.setText(item.getText());

                ImageView button = (ImageView) v.findViewById(R.id.history_delete_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The entry is deleted first. It is removed from the list only if the
                        // bound position is still inside the list, because the list may have
                        // shrunk since the row was bound.
                        item.delete();
                        if(position < items.size()) {
                            items.remove(position);
                            me.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        return v;
    }
}
