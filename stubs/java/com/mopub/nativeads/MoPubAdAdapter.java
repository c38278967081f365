// Stand-in for the MoPub native-ads SDK (an ad service): passes rows through and shows no ads.
package com.mopub.nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class MoPubAdAdapter extends BaseAdapter implements WrapperListAdapter {
    private final ListAdapter originalAdapter;

    /**
     * The context and the positioning are ignored, and loadAds below requests nothing. MoPub's
     * adapter fetches ads and inserts them as extra rows, which shifts counts and positions.
     */
    public MoPubAdAdapter(Context context, ListAdapter originalAdapter, MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
        this.originalAdapter = originalAdapter;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer adRenderer) {
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    public void destroy() {
    }

    /** No ad rows are placed, so a row keeps its position. */
    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return originalAdapter;
    }

    @Override
    public int getCount() {
        return originalAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return originalAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return originalAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return originalAdapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return originalAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return originalAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return originalAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return originalAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return originalAdapter.isEnabled(position);
    }

    // The list observes the wrapped adapter, so its notifyDataSetChanged reaches the list.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        originalAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        originalAdapter.unregisterDataSetObserver(observer);
    }
}
